/*
 * Top-level functions that take the repository as their first argument and pass the remaining
 * arguments, unchanged and in order, to the Repository function of the same name, returning its
 * result. Nothing here adds checks or defaults. Together they read, write and remove group
 * properties, Wi-Fi records by SSID, local devices, MAC addresses, third-party BLE devices and the
 * controlled device id. They also read the quick cache and locally held config, DNS, device models
 * and videos.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.ConfigPo
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.http.pojo.DomainDnsPo
import com.sydanor.app.lib.http.pojo.VideoChannel
import com.sydanor.app.lib.http.pojo.VideoModel
import com.sydanor.app.lib.repository.cache.BleThirdDeviceCache
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.page.main.TwoRefreshFragment.QuickModel

/**
 * The Repository extensions in the form `f(repository, …)` many callers use; each one forwards to
 * the extension.
 */
fun getGroupDeviceProperty(repository: Repository, groupId: String): JSONObject = repository.getGroupDeviceProperty(groupId)

/**
 * Writes a whole JSONObject for groupId. getGroupDeviceProperty above reads it back.
 */
fun setGroupDeviceProperty(repository: Repository, groupId: String, map: JSONObject) = repository.setGroupDeviceProperty(groupId, map)

/**
 * Returns the repository's MutableList as it comes, without copying it here.
 */
fun getQuickCache(repository: Repository): MutableList<QuickModel> = repository.getQuickCache()

/**
 * The result is nullable, so callers must handle null for an ssid.
 */
fun getWifiInfo(repository: Repository, ssid: String): WifiInfo? = repository.getWifiInfo(ssid)

/**
 * setWifiInfo and rmWifiInfo are keyed by the same ssid string as getWifiInfo.
 */
fun setWifiInfo(repository: Repository, ssid: String, wifiInfo: WifiInfo) = repository.setWifiInfo(ssid, wifiInfo)

fun rmWifiInfo(repository: Repository, ssid: String) = repository.rmWifiInfo(ssid)

/**
 * Looked up by deviceId. The nullable result has to be checked.
 */
fun getLocalDevice(repository: Repository, deviceId: String): LocalDevicePo? = repository.getLocalDevice(deviceId)

fun addLocalDevice(repository: Repository, localDevice: LocalDevicePo) = repository.addLocalDevice(localDevice)

fun rmLocalDevice(repository: Repository, deviceId: String) = repository.rmLocalDevice(deviceId)

/**
 * deviceId and macAddress are passed in this order. Swapping the two String arguments would still
 * compile.
 */
fun addDeviceMacAddress(repository: Repository, deviceId: String, macAddress: String) =
    repository.addDeviceMacAddress(deviceId, macAddress)

fun rmSyncBleDeviceOffline(repository: Repository, deviceId: String) = repository.rmSyncBleDeviceOffline(deviceId)

/**
 * Only this third-device read accepts a null deviceId. The set takes the whole cache object, and
 * the remove takes a non-null id.
 */
fun getBleThirdDevice(repository: Repository, deviceId: String?): BleThirdDeviceCache? = repository.getBleThirdDevice(deviceId)

fun setBleThirdDevice(repository: Repository, device: BleThirdDeviceCache) = repository.setBleThirdDevice(device)

fun rmBleThirdDevice(repository: Repository, deviceId: String) = repository.rmBleThirdDevice(deviceId)

/**
 * Keyed by a MAC instead of a deviceId, unlike the other third-device calls, and returns a
 * Boolean.
 */
fun getBleThirdDeviceOwnerForUserid(repository: Repository, MAC: String): Boolean =
    repository.getBleThirdDeviceOwnerForUserid(MAC)

/**
 * Open, get and close work on one controlled device id. The get takes no argument and may return
 * null.
 */
fun openControlDeviceModel(repository: Repository, deviceId: String) = repository.openControlDeviceModel(deviceId)

fun getControlDeviceId(repository: Repository): String? = repository.getControlDeviceId()

fun closeControlDeviceModel(repository: Repository) = repository.closeControlDeviceModel()

/**
 * All five InLocal reads return nullable types, so callers must handle null from each.
 */
fun getConfigInLocal(repository: Repository): ConfigPo? = repository.getConfigInLocal()

fun getSuggessDnsInLocal(repository: Repository): DomainDnsPo? = repository.getSuggessDnsInLocal()

fun getAllDeviceModelsV2InLocal(repository: Repository): List<DeviceModelV2Po>? = repository.getAllDeviceModelsV2InLocal()

/**
 * Channel list and video list are read separately, and neither takes a channel or page argument.
 */
fun getVideoChannelListInLocal(repository: Repository): List<VideoChannel>? = repository.getVideoChannelListInLocal()

fun getVideoListInLocal(repository: Repository): List<VideoModel>? = repository.getVideoListInLocal()
