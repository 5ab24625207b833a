/*
 * Tagged observers, optionally tied to a lifecycle, are each called with this object and the
 * argument. Entries leave by tag or on ON_DESTROY. The copy-on-write list lets an observer add or
 * remove entries during a notification without disturbing it.
 */
package com.sydanor.common.utils.obv

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 可绑定生命周期、带标签的观察者: ON_DESTROY 时自动移除
 */
class NewObservable<T> {

    private class Entry<T>(val tag: String?, val observer: (NewObservable<T>, T?) -> Unit)

    private val observers = CopyOnWriteArrayList<Entry<T>>()

    fun addObserver(lifecycle: Lifecycle?, tag: String? = null, observer: (NewObservable<T>, T?) -> Unit) {
        val entry = Entry(tag, observer)
        observers.add(entry)
        lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) observers.remove(entry)
        })
    }

    /**
     * 移除该标签的所有观察者
     */
    fun deleteObserverByTag(tag: String?) {
        // A null tag removes every entry added without a tag.
        observers.removeAll { it.tag == tag }
    }

    fun notifyObservers(arg: T?) {
        observers.forEach { it.observer(this, arg) }
    }
}
