/*
 * Keeps a list of callbacks for each device id, each taking a fastjson JSONObject and a Device.
 * The list is created on the first add for that id.
 */
package com.sydanor.net.lan.tcp.status

import com.alibaba.fastjson.JSONObject
import com.sydanor.net.device.abs.Device

object WifiDeviceSendMessageToClientListenerManager {
    var mListener: MutableMap<String, MutableList<(JSONObject,Device)->Unit>> =
        mutableMapOf()

    fun addListener(deviceId:String,listener: (JSONObject,Device)->Unit) {
        val listeners = mListener.get(deviceId)
        if (listeners!=null){
            (listeners).add(listener)
        }else{
            mListener.put(deviceId, mutableListOf(listener))
        }
    }

    /**
     * Removing the last callback leaves an empty list under the id. rmListener(deviceId) removes
     * the entry entirely.
     */
    fun rmListener(deviceId:String,listener: (JSONObject,Device)->Unit) {
        mListener.get(deviceId)?.remove(listener)

    }
    fun rmListener(deviceId:String) {
        mListener.remove(deviceId)
    }
}
