/*
 * Shows a group device's icon, name and room, and lets the user rename the group or open the room
 * page for it. The device comes from the one-argument constructor, or is looked up again by its
 * saved id when the page is recreated. Each resume refills the views by checking whether the
 * device is a Wi-Fi, BLE or Zigbee group. A rename is checked locally, sent through the
 * repository, and followed by a device list refresh and another fill of the views.
 */
package com.sydanor.app.ui.page.group

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.device.group.ZigbeeGroupDevice
import com.sydanor.app.lib.utils.getDeviceModelIcon
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifyGroupName
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_edit_group)
class EditGroupFragment() : BaseVmFragment() {
    /**
     * Read without an initialization check by the click handlers and the rename callback, so it
     * must be set before the views can be used.
     */
    lateinit var device: Device

    constructor(device: Device) : this() {
        this.device = device
    }

    @BindView(R.id.group_head)
    lateinit var uiGroupHead: ImageView

    @BindView(R.id.group_name_con)
    lateinit var uiNameCon: View

    @BindView(R.id.group_addr_con)
    lateinit var uiGroupAddrCon: View

    @BindView(R.id.group_name)
    lateinit var uiGroupName: TextView

    @BindView(R.id.group_addr)
    lateinit var uiGroupAddr: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)

    }

    /**
     * The platform recreates this page through the no-arg constructor: the group is looked up
     * again by its saved id, and a page whose group is gone closes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The device is replaced only when an id was saved and DeviceManage still finds a device
        // for it.
        savedInstanceState?.getString("deviceId")?.let { id -> DeviceManage.findDeviceById(id)?.let { device = it } }
        if (!::device.isInitialized) activity?.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read back in onViewCreated.
        if (::device.isInitialized) outState.putString("deviceId", device.deviceId)
    }

    override fun onResume() {
        super.onResume()
        // Covers a recreated page whose group was not found, where finish has been requested but
        // views may still resume.
        if (!::device.isInitialized) return
        // A local copy lets the type checks below smart-cast, which Kotlin does not allow on a
        // mutable property.
        val device = this.device
        // A device of any other type leaves the views as they were.
        if (device is WifiGroupDevice){
            setWifiGroupDevice(device)
        }else if (device is BleGroupDevice){
            setBleGroupDevice(device)
        }else if (device is ZigbeeGroupDevice){
            setZigbeeGroupDevice(device)
        }
    }

    @OnClick(R.id.group_name_con)
    fun onClickNameCon() {
        EditDialog(
            this,
            rightClick = {
                verifyGroupName(it)?.let {str ->
                    ToastUtils.show(str)
                    return@EditDialog
                }

                rxLifeScope.launch({
                    repository.toFixGroupName(device.deviceId!!, it).await()
                    // The callback reads the property again, so the views show whatever that
                    // device object holds after the list refresh.
                    mainVM.updateUserDeviceList {
                        val device = this@EditGroupFragment.device
                        if (device is WifiGroupDevice){
                            setWifiGroupDevice(device)
                        }else if (device is BleGroupDevice){
                            setBleGroupDevice(device)
                        }else if (device is ZigbeeGroupDevice){
                            setZigbeeGroupDevice(device)
                        }
                    }

                    ToastUtils.show(getString(R.string.app_text169))
                }, {
                    ToastUtils.show(getString(R.string.app_text171))
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })

            },
            title = getString(R.string.app_text168),
        ).showPopupWindow()

    }

    @OnClick(R.id.group_addr_con)
    fun onClickAddrCon(){
        // On return, onResume refills the views, so a changed room appears.
        skipToFragment(GroupRoomFragment(device))
    }

    /**
     * The room name comes from the first room whose id matches; if the list is null or has no
     * match, the address keeps its previous text.
     */
    fun setWifiGroupDevice(wifiGroupDevice: WifiGroupDevice){
        GlideApp.with(this)
            .load(wifiGroupDevice.getDeviceModelIcon())
            .into(uiGroupHead)

        uiGroupName.text = wifiGroupDevice.deviceName
        mainVM.indexListRooms.value?.firstOrNull {
            it.roomId == wifiGroupDevice.roomId
        }?.let {
            uiGroupAddr.text = it.name
        }
    }

    /**
     * Same steps as the Wi-Fi case, for a BLE group.
     */
    fun setBleGroupDevice(bleGroupDevice: BleGroupDevice){
        GlideApp.with(this)
            .load(bleGroupDevice.getDeviceModelIcon())
            .into(uiGroupHead)

        uiGroupName.text = bleGroupDevice.deviceName
        mainVM.indexListRooms.value?.firstOrNull {
            it.roomId == bleGroupDevice.roomId
        }?.let {
            uiGroupAddr.text = it.name
        }
    }

    /**
     * Same steps as the Wi-Fi case, for a Zigbee group.
     */
    private fun setZigbeeGroupDevice(zigbeeGroupDevice: ZigbeeGroupDevice){
        GlideApp.with(this)
            .load(zigbeeGroupDevice.getDeviceModelIcon())
            .into(uiGroupHead)

        uiGroupName.text = zigbeeGroupDevice.deviceName
        mainVM.indexListRooms.value?.firstOrNull {
            it.roomId == zigbeeGroupDevice.roomId
        }?.let {
            uiGroupAddr.text = it.name
        }
    }
}
