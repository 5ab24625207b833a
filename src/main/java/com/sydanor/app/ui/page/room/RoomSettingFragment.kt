/*
 * Lets the user rename a room and choose which devices and device groups belong to it, then sends
 * the changes to the server. onLazyLoad gets the RoomPo from the constructor or from saved state,
 * splits all non-shared devices into in-room and out-of-room lists, and draws both. Tapping a
 * row's left icon moves that device to the other list and redraws everything through updateList.
 * onClickSave compares the in-room list with roomPo's stored ids, sends what was added and
 * removed, updates the cached devices' roomId, and closes the activity.
 */
package com.sydanor.app.ui.page.room

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.utils.DeviceType
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.getDeviceModelIcon
import com.sydanor.app.lib.utils.getDeviceType
import com.sydanor.app.lib.utils.isShareDevice
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.verifyRoomName
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.hjq.toast.ToastUtils

import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_room_setting)
class RoomSettingFragment() : BaseVmFragment() {

    
    @BindView(R.id.room_setting_name)
    lateinit var uiRoomName: TextView

    
    @BindView(R.id.room_setting_list_noexsit)
    lateinit var uiNoExsitList: ViewGroup


    @BindView(R.id.room_setting_noexist_text)
    lateinit var uiNoExistText: TextView

    @BindView(R.id.room_setting_list_exsit)
    lateinit var uiExsitList: ViewGroup

    /**
     * Set either by the secondary constructor or, after recreation, from the saved JSON in
     * onLazyLoad; every later method reads it, so onLazyLoad must assign it first.
     */
    private lateinit var roomPo: RoomPo

    /**
     * The no-argument constructor is kept for recreation by the system; in that path roomPo stays
     * unset until onLazyLoad restores it.
     */
    constructor(roomPo: RoomPo) : this() {
        this.roomPo = roomPo
    }

    /**
     * Writes roomPo as JSON under "roomPo", the key onLazyLoad reads. If onLazyLoad has not yet
     * run, the earlier saved JSON is passed on so that a second recreation still finds it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::roomPo.isInitialized) {
            outState.putString("roomPo", roomPo.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            restoredState?.getString("roomPo")?.let { outState.putString("roomPo", it) }
        }
    }

    /**
     * These two lists hold the user's current, unsaved choice; onLazyLoad fills them, row taps
     * move devices between them, and onClickSave reads the in-room one.
     */
    var existRoomDevices = mutableListOf<Device>()
    var noexistRoomDevices = mutableListOf<Device>()
    override fun onLazyLoad() {
        super.onLazyLoad()
        
        instanceState?.let {
            // When saved state exists it takes priority over any RoomPo passed to the constructor.
            roomPo = JSONObject.parseObject(it.getString("roomPo"))
                .toJavaObject(RoomPo::class.java)
        }

        setHeadCommonTvHeadEvent(
            getString(R.string.room_setting_fragment_title),
            getString(R.string.app_text181)
        )
        (view?.findViewById<TextView>(R.id.head_right_text)).let {
            it?.apply {
                setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
                setOnClickListener {
                    onClickSave()
                }
            }
        }
        uiRoomName.text = roomPo.name
        // Each update replaces roomPo with the fresh entry for the same roomId, so onClickSave
        // diffs against the latest ids. The two lists are only redrawn here, not refilled, so the
        // user's unsaved moves stay in place.
        mainVM.indexListRooms.observe(this) { list ->
            list.find { it.roomId == roomPo.roomId }?.run {
                roomPo =  this
            }
            updateList()
        }
        DeviceManage.getAllDevice().apply {
            // A device is in the room when its id is in deviceIds or in deviceGroupList, and
            // shared devices go in neither list. Example: deviceIds=[a], deviceGroupList=[g],
            // devices a, b, g gives exist=[a, g] and noexist=[b].
            existRoomDevices = filter { !it.isShareDevice() && (roomPo.deviceIds.contains(it.deviceId) || roomPo.deviceGroupList.contains(it.deviceId) ) }.toMutableList()
            noexistRoomDevices = filter { !it.isShareDevice() && !roomPo.deviceIds.contains(it.deviceId) && !roomPo.deviceGroupList.contains(it.deviceId) }.toMutableList()
            updateList()
        }
        
    }

    private fun onClickSave() {
        // The four lambdas are the body, the error handler, the start hook and the finally hook,
        // so the loading dialog covers the whole request.
        rxLifeScope.launch({
            val roomName = uiRoomName.text.toString()
            // Diff the selected devices and groups against the room's current ones
            val addDeviceIds = existRoomDevices.filter { it.getDeviceType() == DeviceType.COMMON }.map { it.deviceId!! }
            val addGropuIds = existRoomDevices.filter { DeviceType.isGroupType(it.getDeviceType()) }.map { it.deviceId!! }
            val changeDeviceIds = addDeviceIds.filter { !roomPo.deviceIds.contains(it) }
            val deleteDeviceIds =roomPo.deviceIds.filter { !addDeviceIds.contains(it) }

            val changeGroupIds = addGropuIds.filter { !roomPo.deviceGroupList.contains(it) }
            val deleteGroupIds =roomPo.deviceGroupList.filter { !addGropuIds.contains(it) }

            // await suspends until the request ends; if it throws, the refresh, the toast, the
            // cache updates and finish below are all skipped.
            repository.toFixRoomDevice(roomPo.roomId.toString(), roomName, changeDeviceIds.toTypedArray(),  deleteDeviceIds.toTypedArray(), changeGroupIds.toTypedArray(), deleteGroupIds.toTypedArray()).await()
            //刷新下房间列表
            mainVM.updateRoomList{
            }
            ToastUtils.show(getResString(R.string.user_info_fragment_text7))

            // Cached devices get their new roomId only after the server accepts the change, so the
            // local cache does not run ahead of the server.
            changeDeviceIds.forEach {
                DeviceManage.findDeviceById(it)?.run { this.roomId = roomPo.roomId }
            }
            deleteDeviceIds.forEach {
                DeviceManage.findDeviceById(it)?.run { this.roomId =null }
            }

            changeGroupIds.forEach {
                DeviceManage.findDeviceById(it)?.run { this.roomId = roomPo.roomId }
            }
            deleteGroupIds.forEach {
                DeviceManage.findDeviceById(it)?.run { this.roomId =null }
            }
            activity?.finish()
        }, {
            // Only parse errors show a message; other failures just close the loading dialog
            // through the finally hook.
            if (it is ParseException) {
                ToastUtils.show(it.message)
            }
        },{
            showLoadingDialog()
        },{
            hideLoadingDialog()
        })
    }

