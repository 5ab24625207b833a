/*
 * Shows the screen after a device has joined the network, where the user can rename the device,
 * pick a room and pick a theme before saving. The device info comes from the secondary
 * constructor, or after the fragment is recreated, from a JSON string in the saved state that
 * onLazyLoad parses back. onLazyLoad builds the theme rows and room tags, and their click handlers
 * record the choice in currentSelectCb and selectRoomId. onClickFinish sends the name, room id and
 * the chosen theme's tag to the repository, refreshes the device list, attaches a BLE device to a
 * matching SingleBleDevice, then opens mpaas and goes to main.
 */
package com.sydanor.app.ui.page.device

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getDeviceMacAddress
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToMain
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.NoDoubleOnClicks
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.createView
import com.sydanor.common.utils.toJson
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.BleHelper
import com.hjq.toast.ToastUtils
import com.noober.background.drawable.DrawableCreator

@LayoutId(R.layout.fragment_config_net_success)
class ConfigNetSuccessFragment(): BaseVmFragment() {

    @BindView(R.id.add_device_success_device_icon) lateinit var uiDeviceIcon: ImageView
    @BindView(R.id.add_device_success_device_room_tags) lateinit var uiRooms: ViewGroup
    @BindView(R.id.add_device_success_device_name) lateinit var uiDeviceName: TextView
    @BindView(R.id.config_net_success_themes) lateinit var uiThemes: ViewGroup

