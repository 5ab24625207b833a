package com.sydanor.app.ui.page.device

import com.sydanor.app.lib.utils.mpaas
import com.sydanor.net.device.DeviceManage

class ProductToSearchFragmentOnLazyLoad1111116(private val fragment: ProductToSearchFragment):()-> Unit {
    override fun invoke() {
        // After refreshing the device list, open the panel of this fixed device
        fragment.mainVM.updateUserDeviceList {
            val device =DeviceManage.findDeviceById("1697600443631")
            // When the refreshed list lacks this id, findDeviceById gives null and no panel opens.
            device?.mpaas?.open()
        }
    }
}
