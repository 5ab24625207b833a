/*
 * Lets a ViewModel be observed by data binding. Binding callbacks are kept in a
 * PropertyChangeRegistry and notified by field id, where 0 means every property. A helper runs
 * work on the main thread.
 */
package com.sydanor.app.ui.base

import android.os.Handler
import android.os.Looper
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.ViewModel

/**
 * ViewModel 基类: 可被 DataBinding 观察(@Bindable 属性通过 notifyPropertyChanged 通知)
 */
open class BaseViewModel : ViewModel(), Observable {

    private val callbacks = PropertyChangeRegistry()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    /**
     * 通知所有属性已改变
     */
    fun notifyChange() {
        // Field id 0 is BR._all, so bindings re-read every property.
        callbacks.notifyCallbacks(this, 0, null)
    }

    /**
     * 通知 fieldId(BR)属性已改变
     */
    fun notifyPropertyChanged(fieldId: Int) {
        callbacks.notifyCallbacks(this, fieldId, null)
    }

    /**
     * 初始化数据
     */
    open fun onInitData() {}

    /**
     * 在主线程执行: 已在主线程时立即执行, 否则投递到主线程
     */
    fun mainThread(block: () -> Unit) {
        // On the main thread the block runs inline and finishes before mainThread returns; from
        // other threads it is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
