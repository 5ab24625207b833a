/*
 * Maps each incoming integer to a level, keeps the latest two levels in the shared list and, only
 * while mpaas.isSendApplet is true, sends them through impl.sendMessageToTiny as
 * {"msg":{"data":{"95":[...]}}}.
 */
package com.sydanor.app.lib.mpaas.group

import com.alibaba.fastjson.JSONObject
import kotlin.jvm.internal.Ref

class OnSincronizarAlFrenteListener(
    private val mpaas: WifiGroupMpaas,
    private val list: Ref.ObjectRef<MutableList<Int>>,
    private val impl: WifiGroupMpaas.MpaasChannelImpl
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        if (mpaas.isSendApplet) {
            // Dropping the head before each append keeps the list at no more than two entries: its
            // size goes 1, then 2, and stays at 2.
            if (list.element.size > 1) {
                //移除列表的第一个数据
                list.element.removeAt(0)
            }
            // Example: 100 gives 252-40=212; 30 gives -40, which is replaced by 1.
            var level = ((it - 30) * 3.6).toInt() - 40
            if (level < 0) level = 1
            // Values above 255 are clamped to 255, so the list keeps its length.
            list.element.add(if (level > 255) 255 else level)
            val jobj = JSONObject()
            jobj.put("msg", JSONObject().apply {
                put(
                    "data",
                    JSONObject().apply {
                        put("95", list.element)
                    })
            })
            impl.sendMessageToTiny(jobj, "getDeviceMusicData")
        }
    }
}
