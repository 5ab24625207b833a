/*
 * Routes a back press through a fragment tree: each visible, resumed fragment that implements
 * FragmentBackHandler may consume it, and otherwise the manager's back stack is popped. The
 * Fragment and Activity overloads only pick the child or support manager. A false result tells the
 * caller to run its own default back handling.
 */
package com.sydanor.app.ui.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

/**
 * @Description: BackHandlerHelper
 * @Note: Fragment中按下返回键处理工具类
 */
object BackHandlerHelper {
    /**
     * 将事件传递给Fragment
     * 让Activity中的每个fragment都有机会进行拦截返回事件，如果拦截了，那么直接返回，不用处理了
     * 如果没有，那么我们可以认为是activity处理这个返回事件
     *
     * @param fragmentManager fragmentManager
     * @return Boolean
     */
    fun handleBackPress(fragmentManager: FragmentManager): Boolean {
        val childFragmentList: List<Fragment> = fragmentManager.fragments
        // Walks from the last entry of the list backwards, and the first fragment that consumes
        // the press ends the search.
        for (i in childFragmentList.indices.reversed()) {
            val child = childFragmentList[i]
            if (isFragmentBackHandled(child)) {
                return true
            }
        }
        //判断当前的fragment(通过fragmentManager添加的)事件需要处理
        if (fragmentManager.backStackEntryCount > 0) {
            // No fragment consumed the press, so one back stack entry is popped; with an empty
            // stack, false is returned instead.
            fragmentManager.popBackStack()
            return true
        }
        return false
    }

    /**
     * 将事件传递给Fragment
     * 让Activity中的每个fragment都有机会进行拦截返回事件，如果拦截了，那么直接返回，不用处理了
     *
     * @param fragment fragment
     */
    fun handleBackPress(fragment: Fragment): Boolean {
        return handleBackPress(fragment.childFragmentManager)
    }

    fun handleBackPress(fragmentActivity: FragmentActivity): Boolean {
        return handleBackPress(fragmentActivity.supportFragmentManager)
    }

    /**
     * 判断Fragment是否处理了back事件
     * @param fragment f
     * @return Boolean
     */
    fun isFragmentBackHandled(fragment: Fragment?): Boolean {
        //state 能够检测当前的fragment是否入栈了，如果入栈了，再去判断当前的用户逻辑是否拦截了
        //只有手动调用add（done visible=true） 或者show()(在hide之前就是可见状态visible=true) 添加的fragment并且，未被移除的才会有效
        //如果Fragment 被add 但是 hide了也是无效的
        return (fragment != null && fragment.isVisible
                && fragment.lifecycle.currentState == Lifecycle.State.RESUMED && fragment is FragmentBackHandler
                && fragment.onBackPressed())
    }
}
