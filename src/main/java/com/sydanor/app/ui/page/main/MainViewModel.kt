/*
 * Holds the main screen's state in LiveData and keeps the in-memory device registry, DeviceManage,
 * in step with the server and the local cache. onInitData sets the starting flags and restores
 * cached rooms and devices. It then registers BLE scan listeners and starts server refreshes for
 * devices and user info. The device refreshes all feed one merge routine: it creates or updates
 * devices from the bound, shared, group and shared-group lists, adds local and third-party BLE
 * devices, and deletes registry entries the server no longer returns. Each setter writes its
 * LiveData, and the bindable ones also call notifyPropertyChanged with a fixed id.
 */
package com.sydanor.app.ui.page.main

import androidx.databinding.Bindable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.http.pojo.UserDevicesPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.repository.getAllBleThirdDevice
import com.sydanor.app.lib.repository.getListShowMode
import com.sydanor.app.lib.repository.getLocalDevices
import com.sydanor.app.lib.repository.getRoomListInLocal
import com.sydanor.app.lib.repository.getUserDeviceGroupListInLocal
import com.sydanor.app.lib.repository.setListShowMode
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.addGroupDevice
import com.sydanor.app.lib.utils.fromBind
import com.sydanor.app.lib.utils.fromShare
import com.sydanor.app.lib.utils.addShareDevice
import com.sydanor.app.lib.utils.addShareGroupDevice
import com.sydanor.app.lib.utils.connectWifiBle
import com.sydanor.app.lib.utils.newGroupDevice
import com.sydanor.app.lib.utils.setShareDevice
import com.sydanor.app.lib.utils.setZigBeeOfflineSubDevice
import com.sydanor.app.ui.base.BaseViewModel
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.convert.BeanConvert
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.utils.sendSubscribeServer
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.device.impl.third.BleThirdDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.scwang.smart.refresh.layout.constant.RefreshState
import java.util.Calendar
import java.util.TimeZone
import rxhttp.async
import rxhttp.retry

class MainViewModel : BaseViewModel() {

    /**
     * Time in epoch milliseconds of the last updateSingleDevice call that was not throttled; 0
     * means no call has been accepted yet.
     */
    var lastOperationTime = 0L

    @Bindable
    var currentBottomTabLv = MutableLiveData<Int>()

    @Bindable
    var blueIsOpen = MutableLiveData<Boolean>()

    @Bindable
    var gpsIsOpen = MutableLiveData<Boolean>()

    @Bindable
    var timeIsOk = MutableLiveData<Boolean>()

    @Bindable
    var networkIsToInternet = MutableLiveData<Boolean>().apply { value = true }

    @Bindable
    var indexIsRefresh = MutableLiveData<Boolean>()

    @Bindable
    var indexTimeZone = MutableLiveData<String>()

    @Bindable
    var indexListRooms = MutableLiveData<List<RoomPo>>()

    @Bindable
    var indexCurrentPage = MutableLiveData<Int>()

    var screenListData = MutableLiveData<List<SceneNewPo>>()

    var userInfos = MutableLiveData<UserInfoPo>()

    /**
     * Holds a timestamp rather than a flag, so every call to setUpdateDeviceList produces a new
     * value and observers fire even when nothing else changed.
     */
    val updateDeviceList = MutableLiveData<Long>()

    /**
     * Carries the id of the device that updateSingleDevice just refreshed, so observers can redraw
     * that one item.
     */
    val updateSingleDevice = MutableLiveData<String>()

    val isSunDay = MutableLiveData<Boolean>()

    val repository = Repository(rxLifeScope)

    val mainNavStatus = MutableLiveData<Boolean>()

    val twoLevelIsShowing = MutableLiveData<Boolean>()

    val openTwoRefresh = MutableLiveData<Boolean>()

    val twoLevelRefreshAlpha = MutableLiveData<Float>()

    val twoLevelRefreshState = MutableLiveData<RefreshState>()

    val indexSelectTab = MutableLiveData<Int>()

    val discoveryListRefresh = MutableLiveData<Boolean>()

    val endVideoListRefresh = MutableLiveData<Long>()

