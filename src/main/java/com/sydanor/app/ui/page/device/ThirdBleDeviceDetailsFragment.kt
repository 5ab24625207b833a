/*
 * Shows a details screen for a third-party BLE device with its name, the current mini-app version
 * and a row of selectable themes taken from the device's model. Choosing a theme, renaming or
 * deleting writes through the repository's stored third-party device record and mirrors the change
 * onto the in-memory Device. The device comes from the secondary constructor. After recreation it
 * is looked up in DeviceManage by the id saved in onSaveInstanceState. currentSelectCb is shared
 * between setThemeLayout and clickTheme so that a new selection unchecks the previous one.
 */
package com.sydanor.app.ui.page.device

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.repository.getBleThirdDevice
import com.sydanor.app.lib.repository.rmBleThirdDevice
import com.sydanor.app.lib.repository.setBleThirdDevice
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.getDeviceMode
import com.sydanor.app.lib.utils.getMpaas
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.verifyDeviceName
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.createView
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.third.BleThirdDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_third_bledevice_details)
class ThirdBleDeviceDetailsFragment(): BaseVmFragment() {
    @BindView(R.id.tv_device_name)
    lateinit var uiDeviceName : TextView

    @BindView(R.id.tv_applet_version)
    lateinit var uiAppletPanel : TextView

    @BindView(R.id.mpaas_themes)
    lateinit var uiThemes : ViewGroup

    var device : Device? = null

    /**
     * Only this constructor sets device. A fragment recreated by the system goes through the
     * no-arg constructor, so device stays null until onViewCreated restores it from the saved id.
     */
    constructor(devices: BleThirdDevice) : this() {
        this.device = devices
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // With a null device this stores a null id, and the later lookup then finds nothing.
        outState.putString("deviceId",device?.deviceId)
    }

    /**
     * Checkbox of the theme currently applied. It is null until a row matches the device's
     * mpassUrl or a row is clicked.
     */
    var currentSelectCb : CheckBoxImage? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHeadCommonTvHeadEvent(getString(R.string.app_text1005), null)

        savedInstanceState?.apply {
            val device = DeviceManage.findDeviceById(getString("deviceId"))
            // If the lookup fails, any device passed to the constructor is kept.
            if (device != null) this@ThirdBleDeviceDetailsFragment.device = device
        }

        uiDeviceName.text = device?.deviceName

        device?.let {
            val deviceMode = it.getDeviceMode()
            deviceMode?.mpass?.let {
                setThemeLayout(it)
            }
        }

        device?.mpassUrl?.let {
            // Builds "(" + label + version + ")", with the version read from the mini-app at the
            // device's current url.
            uiAppletPanel.text = "(" + getString(R.string.app_text1004) + MpaasApi.getAppVersion(it) + ')'
        }
    }

    /**
     * Views are cleared first so that a repeated call does not duplicate rows. Each row's checkbox
     * tag holds that theme's url, which clickTheme reads back.
     */
    private fun setThemeLayout(mpass : List<DeviceModelV2Po.MpassItem>){
        uiThemes.removeAllViews()
        mpass.forEachIndexed { index, mpass ->
            val themeView = createView(R.layout.item_add_device_success_theme, uiThemes,false)
            val themeName : TextView = themeView.findViewById(R.id.theme_name)
            val themeImage : ImageView = themeView.findViewById(R.id.theme_image)
            val cb : CheckBoxImage = themeView.findViewById(R.id.theme_cb)
            cb.setTag(mpass.mpassUrl)
            themeView.setOnClickListener {
                // Tapping the row that is already selected does nothing, so the same theme is not
                // reapplied.
                if (cb==currentSelectCb) return@setOnClickListener
                clickTheme(cb)
            }
            GlideApp.with(this)
                .load(mpass.icon)
                .into(themeImage)

            // The row whose url equals the device's current one starts checked and becomes the
            // current selection.
            if(device?.mpassUrl == mpass.mpassUrl){
                currentSelectCb = cb
                cb.setCheckedStatus(true,true)
            }
            cb.setOnClickListenerHandChangeCheckStatus {
                if (cb==currentSelectCb) return@setOnClickListenerHandChangeCheckStatus
                clickTheme(cb)
            }
            // Rows are labelled by position, so index 0 shows the theme text followed by "1".
            themeName.text = getString(R.string.app_theme) + (index + 1)
            uiThemes.addView(themeView)
        }
    }

    /**
     * The checkmarks switch before anything else. The url is saved and the screen closed only when
     * the repository has a record for the device and the tag is not blank.
     */
    fun clickTheme(cb: CheckBoxImage){
        currentSelectCb?.setCheckedStatus(false, true)
        cb.setCheckedStatus(true, true)
        currentSelectCb = cb
        repository.getBleThirdDevice(device?.deviceId)?.apply {
            if (!cb.tag?.toString().isNullOrBlank()) {
                mpaasUrl = cb.tag as String
                repository.setBleThirdDevice(this)
                // Keeps the in-memory device in step so that getMpaas opens the newly chosen
                // theme.
                device?.mpassUrl = this.mpaasUrl
                // The screen is finished first and the chosen mini-app is opened afterwards.
                ActivityUtils.finishToLastActivity(true)
                device?.getMpaas()?.open()
            }
        }
    }

    @PreventQuickOnClick(R.id.tv_help)
    fun onClickProblem() {
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    @PreventQuickOnClick(R.id.item_device_name)
    fun onClickName() {
        EditDialog(this@ThirdBleDeviceDetailsFragment, null, null,
            getString(R.string.user_info_fragment_text9), null,
            {
                // A non-null result is an error message. It is shown as a toast, and the callback
                // returns without saving.
                verifyDeviceName(it)?.let { msg -> ToastUtils.show(msg); return@EditDialog }
                device?.deviceId?.let { deviceId ->
                    repository.getBleThirdDevice(deviceId)?.let { dev ->
                        dev.deviceName = it
                        // The stored record, the label and the in-memory device change only when a
                        // stored record exists.
                        repository.setBleThirdDevice(dev)
                        uiDeviceName.text = it
                        device?.deviceName = it
                    }
                }
            },
            content = device?.deviceName).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.item_device_delete)
    fun onClickDevDelete(){
        device?.deviceId?.let {
            // The stored record is removed first. The running mini-app is then told with message
            // type 2015 carrying the id and mac, a disconnect is scheduled, the device leaves
            // DeviceManage and the screen closes.
            repository.rmBleThirdDevice(it)
            MpaasApi.currentChannel?.apply {
                sendMessageToTiny(JSONObject().apply {
                    this.fluentPut("type",2015)
                    fluentPut("desc","Ble_NativeToJs_DeleteDevice")
                    fluentPut("data", JSONObject().apply {
                        this.put("deviceId",it)
                        this.put("mac",device?.macAddress)
                    })
                })
            }

            // The disconnect runs 3000 ms later on the main thread. The lambda reads the mac from
            // the fragment's device field at that time, after the screen has closed.
            Handler(Looper.getMainLooper()).postDelayed({
                BleHelper.ble.disconnect(BleHelper.getBleDevice(device?.macAddress))
            },3000)

            DeviceManage.rmDevice(it)
            ToastUtils.show(getString(R.string.device_list_fragment_text1))
            ActivityUtils.finishToLastActivity(true)
        }
    }

    /**
     * Only delegates to the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
