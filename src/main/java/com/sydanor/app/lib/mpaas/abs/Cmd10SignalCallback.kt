package com.sydanor.app.lib.mpaas.abs

import com.sydanor.net.device.abs.Device

/**
 * Sends cmd 10 for the device with the received value.
 */
fun Cmd10SignalCallback(impl: Mpaas.MpaasChannelBaseImpl, device: Device): (Int) -> Unit = {
    impl.run {
        // The received value is passed on unchanged with this device.
        sendCmd10(device, it)
    }
}
