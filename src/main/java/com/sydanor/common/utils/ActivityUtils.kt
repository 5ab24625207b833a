/*
 * Finishes or reads activities on the shared stack held by AppFrontStatusManager, whose top is the
 * front-most activity. Each activity is popped from the stack before finish is called on it.
 */
package com.sydanor.common.utils

import android.app.Activity
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import java.util.EmptyStackException

object ActivityUtils {

    /**
     * 关闭堆栈activity的函数
     *
     * @param clz 类名
     * @param isLoadAnim 是否加载默认动画
     */
    fun finishToActivity(clz: Class<out Activity>, isLoadAnim: Boolean) {
        // Pops and finishes activities until the top's class equals clz exactly; a subclass does
        // not match. With stack [A, B, C] and clz A, C and B are finished and A stays. If nothing
        // matches, the stack empties, peek throws EmptyStackException, which is caught, so every
        // activity is finished.
        val activityStack = AppFrontStatusManager.activityStack
        if (activityStack.isEmpty()) {
            return
        }

        try {
            while (true) {
                activityStack.size
                val activity = activityStack.peek()
                if (activity.javaClass == clz) {
                    break
                }
                val popActivity = activityStack.pop()
                popActivity.finish()
                // A zero transition right after finish suppresses the exit animation.
                if (!isLoadAnim) {
                    popActivity.overridePendingTransition(0, 0)
                }
            }
        } catch (e: EmptyStackException) {
            e.printStackTrace()
        }
    }

    /**
     * 关闭堆栈activity的函数，不关闭最外层（最后）的一个activity
     *
     * @param isLoadAnim 是否加载默认动画
     */
    fun finishToLastActivity(isLoadAnim: Boolean) {
        val activityStack = AppFrontStatusManager.activityStack
        if (activityStack.isEmpty()) {
            return
        }
        // Stops when one activity remains, so a stack of 3 pops 2. The size check keeps peek from
        // ever running on an empty stack.
        while (activityStack.peek() != null && activityStack.size != 1) {
            val popActivity = activityStack.pop()
            popActivity.finish()
            if (!isLoadAnim) {
                popActivity.overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * 获取当前展示的最外层的activity
     */
    fun getTopActivity(): Activity? {
        try {
            // peek throws on an empty stack, and that case is turned into null.
            return AppFrontStatusManager.activityStack.peek()
        } catch (e: EmptyStackException) {
            e.printStackTrace()
        }
        return null
    }
}
