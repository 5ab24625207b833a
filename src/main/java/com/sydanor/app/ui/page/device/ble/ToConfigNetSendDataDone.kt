/*
 * Marks the send-data step as done by setting the fragment's sendDataLiveData to true.
 */
package com.sydanor.app.ui.page.device.ble

internal class ToConfigNetSendDataDone(private val fragment: BleConfigNetFragment) {
    suspend operator fun invoke() {
        fragment.sendDataLiveData.value = true
    }
}
