/*
 * Holds a set of string-map callbacks. Because it is a set, the same function instance added twice
 * is kept once.
 */
package com.sydanor.net.lan.tcp.status

object ServerSendMessageToClientListenerManager2 {
    var mListener: MutableSet<(Map<String, String>)->Unit> =
        mutableSetOf()

    fun addListener(listener: (Map<String, String>)->Unit) {
       mListener.add(listener)
    }

    fun rmListener(listener: (Map<String, String>)->Unit) {
        mListener.remove(listener)

    }
}
