package com.sydanor.app.lib.mpaas

import com.sydanor.net.device.impl.ZigBeeDevice
import com.sydanor.tiny.mpaas.channel.MpaasChannel

class ZigBeeMpaas(
    device: ZigBeeDevice
) : WifiBleMpaas(device) {

    /**
     * Built once per instance, so every getChannelImpl call returns the same channel.
     */
    private val channelImpl: MpaasChannel = MpaasChannelImpl()

    override fun getChannelImpl(): MpaasChannel = channelImpl

    private inner class MpaasChannelImpl : WifiBleMpaas.MpaasChannelImpl()

}