    val discoveryRefreshEnable = MutableLiveData<Boolean>()

    val discoveryPageIndex = MutableLiveData<Int>()

    val autoData = MutableLiveData<MutableList<MissionsPo>>()

    @Bindable
    var deviceListShowMode = MutableLiveData<Int>()

    val videoModelChanged = MutableLiveData<Pair<Int,Int>>()

    /**
     * 扫描到的未绑定蓝牙设备列表
     */
    var scanDeviceList = MutableLiveData<List<BleScanPkgParser>>()

    /**
     * The cached rooms and devices are applied first so the screen fills at once; the network
     * refreshes launched after them then overwrite the cache.
     */
    override fun onInitData() {
        scanDeviceList.value = ArrayList()
        setMainNavStatus(true)
        setCurrentBottomTab(0)
        setTimeIsOk(true)
        setBlueIsOpen(true)
        setGpsIsOpen(GPSUtils.isLocationProviderEnabled())
        setNetWorkIsToInternet(true)
        setIndexIsRefresh(false)
        setTwoLevelRefreshStatus(false)
        val defaultTimeZone = TimeZone.getDefault()
        setIndexTimeZone(defaultTimeZone.id)
        // The show mode is read back from the repository, and setDeviceListShowMode then stores
        // that same value again.
        setDeviceListShowMode(repository.getListShowMode())
        refreshSunStatus()
        indexSelectTab.value = 0
        discoveryPageIndex.value = 0

        // Posted six seconds later on the background handler, and then moved to the main thread.
        BgHandler.handler.postDelayed({
            mainThread(NetWorkObserverSetup(this))
        }, 6000)

        NetApi.addBleScanStatusListener { _ ->
            mainThread { }
        }

        // Each scan result is dropped unless DeviceModelManage accepts its product id; only
        // unbound results go on to be collected.
        NetApi.addDiscovertyBleDeviceListener { parser ->
            // 如果型号不可用，则忽略
            if (!DeviceModelManage.produceIsCanUse(parser.productId)) {
                return@addDiscovertyBleDeviceListener
            }

            //没有绑定的设备，同一个 MAC 只收集一次
            if (!parser.isBind) {
                // The duplicate check reads the list's current value on the callback's thread,
                // while the add itself is posted to the main thread.
                val alreadyCollected =
                    scanDeviceList.value?.firstOrNull { device -> device.deviceMacByAndroid == parser.deviceMacByAndroid }
                if (alreadyCollected == null) {
                    mainThread(AddScanDevice(parser, this))
                }
            }
        }


        rxLifeScope.launch {
            // The device model table is fetched once; later calls reuse what DeviceModelManage
            // already holds.
            if (!DeviceModelManage.isInit()) {

                DeviceModelManage.init(repository.getAllDeviceModelV2().await())
            }
            repository.getRoomListInLocal()?.let {
                setIndexListRooms(it)
            }
            repository.getUserDeviceGroupListInLocal()?.let {
                updateUserDeviceList(
                    it.bindDevices,
                    it.shareDevices,
                    it.groupDevices,
                    it.shareGroupDevices
                )
            }
            // The no-argument call fetches from the server, merges the result, bumps
            // updateDeviceList and refreshes the room list.
            updateUserDeviceList()
            updateUserInfo()
        }

        DeviceManage.forEachDevice {
            RefreshDeviceByApp(it)
        }

        // Two seconds after start, each device that fromBind reports as bound is subscribed with
        // retry on.
        BgHandler.handler.postDelayed({
            DeviceManage.forEachDevice {
                if (it.fromBind) {
                    it.subscribeServerLevel(true, false)
                }
            }
        }, 2000)
    }

