/*
 * Tracks foreground state by counting started activities via
 * Application.ActivityLifecycleCallbacks, which init registers once CommonInitImpl.onCreate has
 * set app. The onActivityStarted that finds a count of 0 marks the app front and passes true to
 * every listener; the onActivityStopped that finds a count of 1 marks it back and passes false.
 * Created activities are also kept in activityStack until they are destroyed.
 */
package com.sydanor.common.state.manage.front

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.common.state.manage.BaseManager
import com.sydanor.common.utils.CrashUtils
import java.util.Stack
import java.util.concurrent.atomic.AtomicInteger

object AppFrontStatusManager :BaseManager<(Boolean)->Unit>(),Application.ActivityLifecycleCallbacks {

    val activityStack = Stack<Activity>()
    private val atomicInteger by lazy {  AtomicInteger(0)}

    /**
     * Starts true, so it reads as foreground before any activity has started.
     */
    var isFront = true
        private set
    var APP_FRONT_TAG = "AppFrontStatusManage"

    fun init(){
        CommonInitImpl.app.registerActivityLifecycleCallbacks(this)
    }

    /***
     * !lifecycle 如果传了则界面stop会导致 listener超过生命周期无用
     */
    fun addListener(lifecycle: Lifecycle?=null,listener: (Boolean)->Unit){
        addListener(listener)
        // With a lifecycle given, the listener is removed on ON_DESTROY; without one, it stays
        // until rmListener is called.
        lifecycle?.addObserver(LifecycleEventObserver { source, event ->

            if (Lifecycle.Event.ON_DESTROY == event){
                rmListener(listener)
            }
        })
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStack.push(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        if (atomicInteger.get()==0){
            isFront = true
            CrashUtils.put(System.currentTimeMillis().toString()+"->","app切换到前台")
            mListener.forEach { it.invoke(isFront) }
        }
        atomicInteger.getAndIncrement()
        CrashUtils.put(System.currentTimeMillis().toString()+"->"+activity.javaClass.name,"onActivityStarted")
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {
        CrashUtils.put(System.currentTimeMillis().toString()+"->"+activity.javaClass.name,"onActivityPaused")
    }

    override fun onActivityStopped(activity: Activity) {
        // Example: with two started activities, the first stop reads 2 and just decrements; the
        // second reads 1 and reports background.
        if (atomicInteger.get()==1){
            isFront = false
            CrashUtils.put(System.currentTimeMillis().toString()+"->","app切换到后台")
            mListener.forEach { it.invoke(isFront) }
        }
        atomicInteger.getAndDecrement()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        activityStack.remove(activity)
    }
}
