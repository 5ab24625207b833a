/*
 * Keeps a list of callbacks for each device id, each callback taking a string map and a Device.
 * The first add for an id creates its list. Removing one callback can leave an empty list behind.
 * The one-argument rmListener drops the id's whole entry.
 */
package com.sydanor.net.lan.tcp.status

import com.sydanor.net.device.abs.Device

object ServerSendMessageToClientListenerManager {
    var mListener: MutableMap<String, MutableList<(Map<String, String>,Device)->Unit>> =
        mutableMapOf()

    fun addListener(deviceId:String,listener: (Map<String, String>,Device)->Unit) {
        val listeners = mListener.get(deviceId)
        if (listeners!=null){
            listeners.add(listener)
        }else{
            mListener.put(deviceId, mutableListOf(listener))
        }
    }

    fun rmListener(deviceId:String,listener: (Map<String, String>,Device)->Unit) {
        mListener.get(deviceId)?.remove(listener)

    }
    fun rmListener(deviceId:String) {
        mListener.remove(deviceId)
    }
}
