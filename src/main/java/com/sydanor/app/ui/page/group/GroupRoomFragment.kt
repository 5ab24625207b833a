/*
 * Lets the user choose which room a group device belongs to, and saves that choice. The room list
 * in mainVM.indexListRooms becomes one inflated row per room, each with a check box tagged with
 * its RoomPo. The row whose room id matches the device's starts checked. currentCb always holds
 * the single checked box. The header's save action reads the room from that box, sends the change
 * through repository, copies the room id onto the device and closes the activity.
 */
package com.sydanor.app.ui.page.group

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.DeviceManage
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_group_room)
class GroupRoomFragment() :
    BaseVmFragment() {
    /**
     * Set either by the one-argument constructor or from the saved id in onViewCreated; the other
     * uses are guarded by isInitialized or run only after onLazyLoad's guard.
     */
    private lateinit var device: com.sydanor.net.device.abs.Device

    constructor(device: com.sydanor.net.device.abs.Device) : this() {
        this.device = device
    }

    /**
     * The platform recreates this page through the no-arg constructor: the group is looked up
     * again by its saved id, and a page whose group is gone closes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the saved id no longer matches a known device, device stays unset and the next line
        // closes the activity.
        savedInstanceState?.getString("deviceId")?.let { id -> DeviceManage.findDeviceById(id)?.let { device = it } }
        if (!::device.isInitialized) activity?.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same "deviceId" key that onViewCreated reads back.
        if (::device.isInitialized) outState.putString("deviceId", device.deviceId)
    }

    @BindView(R.id.room_con)
    lateinit var uiRoomCon: ViewGroup

    /**
     * Null means no room is selected yet; the save action then shows a toast and sends nothing.
     */
    var currentCb: CheckBoxImage? = null
    override fun onLazyLoad() {
        super.onLazyLoad()
        if (!::device.isInitialized) return
        setHeadCommonTvHeadEvent(
            getResString(R.string.app_text501),
            getResString(R.string.room_setting_fragment_save),
            {
                // Save: move the device into the room of the checked entry
                rxLifeScope.launch(block = {
                    val currentCb = currentCb
                    if (currentCb == null) {
                        ToastUtils.show(getString(R.string.app_text503))
                        return@launch
                    }
                    val roomPo = currentCb.tag as RoomPo
                    val roomId = roomPo.roomId
                    repository.toChangeGroupRoom(device.deviceId!!, roomId.toString()).await()
                    ToastUtils.show(getString(R.string.app_text504))
                    device.roomId = roomId
                    activity?.finish()
                }, onStart = { showLoadingDialog() },
                    onFinally = { hideLoadingDialog() })
            })

        view?.findViewById<TextView>(R.id.head_right_text)
            ?.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        // When the room list has no value, no rows are built and any save attempt reaches the
        // no-selection toast.
        mainVM.indexListRooms.value?.run {
            addViewToList(this)
        }
    }

    private fun addViewToList(roomPos: List<RoomPo>) {
        for (po in roomPos) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_group_room_list, uiRoomCon, false)
            view.findViewById<TextView>(R.id.room_name).text = po.name
            val cb = view.findViewById<CheckBoxImage>(R.id.room_cb)
            cb.tag = po
            // The ids are compared by their string forms, so the match does not depend on their
            // declared types.
            if (device.roomId.toString() == po.roomId.toString()) {
                cb.setCheckedStatus(true)
                currentCb = cb
            }
            cb.setOnClickListenerHandChangeCheckStatus {
                // Unchecking the previous box first keeps exactly one box checked. Tapping the
                // already checked box unchecks it and then checks it again, so it ends up checked.
                currentCb?.setCheckedStatus(false, true)
                currentCb = cb
                cb.setCheckedStatus(true, true)
            }
            // Tapping anywhere on the row has the same effect as tapping its box.
            view.setOnClickListener {
                currentCb?.setCheckedStatus(false, true)
                currentCb = cb
                cb.setCheckedStatus(true, true)
            }
            uiRoomCon.addView(view)
        }
    }
}
