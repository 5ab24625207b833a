/*
 * Shows the same scene list layout as SceneExecuteResultDialog, but each row's status text comes
 * from the switch value stored in the scene endpoint's payload, not from the device's live state.
 * onViewCreated walks the group endpoints first and then the device endpoints. For each endpoint
 * it works out checkOpen from the payload and resolves the id through DeviceManage, and when a
 * device is found it hands both to addDeviceToView, which adds a row to uiCon. The online icon and
 * the group marker still come from the resolved device, and the right button only closes the
 * dialog.
 */
package com.sydanor.app.ui.page.alert

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.sydanor.app.R
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.getDeviceModelIcon
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device

@LayoutId(R.layout.dialog_scene_execute_result)
class ScenePreviewResultDialog(
    fragment: Fragment,
    private val sceneNewPo: SceneNewPo
) : BaseDialog(fragment) {
    @BindView(R.id.title)
    lateinit var uiTitle: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var uiRightBtn: TextView

    @BindView(R.id.scene_execute_list)
    lateinit var uiCon: ViewGroup

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // The title is set only for a scene name that is neither null nor empty, so a blank name
        // keeps the layout's default.
        if (sceneNewPo?.sceneName != null && "" != sceneNewPo?.sceneName) {
            uiTitle.text = "${sceneNewPo.sceneName}"
        }
        sceneNewPo.deviceGroupEndpoint.forEach {
            var checkOpen = 0
            // checkOpen becomes 1 only when the payload's string form contains the exact text
            // "1":1, so a payload that prints as {"1":1} gives 1, while {"1":0} leaves it at 0.
            if(it.payload.toString().contains("\"1\":1")){
               checkOpen = 1
            }
            // A null lookup drops the row, and the checkOpen just worked out is then unused.
            val device = DeviceManage.findDeviceById(it.groupId)
            device?.let {
                addDeviceToView(device,checkOpen)
            }
        }

        sceneNewPo.deviceEndpoint.forEach {
            var checkOpen = 0
            // Device endpoints use the same text match on their payload as group endpoints, so
            // both kinds of row read the stored state the same way.
            if(it.payload.toString().contains("\"1\":1")){
                checkOpen = 1
            }
            val device = DeviceManage.findDeviceById(it.deviceId)
            device?.let {
                addDeviceToView(device,checkOpen)
            }
        }
    }

    //1 打开  其他 关闭（场景中设置的开关状态）
    fun addDeviceToView(device: Device,checkOpen:Int) {
        val item =
            LayoutInflater.from(context).inflate(R.layout.item_scene_execute_list, uiCon, false)
        val model = item.findViewById<ImageView>(R.id.item_scene_device_image)
        val name = item.findViewById<TextView>(R.id.item_secne_setting_device_name)
        val status = item.findViewById<TextView>(R.id.item_secne_status)
        val remove = item.findViewById<ImageView>(R.id.item_scene_switch)
        val group = item.findViewById<ImageView>(R.id.group_iv)

        GlideApp.with(item).load(device.getDeviceModelIcon()).into(model)
        name.text = device.deviceName
        // With checkOpen 1 from the payload, the first string shows even when the device is off at
        // this moment, because the live device.checkOpen is not read here.
        status.text = when (checkOpen) {
            1 -> getResString(R.string.app_text530)
            else -> getResString(R.string.app_text531)
        }
        // The online icon still comes from the live device: checkOnline 1 gives the selected
        // check, and any other value gives the delete image.
        val resId = when (device.checkOnline) {
            1 -> R.mipmap.app_check_flag25_blue_selected
            else -> R.mipmap.scene_delete
        }
        GlideApp.with(item).load(resId).into(remove)
        uiCon.addView(item)
        // Group rows get a visible marker, and every other row sets it to GONE.
        if (device is GroupDevice) {
            group.visibility = View.VISIBLE
        } else {
            group.visibility = View.GONE
        }
    }

    @OnClick(R.id.temple_right_btn)
    fun onClickBtn() {
        dismiss()
    }
}
