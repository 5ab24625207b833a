/*
 * Lets the user choose which devices belong to a group device, then saves that choice. Rows are
 * built for devices with the same product id and the COMMON device type, and current group members
 * start checked. Each row's checkbox observer adds to or removes from selectedDevices. On save,
 * only the added and removed ids go to the server; the user device list is then refreshed, the
 * local group is updated and the page closes. The group comes from the two-argument constructor or
 * from saved state, and onLazyLoad builds nothing until it is known.
 */
package com.sydanor.app.ui.page.group

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.utils.DeviceType
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.deviceType
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.common.utils.getResColor
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.hjq.toast.ToastUtils

import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_group_select_device)
class GroupSelectDeviceFragment() : BaseVmFragment() {
    /**
     * Both fields are lateinit, and the no-argument constructor leaves them unset, so code checks
     * device with isInitialized before using it.
     */
    private lateinit var productId: String
    private lateinit var device: Device

    constructor(productId: String, device: Device) : this() {
        this.productId = productId
        this.device = device
    }

    /**
     * The platform recreates this page through the no-arg constructor: the group is looked up
     * again by its saved id, and a page whose group is gone closes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.getString("productId")?.let { productId = it }
        savedInstanceState?.getString("deviceId")?.let { id -> DeviceManage.findDeviceById(id)?.let { device = it } }
        if (!::device.isInitialized) activity?.finish()
    }

    /**
     * These keys must match the ones read in onViewCreated. If the group was never set, nothing is
     * saved, so a recreated page finishes.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::device.isInitialized) {
            outState.putString("productId", productId)
            outState.putString("deviceId", device.deviceId)
        }
    }

    @BindView(R.id.select_device_con)
    lateinit var uiSelectDeviceCon: ViewGroup
    /**
     * Changed only by the checkbox observers registered in addGroupToView.
     */
    var selectedDevices = mutableListOf<Device>()

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Builds no rows when the group could not be restored, since onViewCreated has already
        // asked the activity to finish.
        if (!::device.isInitialized) return
        // A local copy lets the is-checks below smart-cast, which a lateinit var property cannot
        // do.
        val device = this.device
        setHeadCommonTvHeadEvent(getString(R.string.app_text162),getString(R.string.app_text164), {
            onClickSave()
        })
        view?.findViewById<TextView>(R.id.head_right_text)?.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        // Both branches list the same candidates. For any group that is neither Wi-Fi nor BLE, the
        // list stays empty.
        if (device is WifiGroupDevice){
            DeviceManage.getAllDevice().filter { it.produceId==this.productId&& it.deviceType==DeviceType.COMMON }.forEach {
                addGroupToView(device.groupDevices,it)
            }
        }else if (device is BleGroupDevice){
            DeviceManage.getAllDevice().filter { it.produceId==this.productId&& it.deviceType==DeviceType.COMMON }.forEach {
                addGroupToView(device.groupDevices,it)
            }
        }

    }

    /**
     * Appends one row for dev. The devices list holds the group's current members and is used only
     * to decide whether the row starts checked.
     */
    fun addGroupToView(devices:List<Device>,dev: Device){
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_select_group_device_list, uiSelectDeviceCon, false)
        itemView.findViewById<ImageView>(R.id.group_device_list_icon).apply {
            GlideApp.with(this).load(dev.deviceModelIcon).into(this)
        }
        itemView.findViewById<TextView>(R.id.group_device_list_name).text = dev.deviceName
        val uiCheckBox = itemView.findViewById<CheckBoxImage>(R.id.group_device_list_switch)
        // Bound to this fragment's lifecycle and keeps selectedDevices in step with the checkbox.
        uiCheckBox.checkedObservable.observe(this){
            if (it){
                selectedDevices.add(dev)
            }else{
                selectedDevices.remove(dev)
            }
        }
        if (devices.contains(dev)){
            uiCheckBox.setCheckedStatus(true)
        }else{
            uiCheckBox.setCheckedStatus(false)
        }
        // Tapping the checkbox or the row toggles it: a current value of true becomes unchecked,
        // and false or null becomes checked.
        uiCheckBox.setOnClickListener {
            uiCheckBox.setCheckedStatus(!(uiCheckBox.checkedObservable.value==true))
        }
        itemView.setOnClickListener {
            uiCheckBox.setCheckedStatus(!(uiCheckBox.checkedObservable.value==true))
        }
        uiSelectDeviceCon.addView(itemView)
    }

    private fun onClickSave() {
        val device = this.device
        // An empty selection stops here, so a save can never remove every member of a group.
        if (selectedDevices.isEmpty()){
            ToastUtils.show(getString(R.string.app_text165))
            return
        }
        rxLifeScope.launch({
            if (device is GroupDevice){
                // Send only the difference between the current group members and the selection
                val devices = device.groupDevices
                // Example: members {A, B} and selection {B, C} give addDevices [C] and
                // deleteDevices [A], while B is left alone. Membership uses Device equality.
                val addDevices = selectedDevices.filter { !devices.contains(it) }.map { it.deviceId!! }
                val deleteDevices = devices.filter { !selectedDevices.contains(it) }.map { it.deviceId!! }
                repository.toFixGroup(device.deviceId!!, null, null,
                    addDevices.toTypedArray(),
                    deleteDevices.toTypedArray()).await()
                // Runs only after await returns. If the request fails, the error handler runs
                // instead and the local group is not changed.
                mainVM.updateUserDeviceList()
                device.removeDevices(deleteDevices)
                device.addDevices(addDevices)
                ToastUtils.show(getString(R.string.app_text166))
                activity?.finish()
            }
        },{
            // Every error, including a null deviceId hitting !!, ends here and shows a message.
            if (it is ParseException) {
                ToastUtils.show(it.message)
            } else {
                ToastUtils.show(it.localizedMessage ?: it.toString())
            }
        },{
            // Called when the request starts. The last handler hides the dialog when it ends.
            showLoadingDialog()
        },{
            hideLoadingDialog()
        })
    }


}
