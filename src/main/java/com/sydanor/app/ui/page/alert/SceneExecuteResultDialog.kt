/*
 * Shows a dialog that lists a scene's devices, one row each, with the device's live switch state
 * and online state. onViewCreated reads the lateinit fields bound by the annotations, so they must
 * be bound before it runs or reading them throws. It walks the scene's group endpoints and then
 * its device endpoints, resolves each id through DeviceManage and passes every device it finds to
 * addDeviceToView, which adds a row to uiCon. The right button only closes the dialog.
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
class SceneExecuteResultDialog(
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
        // The title is replaced only when the scene name is neither null nor empty; otherwise the
        // layout's own title text stays.
        if (sceneNewPo?.sceneName != null && "" != sceneNewPo?.sceneName) {
            uiTitle.text = "${sceneNewPo.sceneName}"
        }
        // All group rows are added before any single-device rows, and each part keeps its endpoint
        // order.
        sceneNewPo.deviceGroupEndpoint.forEach {
            // Groups are looked up by groupId in the same registry as plain devices; a null result
            // adds no row.
            val device = DeviceManage.findDeviceById(it.groupId)
            device?.let {
                addDeviceToView(device)
            }
        }

        sceneNewPo.deviceEndpoint.forEach {

            val device = DeviceManage.findDeviceById(it.deviceId)
            device?.let {
                addDeviceToView(device)
            }
        }
    }

    fun addDeviceToView(device: Device) {
        // Passing uiCon as parent with attachToRoot false gives the row the right layout params
        // without attaching it, so it is added by hand once filled.
        val item =
            LayoutInflater.from(context).inflate(R.layout.item_scene_execute_list, uiCon, false)
        val model = item.findViewById<ImageView>(R.id.item_scene_device_image)
        val name = item.findViewById<TextView>(R.id.item_secne_setting_device_name)
        val status = item.findViewById<TextView>(R.id.item_secne_status)
        val remove = item.findViewById<ImageView>(R.id.item_scene_switch)
        val group = item.findViewById<ImageView>(R.id.group_iv)

        GlideApp.with(item).load(device.getDeviceModelIcon()).into(model)
        name.text = device.deviceName
        // The status comes from the device's live checkOpen: 1 picks one string, and any other
        // value, 0 included, picks the other.
        status.text = when (device.checkOpen) {
            1 -> getResString(R.string.app_text530)
            else -> getResString(R.string.app_text531)
        }
        val resId = when (device.checkOnline) {
            1 -> R.mipmap.app_check_flag25_blue_selected
            else -> R.mipmap.scene_delete
        }
        GlideApp.with(item).load(resId).into(remove)
        uiCon.addView(item)
        // The group marker is shown only for GroupDevice rows and is set to GONE otherwise, so it
        // takes no space.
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
