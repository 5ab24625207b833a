/*
 * Binds a shared device using its id and key, shows a toast, refreshes the user's device list,
 * then opens that device's panel. The work runs in a coroutine tied to the fragment's lifecycle.
 */
package com.sydanor.app.ui.page.device

import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.net.device.DeviceManage
import com.hjq.toast.ToastUtils

class ProductToSearchFragmentOnLazyLoad1111114(private val fragment: ProductToSearchFragment,private val deviceId:String,private val deviceKey:String):()->Unit {
    override fun invoke(){
        // The loading dialog is shown in onStart and hidden in onFinally. If await throws, the
        // block stops before the toast and the list refresh.
        fragment.rxLifeScope.launch(
            block = {
                fragment.repository.toBindShareDevice(deviceId, deviceKey).await()
                ToastUtils.show(fragment.getString(R.string.add_device_fragment_text8))
                fragment.mainVM.updateUserDeviceList {
                    // The lookup runs in the callback passed to updateUserDeviceList; if the id is
                    // not found, the null-safe calls skip open.
                    val device =DeviceManage.findDeviceById(deviceId)
                    device?.mpaas?.open()
                }
            },
            onStart = {
                fragment.showLoadingDialog()
            },
            onFinally  = {
                fragment.hideLoadingDialog()
            }
        )
    }

}
