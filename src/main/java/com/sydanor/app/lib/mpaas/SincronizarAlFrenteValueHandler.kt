/*
 * While mpaas.isSendApplet is set, converts each reading to a level and sends the recent levels as
 * data key 95 through impl.sendMessageToTiny. The level list is shared through a Ref, so it keeps
 * its state across calls.
 */
package com.sydanor.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import kotlin.jvm.internal.Ref

internal class SincronizarAlFrenteValueHandler(
    private val mpaas: WifiBleMpaas,
    private val list: Ref.ObjectRef<MutableList<Int>>,
    private val impl: WifiBleMpaas.MpaasChannelImpl
): (Int) -> Unit {
    override fun invoke(it: Int) {
        if (mpaas.isSendApplet) {

            // Removing the oldest entry leaves at most two levels after the add, provided the list
            // held no more than two before.
            if (list.element.size > 1) {
                list.element.removeAt(0)
            }
            // For example, 50 gives 72 - 40 = 32. Readings of 41 or below come out negative and
            // become 1.
            var atomicInteger = ((it - 30) * 3.6).toInt() - 40
            if(atomicInteger < 0) atomicInteger = 1
            // Values above 255 are added as 255.
            list.element.add(if (atomicInteger > 255) 255 else atomicInteger)
            val json = JSONObject()
            json["msg"] = JSONObject().also { obj ->
                obj["data"] = JSONObject().also { obj1 ->
                    obj1["95"] = list.element
                }
            }
            impl.sendMessageToTiny(json, "getDeviceMusicData")
        }
    }
}
