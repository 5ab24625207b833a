/*
 * A java.util.Observable whose notifyObservers reaches its observers every time, because it marks
 * itself changed first.
 */
package com.sydanor.common.utils

import java.util.Observable

/**
 * 每次调用 notifyObservers 都通知观察者(java.util.Observable 需要先 setChanged)
 */
class Observable2 : Observable() {

    override fun notifyObservers(arg: Any?) {
        setChanged()
        super.notifyObservers(arg)
    }
}
