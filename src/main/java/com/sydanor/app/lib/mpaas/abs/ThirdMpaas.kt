/*
 * Base for mini programs backed by a ThirdDevice. Its inner channel extends the base channel but
 * drops firmware-update events, leaving event, context and result untouched.
 */
package com.sydanor.app.lib.mpaas.abs

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.sydanor.net.device.impl.third.ThirdDevice

/**
 * 自定义的第三方小程序
 */
abstract class ThirdMpaas(thirdDevice: ThirdDevice) : Mpaas(thirdDevice) {

    /**
     * Declared inner and open, so subclasses can extend it and it can reach the enclosing
     * instance.
     */
    open inner class ThirdMpaasChannel : MpaasChannelBaseImpl() {
        // 第三方设备不在此处理固件升级
        override fun onUpdateFirmWare(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
        }
    }

}
