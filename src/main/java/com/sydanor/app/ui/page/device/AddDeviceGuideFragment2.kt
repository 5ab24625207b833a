/*
 * Shows a fixed pairing guide layout with no button-type choice. It mirrors the checkbox onto the
 * confirm button and routes confirm by network type, the same way as AddDeviceGuideFragment.
 */
package com.sydanor.app.ui.page.device

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.device.ble.BleDeviceSearchFragment
import com.sydanor.app.ui.page.device.wifi.InputWifiPwdFragment
import com.sydanor.net.device.abs.DeviceNetType

@LayoutId(R.layout.fragment_add_device_guide2)
class AddDeviceGuideFragment2 : BaseVmFragment {
    /**
     * Used when the system recreates the fragment; deviceNetType is then restored from the bundle
     * in onLazyLoad.
     */
    constructor() : super() {}
    constructor(deviceNetType: DeviceNetType) : super() {
        this.deviceNetType = deviceNetType;
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the key "deviceNetType", which onLazyLoad reads back, so the two keys must
        // match.
        outState.putString("deviceNetType", DeviceNetType.toStr(deviceNetType))
    }

    private lateinit var deviceNetType: DeviceNetType

    @BindView(R.id.add_device_guide_confirm)
    lateinit var uiConfirmBtn: RadiusButton

    @BindView(R.id.add_device_guide_check)
    lateinit var uiCheckBox: CheckBoxImage

    @BindView(R.id.add_device_guide_image)
    lateinit var uiGuideImage: ImageView

    @BindView(R.id.tv_text)
    lateinit var tvText: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.also {
            // Restores the network type after recreation; the !! throws if the string is missing
            // or switch returns null.
            deviceNetType = DeviceNetType.switch(it.getString("deviceNetType"))!!
        }
        setHeadCommonTvHeadEvent(getString(R.string.add_device_guide_fragment_title), null)

        // Every checkbox change is copied onto the confirm button's select status.
        uiCheckBox.checkedObservable.observe(this, {
            uiConfirmBtn.setSelectStatus(it)
        })
    }

    @PreventQuickOnClick(R.id.add_device_guide_check)
    fun onClickCheckBox() {
        // Passes the confirm button's current selectable status back in, with false as the second
        // argument; null counts as false.
        uiConfirmBtn.setSelectStatus(uiConfirmBtn.selectableStatus.value == true, false)
    }

    @PreventQuickOnClick(R.id.add_device_guide_confirm)
    fun onClickConfirmBtn() {
        // WIFI and WIFI_BLE go to password entry and BLE goes to Bluetooth search; the network
        // type is not passed on, and any other type does nothing.
        when (deviceNetType) {
            DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> {
                skipToFragment(InputWifiPwdFragment())
            }
            DeviceNetType.BLE->{
                skipToFragment(BleDeviceSearchFragment())
            }
            else -> {}
        }
    }

}
