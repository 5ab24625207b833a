/*
 * Base for status managers holding a plain mutable listener list; it is also an IChecker whose
 * default periodic check does nothing.
 */
package com.sydanor.common.state.manage

import com.sydanor.common.deamon.IChecker

abstract class BaseManager<Listener> : IChecker {

    var mListener: MutableList<Listener> = mutableListOf()

    open fun addListener(listener: Listener) {
        mListener.add(listener)
    }

    open fun rmListener(listener: Listener) {
        mListener.remove(listener)
    }

    override fun onAppDeamonCheck() {

    }
}
