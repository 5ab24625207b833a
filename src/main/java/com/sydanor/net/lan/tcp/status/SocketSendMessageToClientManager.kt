/*
 * Keeps a list of callbacks for each key, each taking two strings and an int. The key's list is
 * created on the first add.
 */
package com.sydanor.net.lan.tcp.status

object SocketSendMessageToClientManager {
    var mListener: MutableMap<String, MutableList<(String,String,Int)->Unit>> =
        mutableMapOf()

    fun addListener(key:String,listener: (String,String,Int)->Unit) {
        val listeners = mListener.get(key)
        (listeners?: mutableListOf<(String,String,Int)->Unit>().also { mListener.put(key, it) }).add(listener)
    }

    fun rmListener(key:String,listener: (String,String,Int)->Unit) {
        // For an absent key, the removal runs on a throwaway empty list, so nothing changes and no
        // entry is created.
        val listeners = mListener.get(key)
        (listeners?: mutableListOf()).remove(listener)

    }
    fun rmListener(key:String) {
        mListener.remove(key)
    }
}
