/*
 * Offers three kinds of action to add to an automation: device control, group control and scene
 * control. Each click handler first checks that there is something to choose. If not, it shows a
 * toast and leaves the dialog open; otherwise it opens the matching picker fragment through
 * SkipUtils.skip and dismisses. The scene handler uses the scene list cached in
 * SydaNorApplication.mainVM and loads it from the repository only when the cache is null.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.view.View

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R

import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.page.main.index.auto.action.ActionDeviceFragment
import com.sydanor.app.ui.page.main.index.auto.action.ActionGroupFragment
import com.sydanor.app.ui.page.main.index.auto.action.ActionSceneFragment
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.dialog_auto_add_action)
class AutoAddActionDialog(context: Context) : BaseDialog(context) {

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
    }

    @OnClick(R.id.ui_con_1)
    fun onClickDeviceContrl(){
        //判断是否有设备
        val deviceList = DeviceManage.getAllDevice()

        // A device qualifies if it is a non-group device on WIFI, or any device on WIFI_BLE,
        // including groups. For example, a WIFI GroupDevice is left out, while a WIFI_BLE
        // GroupDevice is kept. The list is used only for the emptiness check and is not passed to
        // ActionDeviceFragment.
        val lcDeviceList = mutableListOf<Device>()
        deviceList.forEach {
            if (it !is GroupDevice && it.deviceNetType == DeviceNetType.WIFI){
                lcDeviceList.add(it)
            }else if (it.deviceNetType == DeviceNetType.WIFI_BLE){
                lcDeviceList.add(it)
            }

        }
        if (lcDeviceList.isEmpty()){
            ToastUtils.show(getResString(R.string.app_text2117))
            return
        }
        SkipUtils.skip(ActionDeviceFragment())
        dismiss()
    }

    @OnClick(R.id.ui_con_group)
    fun onClickGroupContrl(){
        val deviceList = DeviceManage.getAllDevice()

        // Only WifiGroupDevice instances count as groups here.
        val lcGrouplist = mutableListOf<Device>()
        deviceList.forEach {
            if (it is WifiGroupDevice){
                lcGrouplist.add(it)
            }
        }
        if (lcGrouplist.isEmpty()){
            ToastUtils.show(getResString(R.string.app_text2118))
            return
        }
        SkipUtils.skip(ActionGroupFragment())
        dismiss()
    }

    @OnClick(R.id.ui_con_2)
    fun onClickSceneContrl(){

        // A null value means the scenes have not been loaded yet. An empty list means they were
        // loaded and there are none, so it gets the toast and no fetch.
        val currSceneList = SydaNorApplication.mainVM.screenListData.value
        if (currSceneList != null){
            if (currSceneList.isEmpty()){
                ToastUtils.show(getResString(R.string.app_text2100))
                return
            }
            SkipUtils.skip(ActionSceneFragment(currSceneList))
            dismiss()
        }else {
            // The loading dialog is shown on start and hidden on finish. Errors show the exception
            // message as a toast.
            rxLifeScope.launch({
                val sceneList =
                    repository.getSceneNewList().await()

                // The fetched list is stored in mainVM, so later clicks take the cached branch
                // above.
                SydaNorApplication.mainVM.setSceneList(sceneList)

                // When the fetched list is empty, a toast is shown and the coroutine returns
                // early, so the dialog stays open.
                if (sceneList.isEmpty()) {
                    ToastUtils.show(getResString(R.string.app_text2100))
                    return@launch

                }
                SkipUtils.skip(ActionSceneFragment(sceneList))
                dismiss()
            }, {
                //error
                ToastUtils.show(it.message)
            }, {
                //start
                showLoadingDialog()
            }, {
                //finish
                hideLoadingDialog()
            })
        }

    }

}
