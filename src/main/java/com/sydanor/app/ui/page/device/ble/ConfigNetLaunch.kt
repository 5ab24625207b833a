/*
 * Starts checkConfigNetDevices for the given fragment and parser in the fragment's rxLifeScope and
 * returns the resulting Job to the caller.
 */
package com.sydanor.app.ui.page.device.ble

import androidx.lifecycle.rxLifeScope

import com.sydanor.net.lan.ble.parser.BleScanPkgParser

import kotlinx.coroutines.Job

class ConfigNetLaunch(var fragment: BleConfigNetFragment, val parser: BleScanPkgParser) {

    fun launch(): Job {
        return fragment.rxLifeScope.launch(block = { checkConfigNetDevices(fragment, parser) }, onStart = NoOpCallback) {

        }
    }
}