    fun updateSingleDevice(
        deviceId: String,
        deviceNetType: DeviceNetType,
        onSuccess: () -> Unit = {}) {
        // Calls closer than 1000 ms to the last accepted one are dropped with no callback.
        // Example: a call at t=5000 is accepted and stores 5000; a call at 5600 returns (600 <
        // 1000); a call at 6100 goes through.
        val toDate = System.currentTimeMillis()
        if (toDate - lastOperationTime < 1000) {
            return
        }
        rxLifeScope.launch {
            val diviceInfo = repository.getDviceInfo(deviceId).await()
            // An unknown id gets a new device built from the network field of the server record;
            // newDevice can return null, and then nothing is registered.
            val device = DeviceManage.findDeviceById(deviceId) ?: DeviceManage.newDevice(
                model = diviceInfo.network
            )
            BeanConvert().assign(device, diviceInfo)
            device?.let { DeviceManage.addDevice(it) }
            updateSingleDevice.value = deviceId
            onSuccess()
        }
        // The timestamp is stored when the coroutine is launched, not when it finishes, so the
        // one-second window counts from launch time.
        lastOperationTime = toDate
    }

    fun updateUserInfo(
            onSuccess: (UserInfoPo) -> Unit = {},
            onFinally: () -> Unit = {},
            retryCount: Int = 0 // 请求失败时的重试次数
    ) {

        // 使用rxLifeScope管理协程，并传入onFinally回调
        rxLifeScope.launch(block = {
            repository.getUserInfo().retry(retryCount).async(this).await().also {
                onSuccess(it)
                userInfos.value = it
            }
        }, onFinally = onFinally)
    }

    /**
     * The device list is merged and published before the optional room refresh starts; onFinally
     * is handed to the coroutine launcher, not called directly.
     */
    fun updateUserDeviceList(
        isRefreshRoomList: Boolean = true,
        onFinally: () -> Unit = {

        }
    ) {
        rxLifeScope.launch(block = {
            repository.getUserGroupDeviceList().await().apply {
                updateUserDeviceList(
                    bindDevices,
                    shareDevices,
                    groupDevices,
                    shareGroupDevices
                )
                setUpdateDeviceList()
            }
            if (isRefreshRoomList) {
                updateRoomList {}
            }
        }, onFinally = onFinally)
    }

    /**
     * The same merge as above, but it suspends in the caller's coroutine. A failure reaches the
     * caller instead of the launcher, and the room list is not refreshed.
     */
    suspend fun updateUserDeviceListAwait() {
        repository.getUserGroupDeviceList().await().apply {
            updateUserDeviceList(
                bindDevices,
                shareDevices,
                groupDevices,
                shareGroupDevices
            )
            setUpdateDeviceList()
        }
    }

