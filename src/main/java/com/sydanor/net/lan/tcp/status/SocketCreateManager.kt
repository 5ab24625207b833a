/*
 * Holds a set of callbacks that take a string, an int and a Socket. A duplicate instance is stored
 * only once.
 */
package com.sydanor.net.lan.tcp.status

import java.net.Socket

object SocketCreateManager {
    var mListener: MutableSet<(String,Int,Socket)->Unit> =
        mutableSetOf()

    fun addListener(listener: (String,Int,Socket)->Unit) {
       mListener.add(listener)
    }

    fun rmListener(listener: (String,Int,Socket)->Unit) {
        mListener.remove(listener)

    }
}
