package com.sydanor.app.ui.page.main.index

import app.sydanor.app.R
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.addSyncBleDeviceOffline
import com.sydanor.app.lib.repository.rmDeviceFromGroupListInLocal
import com.sydanor.app.lib.utils.DeviceType
import com.sydanor.app.lib.utils.deviceType
import com.sydanor.app.lib.utils.isShareDevice
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.toBleDeviceOfflinePo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.group.GroupSelectDeviceFragment
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class DeviceListFragment : BaseFragment() {
    /**
     * Most recently bound first
     */
    class BindTimeDescending : Comparator<Device> {
        override fun compare(first: Device, second: Device): Int {
            // Swapping the arguments reverses the order, so timestamps 200 and 100 sort as 200
            // first.
            return second.bindTimestamp.compareTo(first.bindTimestamp)
        }

    }

    /**
     * Online devices first
     */
    class OnlineDescending : Comparator<Device> {
        override fun compare(first: Device, second: Device): Int {
            // A checkOnline of 1 sorts ahead of 0.
            return second.checkOnline.compareTo(first.checkOnline)
        }

    }


    /**
     * Most recently bound first
     */
    class BindTimeDescendingAlt : Comparator<Device> {
        override fun compare(first: Device, second: Device): Int {
            return second.bindTimestamp.compareTo(first.bindTimestamp)
        }
    }

    /**
     * Online devices first
     */
    class OnlineDescendingAlt : Comparator<Device> {
        override fun compare(first: Device, second: Device): Int {
            return second.checkOnline.compareTo(first.checkOnline)
        }
    }

    private suspend fun unbindDevice(device: Device) {
        // The non-null assertions throw before any network request when the id or key is null.
        var deviceId = device.deviceId!!
        var deviceKey = device.deviceKey!!
        // This call suspends until the server answers. If it throws, the toast and all local
        // cleanup below are skipped.
        val unbindResponse = mainVM.repository.toUnbindDevice(deviceId, deviceKey).await()
        ToastUtils.show(getString(R.string.device_list_fragment_text1))
        // Shared devices are only dropped from DeviceManage. They are never unbound or queued.
        if (device.isShareDevice()) {
            DeviceManage.rmDevice(device)
        } else {
            // Only devices reporting checkOnline 0 can reach the offline sync queue. Online
            // devices skip straight to unbind.
            if (device.checkOnline == 0) {

                // Offline BLE devices are queued so the unbind can be synced later
                if (device is SingleBleDevice && device.deviceNetType==DeviceNetType.BLE) {
                    Repository.globalRepository.addSyncBleDeviceOffline(
                        device.toBleDeviceOfflinePo()
                    )
                }
            }

            device.unbind()
        }

    }

    private suspend fun deleteGroupDevice(group: Device) {
        var deviceId = group.deviceId!!
        val deleteGroupResponse = mainVM.repository.toDeleteGroup(deviceId).await()

        ToastUtils.show(getString(R.string.device_list_fragment_text1))
        group.unbind()


        // Server deletion and local unbind come first, then the group's id is removed from local
        // group lists.
        repository.rmDeviceFromGroupListInLocal(arrayOf(deviceId))
    }
    inner class IndexBaseViewHolder {
        inner class DeleteAction(private val device: Device) : ()->Unit{
            override fun invoke(){
                // Only COMMON, BLE_THIRD and ZIGBEE are deleted as devices. Every other type,
                // including any new one, goes down the group path.
                when(device.deviceType) {
                    in setOf(DeviceType.COMMON, DeviceType.BLE_THIRD, DeviceType.ZIGBEE)-> {
                        deleteDevice(device)
                    }
                    else -> {
                        deleteGroup(device)
                    }
                }
            }
        }


        private suspend fun refreshSwitchImage(device: Device) {
            delay(200L)
            // The view is touched on the main thread, as Android requires.
            withContext(Dispatchers.Main){
                uiDeviceSwitch.setImageResource(
                    when (device.checkOpen) {
                        1 -> R.mipmap.app_index_power_on
                        else -> R.mipmap.app_index_power_offline
                    }
                )
            }
        }

        class ShowLoadingForDevice(private val fragment: DeviceListFragment) : ()->Unit{
            override fun invoke() {
                fragment.showLoadingDialog()
            }
        }

        class HideLoadingForDevice(private val fragment: DeviceListFragment) : ()->Unit{
            override fun invoke() {
                fragment.hideLoadingDialog()
            }
        }

        class ShowLoadingForGroup(private val fragment: DeviceListFragment) : ()->Unit{
            override fun invoke() {
                fragment.showLoadingDialog()
            }
        }

        class HideLoadingForGroup(private val fragment: DeviceListFragment) : ()->Unit{
            override fun invoke() {
                fragment.hideLoadingDialog()
            }
        }

        class DeviceDeleteErrorHandler(private val fragment: DeviceListFragment) : (Throwable)->Unit{
            override fun invoke(it: Throwable){
                ToastUtils.show(fragment.getString(R.string.device_list_fragment_text2))
            }
        }

        class GroupDeleteErrorHandler(private val fragment: DeviceListFragment) : (Throwable)->Unit{
            override fun invoke(it: Throwable){
                ToastUtils.show(fragment.getString(R.string.device_list_fragment_text2))
            }
        }

        class OpenMpaasAction(private val device: Device, private val fragment: DeviceListFragment) : ()->Unit{
            override fun invoke(){
                // A null produceId makes this action do nothing.
                device.produceId?.let {
                    val deviceId=it
                    fragment.skipToFragment( GroupSelectDeviceFragment(deviceId, device))
                }
            }
        }



    }
}