    /**
     * Merges server lists into DeviceManage. Each record reuses the registered device with the
     * same id or creates one, clears the ZigBee offline sub-device flag, copies fields with
     * BeanConvert, then registers the device under its kind. Local and third-party devices follow,
     * and a final pass deletes stale entries.
     */
    internal fun updateUserDeviceList(
        bindDevices: List<UserDevicesPo.DevicePo>,
        shareDevices: List<UserDevicesPo.DevicePo>,
        groupDevice: List<UserDevicesPo.DeviceGroupPo>,
        shareGroupDevice: List<UserDevicesPo.DeviceGroupPo>
    ) {
        bindDevices.forEach {
            val device = DeviceManage.findDeviceById(it.deviceId)
                ?: DeviceManage.newDevice(model = it.network)
            device?.setZigBeeOfflineSubDevice(false)
            BeanConvert().assign(device, it) { _, _, _ -> }
            device?.also { d ->
                d.setShareDevice(false)
                DeviceManage.addDevice(d)
                // A Wi-Fi/BLE device with no remote TCP data gets a BLE connect by MAC after two
                // seconds; the flag is checked again when the delay ends, so a device that got
                // data in the meantime is skipped.
                if (d is WifiBleDevice) {
                    if (!d.isRecvRemoteTcpData) {
                        BgHandler.handler.postDelayed({
                            if (d is WifiBleDevice) {
                                if (!d.isRecvRemoteTcpData) {
                                    BleHelper.connectWifiBle(d.macAddress)
                                }
                            }
                        }, 2000)
                    }
                }
            }
        }
        shareDevices.forEach {
            val device = DeviceManage.findDeviceById(it.deviceId)
                ?: DeviceManage.newDevice(model = it.network)
            device?.setZigBeeOfflineSubDevice(false)
            BeanConvert().assign(device, it) { _, _, _ -> }
            device?.also { d ->
                DeviceManage.addShareDevice(d)
                if (d is WifiBleDevice) {
                    if (!d.isRecvRemoteTcpData) {
                        BgHandler.handler.postDelayed({
                            if (d is WifiBleDevice) {
                                if (!d.isRecvRemoteTcpData) {
                                    BleHelper.connectWifiBle(d.macAddress)
                                }
                            }
                        }, 2000)
                    }
                }
            }
        }
        groupDevice.forEach {
            val device = DeviceManage.findDeviceById(it.deviceId)
                ?: DeviceManage.newGroupDevice(it.network, DeviceNetType.switch(it.network))
            device?.setZigBeeOfflineSubDevice(false)
            // Unlike the other three loops, this one copies fields only when the device is not
            // null.
            device?.also { bleDevice ->
                BeanConvert().assign(bleDevice, it) { _, _, _ -> }
                DeviceManage.addGroupDevice(bleDevice)
            }
        }
        shareGroupDevice.forEach {
            val device = DeviceManage.findDeviceById(it.deviceId)
                ?: DeviceManage.newGroupDevice(it.network, DeviceNetType.switch(it.network))
            device?.setZigBeeOfflineSubDevice(false)
            BeanConvert().assign(device, it) { _, _, _ -> }
            device?.also { d ->
                DeviceManage.addShareGroupDevice(d)
            }
        }

        tryCatch {
            // Third-party BLE devices are added only when their stored userId matches the
            // signed-in AppParams.userId, so entries saved under another account stay out.
            repository.getAllBleThirdDevice()?.forEach {
                if (it.userId == AppParams.userId) {
                    val d = BleThirdDevice()
                    BeanConvert().assign(d, it) { _, _, _ -> }
                    DeviceManage.addDevice(d)
                }
            }
        }

        val devices = repository.getLocalDevices()

        // Local cache rows with status 1 are added as BLE devices, and rows with status 0 are
        // removed by id.
        devices.filter { it.status == 1 }.forEach {
            val e = it.toBleDevice()
            DeviceManage.addLocalDevice(e)
        }

        //本地缓存中状态为0的设备，从设备列表中移除
        devices.filter { it.status == 0 }.forEach {
            DeviceManage.rmDevice(it.deviceId)
        }

        // Pruning pass: a bound device is deleted if its id is in none of the shared list, the
        // bound list or the local cache; a shared device is deleted if its id is missing from the
        // shared list alone. Group devices are never pruned here.
        DeviceManage.forEachDevice {
            if (it.fromBind) {
                if (!shareDevices.any { d -> d.deviceId == it.deviceId } &&
                    !bindDevices.any { d -> d.deviceId == it.deviceId } &&
                    !devices.any { d -> d.deviceId == it.deviceId }
                ) {
                    it.onDelete()
                }
            }
            if (it.fromShare) {
                if (!shareDevices.any { d -> d.deviceId == it.deviceId }) {
                    it.onDelete()
                }
            }
        }
    }

    /**
     * Publishes the fetched rooms first, then runs AssignRoomToDevice with that list on every
     * registered device.
     */
    fun updateRoomList(onFinally: () -> Unit) {
        rxLifeScope.launch(block = {
            val roomList = repository.getRoomList().await()
            setIndexListRooms(roomList)
            DeviceManage.forEachDevice {
                AssignRoomToDevice(roomList)(it)
            }
        }, onFinally = onFinally)
    }

    fun updateSceneList(retryCount: Int = 0, onFinally: () -> Unit = {}) {
        rxLifeScope.launch(block = {
            val sceneList = repository.getSceneList().retry(retryCount).await()
            setSceneList(sceneList)
        }, onFinally = {
            onFinally()
        })
    }

    /**
     * Same as the overload above, but onSuccess receives the list after screenListData has been
     * set.
     */
    fun updateSceneList(
        retryCount: Int = 0,
        onSuccess: (List<SceneNewPo>) -> Unit,
        onFinally: () -> Unit = {},
    ) {
        rxLifeScope.launch(block = {
            val sceneList = repository.getSceneList().retry(retryCount).await()
            setSceneList(sceneList)
            onSuccess(sceneList)
        }, onFinally = {
            onFinally()
        })
    }

