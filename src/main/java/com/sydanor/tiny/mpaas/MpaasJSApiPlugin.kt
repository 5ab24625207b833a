package com.sydanor.tiny.mpaas

import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5CoreNode
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.alipay.mobile.h5container.api.H5SimplePlugin
import com.sydanor.tiny.mpaas.channel.MpaasChannel

class MpaasJSApiPlugin: H5SimplePlugin() {
    companion object{
        @JvmStatic
        var channel: MpaasChannel? = null
        var tinyActions = arrayOf(MpaasChannel.SEND_CMD,MpaasChannel.SET_COLOR,MpaasChannel.SEND_BLE,MpaasChannel.SEND_TOWEB);
    }

    override fun onPrepare(filter: H5EventFilter) {
        super.onPrepare(filter)
        //准备 mpaas初始化 的时候添加各种jsbridge接口
        channel?.onPrepare(filter)
        for (action in tinyActions){
            filter.addAction(action);
        }
    }



    override fun handleEvent(event: H5Event, context: H5BridgeContext): Boolean {
        //每次发送双向消息 都会触发 相应的事件
        val action = event.action
        if (action == MpaasChannel.SEND_CMD || action == MpaasChannel.SET_COLOR || action == MpaasChannel.SEND_BLE || action == MpaasChannel.SEND_TOWEB){
            context.sendBridgeResult(channel?.onAcceptMessageFromTiny(event,context))
            return true
        }
        return false
    }
    override fun onRelease() {
        super.onRelease()
        //H5Context 进行销毁的时候 也将资源回收
        channel?.onRelease()
    }

    override fun interceptEvent(event: H5Event?, context: H5BridgeContext?): Boolean {
        return channel?.interceptEvent(event,context) ?: super.interceptEvent(event, context)
    }

    override fun onInitialize(coreNode: H5CoreNode?) {
        super.onInitialize(coreNode)
        //初始化的时候 交给通道进行初始化
        channel?.onInitialize(coreNode)
    }


}
