/*
 * Reads a group device's stored timer settings from the repository and answers with the timer for
 * one attribute through sendMessageToTiny. The reply has the same shape in every case: device_id,
 * type, and a msg with the first attribute id and its timer string. A fixed default string is used
 * when nothing is stored.
 */
package com.sydanor.app.lib.mpaas.group

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.repository.Repository

internal suspend fun groupControlTimingQuery(
     deviceId: String,
     parseArray: List<Int>,
     type: String,
     impl: WifiGroupMpaas.MpaasChannelImpl
    ) {
        // The stored timer is expected to be a JSON object whose keys are attribute ids in text
        // form.
        Repository.globalRepository.getGroupDeviceInfo(deviceId)
            .await().let {
                val timer = it.timer
                // A null or empty timer goes to the else branch, which answers with the default
                // string without parsing anything.
                if(timer!=null && timer!=""){
                    // Fall back to an all-zero timer when none is stored for this attribute
                    val string = JSONObject.parseObject(timer).getString(parseArray[0].toString()).let{
                        if(it==null || it ==""){
                          "00000000000000000000000000000000000000000000000000"
                        }else{
                          it
                        }
                    }
                    val result = JSONObject()
                    result["device_id"] = deviceId
                    result["type"] = type
                    val msg=JSONObject()
                    // Only the first id in parseArray is queried; an empty list throws here.
                    msg.put("attr", parseArray[0])
                    val data=JSONObject()
                    data.put(parseArray[0].toString(), string)
                    msg.put("data", data)
                    result["msg"] = msg
                    // The reply goes back to the caller as a JSON object rather than a string.
                    impl.sendMessageToTiny(result)
                }else{
                    val result = JSONObject()
                    result["device_id"] = deviceId
                    result["type"] = type
                    val msg=JSONObject()
                    msg.put("attr", parseArray[0])
                    val data=JSONObject()
                    data.put(parseArray[0].toString(), "00000000000000000000000000000000000000000000000000")
                    msg.put("data", data)
                    result["msg"] = msg
                    impl.sendMessageToTiny(result)
                }
            }
    }