    /**
     * Fetches automations with the argument 1, and stores a mutable copy so it can be changed
     * later without another fetch.
     */
    fun updateAutoList(retryCount: Int = 0, onFinally: () -> Unit = {}) {
        rxLifeScope.launch(block = {
            val data = repository.getAutoList(1).retry(retryCount).await().toMutableList()
            autoData.value = data
        }, onFinally = {
            onFinally()
        })
    }

    /**
     * Subscribes every device yielded by forEachNetDevice with retry on; the second argument is
     * ignored by subscribeServerLevel.
     */
    fun subscribeAllDeviceServer() {
        DeviceManage.forEachNetDevice {
            it.subscribeServerLevel(true, true)
        }
    }

    /**
     * Each bindable setter passes its own fixed id to notifyPropertyChanged; an id must stay
     * matched to its property, or the wrong binding will update.
     */
    fun setCurrentBottomTab(currentBoTab: Int) {
        currentBottomTabLv.value = currentBoTab
        notifyPropertyChanged(4)
    }

    fun setSceneList(scenePos: List<SceneNewPo>) {
        screenListData.value = scenePos
    }

    fun setBlueIsOpen(isOpen: Boolean) {
        blueIsOpen.value = isOpen
        notifyPropertyChanged(2)
    }

    fun setGpsIsOpen(isOpen: Boolean) {
        gpsIsOpen.value = isOpen
        notifyPropertyChanged(8)
    }

    fun setTimeIsOk(isOK: Boolean) {
        timeIsOk.value = isOK
        notifyPropertyChanged(15)
    }

    fun setNetWorkIsToInternet(isOK: Boolean) {
        networkIsToInternet.value = isOK
        notifyPropertyChanged(14)
    }

    fun setIndexIsRefresh(isRefresh: Boolean) {
        indexIsRefresh.value = isRefresh
        notifyPropertyChanged(11)
    }

    fun setIndexTimeZone(zone: String) {
        indexTimeZone.value = zone
        notifyPropertyChanged(13)
    }

    fun setIndexListRooms(list: List<RoomPo>) {
        indexListRooms.value = list
    }

    fun setIndexCurrentPage(page: Int) {
        indexCurrentPage.value = page
    }

    /**
     * The mode is persisted, so the next onInitData restores it.
     */
    fun setDeviceListShowMode(mode: Int) {
        deviceListShowMode.value = mode
        repository.setListShowMode(mode)
        notifyPropertyChanged(6)
    }

    fun setUpdateDeviceList() {
        updateDeviceList.value = System.currentTimeMillis()
    }

    /**
     * Uses the device's local clock. Hours 6 through 19 inclusive count as daytime: 19:59 gives
     * true, 20:00 gives false and 5:59 gives false.
     */
    fun refreshSunStatus() {
        val cur = Calendar.getInstance()
        val hour = cur.get(Calendar.HOUR_OF_DAY)
        isSunDay.value = hour in 6..19
    }

    fun setMainNavStatus(status: Boolean) {
        mainNavStatus.value = status
    }

    /**
     * Writes only when the value changes, so observers are not fired again for the same state. On
     * first use the value is null, so even false is written.
     */
    fun setTwoLevelRefreshStatus(status: Boolean) {
        if (twoLevelIsShowing.value != status) {
            twoLevelIsShowing.value = status
        }
    }

    fun openTwoRefresh() {
        openTwoRefresh.value = true
    }

    fun closeTwoRefresh() {
        openTwoRefresh.value = false
    }
}

// Net actions that MainViewModel calls while merging the server lists.
private fun Device.onDelete() {
    // The device leaves the registry before unbind is called on it.
    DeviceManage.rmDevice(this)
    unbind()
}
/**
 * Only isRetry reaches sendSubscribeServer; force is accepted and dropped, so callers that differ
 * only in force behave the same.
 */
private fun Device.subscribeServerLevel(isRetry: Boolean, @Suppress("UNUSED_PARAMETER") force: Boolean) = sendSubscribeServer(isRetry)
