package com.sydanor.app.ui.page.device

import com.sydanor.app.lib.utils.mpaas
import com.sydanor.net.device.DeviceManage

class ProductToSearchFragmentOnLazyLoad1111111(private val fragment: ProductToSearchFragment) {
    operator fun invoke(){
        // After refreshing the device list, open the panel of this fixed device
        fragment.mainVM.updateUserDeviceList {
            val device =DeviceManage.findDeviceById("1697600443631")
            // If the refreshed list has no device with this id, nothing opens.
            device?.mpaas?.open()
        }
    }
}
