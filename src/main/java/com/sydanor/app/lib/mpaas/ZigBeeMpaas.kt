package com.sydanor.app.lib.mpaas

import com.sydanor.net.device.impl.ZigBeeDevice
import com.sydanor.tiny.mpaas.channel.MpaasChannel

class ZigBeeMpaas(
    device: ZigBeeDevice
) : WifiBleMpaas(device) {

    /**
     * Built once per instance, so every channelImpl read returns the same channel.
     */
    override val channelImpl: MpaasChannel = MpaasChannelImpl()

    private inner class MpaasChannelImpl : WifiBleMpaas.MpaasChannelImpl()

}
