/*
 * Shows a pairing guide before a device is added. The user picks whether the device has a switch
 * button, and that choice changes the guide image, which option is highlighted and the hint text.
 * A checkbox's checked state is mirrored onto the confirm button. guideImageLiveData holds the
 * choice: the two option click handlers only write it, and one observer set up in onLazyLoad
 * redraws all three views. Confirm opens either Wi-Fi password entry or Bluetooth search,
 * depending on the network type passed to the constructor or restored from saved state.
 */
package com.sydanor.app.ui.page.device

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.device.ble.BleDeviceSearchFragment
import com.sydanor.app.ui.page.device.wifi.InputWifiPwdFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.net.device.abs.DeviceNetType

@LayoutId(R.layout.fragment_add_device_guide)
class AddDeviceGuideFragment : BaseVmFragment {

    /**
     * Used when the system recreates the fragment; deviceNetType is then filled from the saved
     * bundle in onLazyLoad rather than here.
     */
    constructor() : super() {}
    constructor(deviceNetType: DeviceNetType) : super() {
        this.deviceNetType = deviceNetType;
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved as a string under the key "deviceNetType", which onLazyLoad reads back through
        // DeviceNetType.switch, so both places must use the same key.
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

    @BindView(R.id.add_device_guide_has_btn)
    lateinit var uiHasBtn: TextView

    @BindView(R.id.add_device_guide_nohas_btn)
    lateinit var uiNoHasBtn: TextView

    // true: guide for devices without a switch button, false: with a switch button
    private val guideImageLiveData = MutableLiveData<Boolean>()

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.also {
            // Restores the network type after recreation; the !! throws if the saved string is
            // missing or switch returns null.
            deviceNetType = DeviceNetType.switch(it.getString("deviceNetType"))!!
        }
        setHeadCommonTvHeadEvent(getString(R.string.add_device_guide_fragment_title), null)

        // Set before observing so the observer receives true as soon as the fragment is active,
        // which makes the no-switch guide the default.
        guideImageLiveData.value = true
        // Every checkbox change is copied onto the confirm button's select status.
        uiCheckBox.checkedObservable.observe(this, {
            uiConfirmBtn.setSelectStatus(it)
        })
        // The only place that redraws the image, option highlight and hint text, so any new view
        // tied to the choice belongs here.
        guideImageLiveData.observe(this, {
            when (it) {
                true -> {
                    GlideApp.with(this)
                        .load(R.mipmap.app_guide_guide_anim_no_switcher)
                        .placeholder(null)
                        .into(uiGuideImage)
                    // The chosen option gets the white background and the other turns transparent;
                    // here true highlights the no-button option.
                    uiNoHasBtn.setBackgroundColor(getResColor(R.color.sydanor_theme_white_FFFFFF));
                    uiHasBtn.setBackgroundColor(getResColor(R.color.transparent));

                    tvText.text=getString(R.string.the_device_has_no_buttons);

                }
                false -> {
                    GlideApp.with(this)
                        .load(R.mipmap.app_guide_guide_anim_switcher)
                        .placeholder(null)
                        .into(uiGuideImage)
                    uiNoHasBtn.setBackgroundColor(getResColor(R.color.transparent));
                    uiHasBtn.setBackgroundColor(getResColor(R.color.sydanor_theme_white_FFFFFF));

                    tvText.text=getString(R.string.add_device_guide_fragment_the_light_is_flashing);
                }
            }
        })
    }

    @PreventQuickOnClick(R.id.add_device_guide_check)
    fun onClickCheckBox() {
        // Passes the confirm button's current selectable status back in, with false as the second
        // argument; a null status counts as false.
        uiConfirmBtn.setSelectStatus(uiConfirmBtn.selectableStatus.value == true, false)
    }

    @PreventQuickOnClick(R.id.add_device_guide_confirm)
    fun onClickConfirmBtn() {
        // The network type is not passed on, since each target fragment is built with no
        // arguments; any type other than WIFI, WIFI_BLE or BLE does nothing.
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

    @PreventQuickOnClick(R.id.add_device_guide_has_btn)
    fun onClickRightHasBtn() {
        // false selects the with-switch guide; the observer registered in onLazyLoad then updates
        // the views.
        guideImageLiveData.value = false;
    }

    @PreventQuickOnClick(R.id.add_device_guide_nohas_btn)
    fun onClickLeftNoHasBtn() {
        guideImageLiveData.value = true;
    }

    @PreventQuickOnClick(R.id.add_device_guide_unknown_status)
    fun onClickUnknownStatus() {
        // Opens the help URL from HttpConfig in a web view titled with the app_help string.
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }
}
