/*
 * Wraps a device-unbind request and, when the response has no isErrorReturn key, removes the
 * matching device from local storage, returning the response in every case.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import rxhttp.IAwait

class ToUnbindDeviceAwait(private val source: IAwait<JSONObject>,
                          private val repository: Repository,
                          private val deviceId:String): IAwait<JSONObject> {

    override suspend fun await(): JSONObject {

        val json = source.await()
        if(!json.containsKey("isErrorReturn")){
            // The local removal happens only when a record for this id is found.
            val po = repository.getLocalDevice(deviceId)
            if(po != null){
                repository.rmLocalDevice(deviceId)
            }
        }

        return json
    }
}