    /**
     * Both containers are cleared and inflated again from the lists on each call, so one tap
     * redraws every row.
     */
    private fun updateList() {
        uiNoExsitList.removeAllViews()
        uiExsitList.removeAllViews()
        // The no-exist text is visible only while at least one device is outside the room.
        if (noexistRoomDevices.isEmpty()){
            uiNoExistText.visibility = View.GONE
        }else{
            uiNoExistText.visibility = View.VISIBLE
        }
        existRoomDevices.forEach {
            addDeviceToExistList(it)
        }
        noexistRoomDevices.forEach {
            addDeviceToNoExistList(it)
        }

    }

    private fun addDeviceToExistList(device: Device) {
        val viewGroup = LayoutInflater.from(context)
            .inflate(R.layout.item_setting_device_list, uiExsitList, false)
        viewGroup.findViewById<View>(R.id.item_room_setting_device_left).setOnClickListener {
            noexistRoomDevices.add(device)
            existRoomDevices.remove(device)
            updateList()
        }
        val uiEdit = viewGroup.findViewById<ImageView>(R.id.item_room_setting_device_left)
        GlideApp.with(uiEdit).load(R.mipmap.app_reduce).into(uiEdit)
        val uideviceTip = viewGroup.findViewById<TextView>(R.id.item_room_setting__device_tip)

        
        // The red warning appears only when the device currently belongs to a different room in
        // indexListRooms; devices with no room, or already in this one, show no tip.
        val exsit = mainVM.indexListRooms.value?.find { it.roomId == device.roomId && device.roomId !=roomPo.roomId}

        exsit?.run {
            uideviceTip.visibility = View.VISIBLE
            uideviceTip.text = String.format(
                uideviceTip.context.getString(R.string.app_text184),
                this.name
            )
            uideviceTip.setTextColor(Color.parseColor("#ffff0000"))
        }?: kotlin.run {
            uideviceTip.visibility = View.GONE
        }
        val uiDeviceIcon = viewGroup.findViewById<ImageView>(R.id.item_room_setting__device_image)
        GlideApp.with(uiDeviceIcon).load(device.getDeviceModelIcon()).into(uiDeviceIcon)
        viewGroup.findViewById<TextView>(R.id.item_room_setting__device_name).text = device.deviceName
        uiExsitList.addView(viewGroup)
    }


    private fun addDeviceToNoExistList(device: Device) {
        val viewGroup = LayoutInflater.from(context)
            .inflate(R.layout.item_setting_device_list, uiNoExsitList, false)
        viewGroup.findViewById<View>(R.id.item_room_setting_device_left).setOnClickListener {
            existRoomDevices.add(device)
            noexistRoomDevices.remove(device)
            updateList()
        }
        val uiEdit = viewGroup.findViewById<ImageView>(R.id.item_room_setting_device_left)
        GlideApp.with(uiEdit).load(R.mipmap.app_room_setting_add_device).into(uiEdit)
        val uideviceTip = viewGroup.findViewById<TextView>(R.id.item_room_setting__device_tip)
        // Unlike the in-room list, this match does not exclude the current room. A device removed
        // here but not yet saved still carries this room's id, so it shows this room's name in
        // grey.
        val exsit = mainVM.indexListRooms.value?.find { it.roomId == device.roomId }

        exsit?.run {
            uideviceTip.visibility = View.VISIBLE

            uideviceTip.setTextColor(
                getResColor(R.color.sydanor_theme_black_commontext_757575)
            )
            uideviceTip.text = this.name
        }?: kotlin.run {
            uideviceTip.visibility = View.GONE
        }
        val uiDeviceIcon = viewGroup.findViewById<ImageView>(R.id.item_room_setting__device_image)
        GlideApp.with(uiDeviceIcon).load(device.getDeviceModelIcon()).into(uiDeviceIcon)
        viewGroup.findViewById<TextView>(R.id.item_room_setting__device_name).text = device.deviceName
        uiNoExsitList.addView(viewGroup)
    }

    
    /**
     * Opens an edit dialog whose confirm callback checks the typed name with verifyRoomName; a
     * non-null result is shown as a toast. Otherwise the trimmed name only updates the label, and
     * onClickSave later reads it from there.
     */
    @PreventQuickOnClick(R.id.room_setting_name)
    fun onClickRoomEdit(){

        val ok = getResString(R.string.dialog_btn_comfirm)
        val cancel = getResString(R.string.dialog_btn_cancel)
        val title = getResString(R.string.title_bottom_edit_dialog_text1)
        EditDialog(this,cancel, ok,title, {

        },{ str: String ->
            val verifyMsg = verifyRoomName(str)
            if (verifyMsg != null) {
                ToastUtils.show(verifyMsg)
            } else {
                uiRoomName.text = str.trim()
            }
        }).showPopupWindow()
    }

}