    /**
     * Set by the constructor or by onLazyLoad; reading it before either one runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceInfoPo: DeviceInfoPo
    private var roomList: List<RoomPo>? = null
    /**
     * Chosen room tag: black fill, black 1-unit stroke and 15dp corners; bgUnSelectRoom below is
     * the same shape with a white fill.
     */
    private val bgSelectRoom: Drawable by lazy { DrawableCreator.Builder().setSolidColor(Color.parseColor("#ff000000")).setStrokeColor(Color.parseColor("#ff000000")).setStrokeWidth(1F).setCornersRadius(ScreenUtils.dip2px(15F).toFloat()).build() }
    private val bgUnSelectRoom: Drawable by lazy { DrawableCreator.Builder().setSolidColor(Color.parseColor("#ffffffff")).setStrokeColor(Color.parseColor("#ff000000")).setStrokeWidth(1F).setCornersRadius(ScreenUtils.dip2px(15F).toFloat()).build() }
    /**
     * Holds the one highlighted tag, so the next click can reset it and only one room looks
     * selected.
     */
    private var currentSelectRoom: TextView? = null
    /**
     * Stays null until a tag is tapped, so finishing without a tap sends a null room.
     */
    private var selectRoomId: Int? = null
    /**
     * The first theme is set here by default; its tag (the mpassUrl) is what gets saved.
     */
    private var currentSelectCb: CheckBoxImage? = null
    /**
     * When the system recreates the fragment it uses the no-arg constructor, so this value is lost
     * and has to come back through the saved state.
     */
    constructor(deviceInfoPo: DeviceInfoPo) : this() {
        this.deviceInfoPo = deviceInfoPo
    }
    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::deviceInfoPo.isInitialized) {
            outState.putString("deviceInfoPo",deviceInfoPo.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            // Passes the still unparsed JSON on, so a later recreation still has it.
            outState.putString("deviceInfoPo",restoredState?.getString("deviceInfoPo"))
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Restore the device info saved in onSaveInstanceState
        instanceState?.apply {
            // When saved state exists, its copy replaces any value set by the constructor.
            deviceInfoPo = JSONObject.parseObject(this.getString("deviceInfoPo")).toJavaObject<DeviceInfoPo>(DeviceInfoPo::class.java)
        }
       setHeadCommonTvHeadEvent(getString(R.string.config_net_success_fragment_text2), null)
        mainVM.updateUserDeviceList()
        uiThemes.removeAllViews()
        setThemeLayout()
        uiDeviceName.text = deviceInfoPo.deviceName
        GlideApp.with(this).load(deviceInfoPo.deviceModelIcon).into(uiDeviceIcon)
        updateRoomList()
    }

    private fun updateRoomList(){
        // Reads the current value only; if it is null, no tags are added.
        roomList = mainVM.indexListRooms.value
        roomList?.forEach {
            val root = LayoutInflater.from(context).inflate(R.layout.item_room_tab, uiRooms, false)
            val tvDeviceName = root.findViewById<TextView>(R.id.tab_tv)
            tvDeviceName.setText(it.name)
            // Resets the previous tag to the unselected look, highlights this one and stores its
            // roomId.
            tvDeviceName.setOnClickListener { _->
                currentSelectRoom?.background=bgUnSelectRoom
                currentSelectRoom?.setTextColor(Color.parseColor("#ff000000"));
                currentSelectRoom=tvDeviceName
                tvDeviceName.background=bgSelectRoom
                tvDeviceName.setTextColor(Color.parseColor("#ffffffff"));
                selectRoomId=it.roomId
            }
            uiRooms.addView(root)
        }


    }

    private fun setThemeLayout(){
        uiThemes.removeAllViews()
        // Each mpass entry becomes one row, numbered from its index.
        deviceInfoPo.mpass.forEachIndexed { index, mpassPo ->
            val root = createView(R.layout.item_add_device_success_theme, uiThemes, false)
            val deviceTheme = root.findViewById<TextView>(R.id.theme_name)
            val deviceThemeImage = root.findViewById<ImageView>(R.id.theme_image)
            val deviceThemeCb = root.findViewById<CheckBoxImage>(R.id.theme_cb)
            // onClickFinish reads this tag back through currentSelectCb; with no themes,
            // currentSelectCb stays null and tag.toString() gives "null".
            deviceThemeCb.tag=mpassPo.mpassUrl
            // Tapping the row and tapping the checkbox do the same swap, so either one moves the
            // selection.
            root.setOnClickListener {
                currentSelectCb?.setCheckedStatus(false, true)
                deviceThemeCb.setCheckedStatus(true, true)
                currentSelectCb=deviceThemeCb
            }
            GlideApp.with(this).load(mpassPo.icon).into(deviceThemeImage)
            // Preselects the first row, so a theme is chosen whenever the list is not empty.
            if(index==0){
                currentSelectCb=deviceThemeCb
                deviceThemeCb.setCheckedStatus(true, true)
            }

            deviceThemeCb.setOnClickListenerHandChangeCheckStatus {
                currentSelectCb?.setCheckedStatus(false, true)
                deviceThemeCb.setCheckedStatus(true, true)
                currentSelectCb=deviceThemeCb
            }
            // For example, index 0 gives the app_theme string followed by "1".
            deviceTheme.text = getString(R.string.app_theme)+(index+1)

            uiThemes.addView(root)
        }
    }


    @NoDoubleOnClicks(value = [PreventQuickOnClick(R.id.config_net_success_iv_edit_name), PreventQuickOnClick(R.id.config_net_success_edit_name)])
    fun onClickEditName() {
        // The callback only changes the TextView; nothing is saved until onClickFinish reads the
        // text.
        val mEditDialog = EditDialog(this, null, null,
                getString(R.string.config_net_success_fragment_text1), null, {
            uiDeviceName.text=it
        })
        mEditDialog.showPopupWindow()
    }


    @PreventQuickOnClick(R.id.submit_but)
    fun onClickFinish() {
        rxLifeScope.launch({
            // Suspends until the request finishes; if it fails, the later steps are skipped and
            // onFinally still hides the loading dialog.
            repository.toFixDeviceProperty(deviceInfoPo.deviceId, uiDeviceName.text.toString().trim(),selectRoomId?.toString(),currentSelectCb?.tag.toString()).await()
            ToastUtils.show(getString(R.string.app_text153))
            // Waits for the list refresh to finish before looking the device up.
            mainVM.updateUserDeviceListAwait()
            // If no device matches, the block is skipped and the screen does not navigate.
            DeviceManage.findDeviceById(deviceInfoPo.deviceId)?.apply {
                Lg.d("蓝牙回调---->设备信息---:${this.deviceId}")
                if(this is SingleBleDevice){
                   // When no MAC is found, bleDevice keeps its current value.
                   val macAddress= Repository.globalRepository.getDeviceMacAddress(this.deviceId!!)
                    if(macAddress!=null){
                        bleDevice=BleHelper.ble.getBleDevice(macAddress)
                    }

                    // Set to online whether or not a MAC was found.
                    this.isOnline=1
                    Lg.d("蓝牙回调---->设备在离线状态:bleAddress:${this.bleDevice?.bleAddress} ${this.bleDevice?.isConnected()}")
                }
                // skipToMain runs only from the callback, so when mpaas is null the screen stays
                // where it is.
                mpaas?.open(enableOpenCallback = {
                    skipToMain()
                })

            }

        }, onStart = {
            this@ConfigNetSuccessFragment.showLoadingDialog()
        }, onFinally = {
            this@ConfigNetSuccessFragment.hideLoadingDialog()
        })
    }

}
