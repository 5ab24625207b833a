/*
 * Shows the actions of one scene as a list of rows, one per action. The list is built once in
 * onViewCreated, after the bound views are set. Group actions and device actions are each matched
 * to a device through DeviceManage and drawn by addDeviceToView with an on/off flag read from
 * their payload. Automation-scene actions are drawn by addDeviceToView2. The right button only
 * closes the dialog.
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
import com.sydanor.app.lib.utils.getDeviceModelIcon
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device

/**
 * 自动化场景执行信息
 */

@LayoutId(R.layout.dialog_scene_execute_result)
class AuToSceneExecuteResultDialog(fragment: Fragment, private val sceneNewPo: SceneNewPo) :
    BaseDialog(fragment) {


    @BindView(R.id.scene_execute_list)
    lateinit var uiCon: ViewGroup

    @BindView(R.id.temple_right_btn)
    lateinit var uiRightBtn: TextView

    @BindView(R.id.title)
    lateinit var uiTitle: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

        // The title is set only when sceneName is neither null nor empty; otherwise the layout's
        // own title text is kept.
        sceneNewPo?.let {
            if (it.sceneName != null && "" != it.sceneName) {
                uiTitle.text = "" + it.sceneName
            }
        }

        val deviceGroupEndpoint: List<SceneNewPo.GroupEndpointItem> = sceneNewPo.deviceGroupEndpoint
        deviceGroupEndpoint.forEach {
            // The on/off flag comes from a plain text search of the payload's string form: text
            // containing "1":1 gives 1, and anything else gives 0. For example, {"1":0} gives 0,
            // and so does a payload with no "1" key.
            var i = if (it.payload.toString().contains("\"1\":1")) {
                1
            } else if (it.payload.toString().contains("\"1\":0")) {
                0
            } else {
                0
            }
            // Each group action is matched by its groupId. An action whose id matches no known
            // device gets no row, so the list can be shorter than the scene's action count.
            val dev: Device? = DeviceManage.findDeviceById(it.groupId)
            if (dev != null) {
                addDeviceToView(dev, i)
            }
        }

        val deviceEndpoint: List<SceneNewPo.DeviceEndpointItem> = sceneNewPo.deviceEndpoint
        deviceEndpoint.forEach {
            val i = if (it.payload.toString().contains("\"1\":1")) {
                1
            } else if (it.payload.toString().contains("\"1\":0")) {
                0
            } else {
                0
            }
            val dev: Device? = DeviceManage.findDeviceById(it.deviceId)
            if (dev != null) {
                addDeviceToView(dev, i)
            }
        }

        // Automation rows are added after all group and device rows, so the order in uiCon is
        // groups, then devices, then automations.
        if (sceneNewPo.aotuEndpoint.size > 0){
            sceneNewPo.aotuEndpoint.forEach {
                addDeviceToView2(it)
            }
        }
    }

    /**
     * Inflates one row without attaching it and adds it to uiCon explicitly. checkOpen picks the
     * status text: 1 gives app_text530, and any other value gives app_text531. The switch image
     * depends on the device's checkOnline flag, not on checkOpen.
     */
    fun addDeviceToView(device: Device, checkOpen: Int) {

        val view =
            LayoutInflater.from(context).inflate(R.layout.item_scene_execute_list, uiCon, false)
        val icon: ImageView = view.findViewById(R.id.item_scene_device_image)
        val deviceName: TextView = view.findViewById(R.id.item_secne_setting_device_name)
        val status: TextView = view.findViewById(R.id.item_secne_status)
        val switch: ImageView = view.findViewById(R.id.item_scene_switch)
        val group: ImageView = view.findViewById(R.id.group_iv)

        GlideApp.with(view)
            .load(device.getDeviceModelIcon())
            .into(icon)
        deviceName.text = device.deviceName

        status.text = if (checkOpen == 1) getResString(R.string.app_text530) else getResString(R.string.app_text531)

        GlideApp.with(view)
            .load(if (device.checkOnline == 1) R.mipmap.app_check_flag25_blue_selected else R.mipmap.scene_delete)
            .into(switch)
        uiCon.addView(view)
        // The group badge is shown only for GroupDevice instances and hidden for all other
        // devices.
        if (device is GroupDevice) {
            group.visibility = View.VISIBLE
        } else {
            group.visibility = View.GONE
        }


    }

    /**
     * Automation rows always use the same icon and the selected flag image. Their name is the
     * app_text2120 string, a colon, then the automation scene's name.
     */
    fun addDeviceToView2(device: SceneNewPo.AotuEndpointItem) {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.item_scene_execute_list_aotu, uiCon, false)
        val icon: ImageView = view.findViewById(R.id.item_scene_device_image)
        val deviceName: TextView = view.findViewById(R.id.item_secne_setting_device_name)
        val switch: ImageView = view.findViewById(R.id.item_scene_switch)

        GlideApp.with(view)
            .load(R.mipmap.app_auto_scene)
            .into(icon)
        deviceName.text = getResString(R.string.app_text2120) + ":" + device.getaotuScenename()
        GlideApp.with(view)
            .load(R.mipmap.app_check_flag25_blue_selected)
            .into(switch)

        uiCon.addView(view)

    }

    @OnClick(R.id.temple_right_btn)
    fun onClickBtn() {
        this.dismiss()
    }


}
