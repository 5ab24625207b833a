/*
 * Sets the fragment's send, finish and connect LiveData flags back to false.
 */
package com.sydanor.app.ui.page.device.ble

fun resetLiveData(fragment: BleConfigNetFragment) {
    fragment.sendDataLiveData.value = false
    fragment.finishLiveData.value = false
    fragment.connectLiveData.value = false
}
