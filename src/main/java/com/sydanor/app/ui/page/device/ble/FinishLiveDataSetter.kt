/*
 * Sets the fragment's finishLiveData to true when invoked.
 */
package com.sydanor.app.ui.page.device.ble

class FinishLiveDataSetter(var fragment: BleConfigNetFragment) {

    suspend operator fun invoke() {
        fragment.finishLiveData.value = true
    }
}
