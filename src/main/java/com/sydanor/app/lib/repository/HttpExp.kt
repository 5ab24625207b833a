/*
 * Persists the login, server config, DNS suggestion and several cached lists as JSON strings in
 * the httpMMKV store, exposed as extension functions on Repository. The login is also kept in a
 * file-level variable. Each successful read or write of the login pushes its user id into NetApi
 * and MpaasApi, so both stay in step with the stored account. Readers return null when the store
 * is absent or holds nothing for the key. The config and DNS readers also drop an entry that fails
 * to parse.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.lib.http.pojo.ConfigPo
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.DeviceModelPo
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.http.pojo.DomainDnsPo
import com.sydanor.app.lib.http.pojo.LoginPo
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.http.pojo.UserDevicesPo
import com.sydanor.app.lib.http.pojo.VideoChannel
import com.sydanor.app.lib.http.pojo.VideoModel
import com.sydanor.common.utils.toJson
import com.sydanor.net.api.NetApi
import com.sydanor.tiny.mpaas.api.MpaasApi

/**
 * Process-wide copy of the login shared by the extensions below. Null means nothing has been
 * loaded yet or the login was cleared, so the next getLoginInfo call reads the stored JSON again.
 */
private var cachedLoginInfo: LoginPo? = null

val Repository.token: String
    get() {
        // Yields an empty string rather than null when no login is stored.
        return getLoginInfo()?.token ?: ""
    }

/** Same as getToken() and the token property, in the form some callers use. */
@JvmName("tokenOf")
fun getToken(repository: Repository): String = repository.token

@JvmName("tokenFrom")
fun Repository.getToken(): String = token

/** The stored login, read and written through getLoginInfo/setLoginInfo. */
var Repository.loginInfo: LoginPo?
    @JvmName("loginInfoOf") get() = getLoginInfo()
    @JvmName("loginInfoTo") set(value) = setLoginInfo(value)

fun Repository.getLoginInfo(): LoginPo? {
    // Only a call made while the cached copy is null reads and parses the "loginInfo" entry; later
    // calls reuse the cached copy.
    if (cachedLoginInfo == null) {
        cachedLoginInfo = Repository.httpMMKV?.getString("loginInfo", null)?.let { JSON.parseObject(it).toJavaObject(LoginPo::class.java) }
    }
    // The user id is pushed to both APIs on every successful read, not only on first load, so any
    // caller that reads the login also re-syncs them.
    return cachedLoginInfo?.also {
        NetApi.setUserId(it.uid.toString())
        MpaasApi.setUserId(it.uid.toString())
    }
}

fun Repository.setLoginInfo(loginPo: LoginPo?) {
    // The cached copy is replaced before the store write, so getLoginInfo sees the new value at
    // once. Passing null clears the cached copy and leaves the user ids as they were.
    cachedLoginInfo = loginPo
    cachedLoginInfo?.run {
        NetApi.setUserId(uid.toString())
        MpaasApi.setUserId(uid.toString())
    }
    Repository.httpMMKV?.putString("loginInfo", loginPo?.toJson())
}

fun Repository.setConfigInLocal(configPo: ConfigPo) {
    Repository.httpMMKV?.putString("configPo", configPo.toJson())
}

/**
 * Any exception while reading or parsing is caught. The "configPo" entry is then removed so the
 * same value is not parsed again, and null is returned.
 */
fun Repository.getConfigInLocal(): ConfigPo? = try {
    JSON.parseObject(Repository.httpMMKV?.getString("configPo", null)).toJavaObject(ConfigPo::class.java)
} catch (e: Exception) {
    e.printStackTrace()
    Repository.httpMMKV?.removeValueForKey("configPo")
    null
}

fun Repository.setSuggessDns(domainDnsPo: DomainDnsPo) {
    Repository.httpMMKV?.putString("dnsDomain", domainDnsPo.toJson())
}

/**
 * Same read, clean-up and null-on-failure pattern as getConfigInLocal, using the "dnsDomain" key.
 */
fun Repository.getSuggessDnsInLocal(): DomainDnsPo? = try {
    JSON.parseObject(Repository.httpMMKV?.getString("dnsDomain", null)).toJavaObject(DomainDnsPo::class.java)
} catch (e: Exception) {
    e.printStackTrace()
    Repository.httpMMKV?.removeValueForKey("dnsDomain")
    null
}
@Deprecated("")
fun Repository.getAllDeviceModelsInLocal(): List<DeviceModelPo>? =
        Repository.httpMMKV?.getString("model", null)?.let { JSONObject.parseArray(it).toJavaList(DeviceModelPo::class.java) }

fun Repository.getAllDeviceModelsV2InLocal(): List<DeviceModelV2Po>? =
    Repository.httpMMKV?.getString("model_v2", null)?.let { JSONObject.parseArray(it).toJavaList(DeviceModelV2Po::class.java) }

fun Repository.getRoomListInLocal(): List<RoomPo>? =
        Repository.httpMMKV?.getString("rooms", null)?.let { JSONObject.parseArray(it).toJavaList(RoomPo::class.java) }

@Deprecated("")
fun Repository.getUserDeviceListInLocal(): UserDevicesPo? =
        Repository.httpMMKV?.getString("device_list", null)?.run { JSONObject.parseObject(this).toJavaObject(UserDevicesPo::class.java) }


fun Repository.getUserDeviceGroupListInLocal(): UserDevicesPo? =
    Repository.httpMMKV?.getString("device_group_list", null)?.run { JSONObject.parseObject(this).toJavaObject(UserDevicesPo::class.java) }

fun Repository.setUserDeviceGroupListInLocal(userDevicesPo: UserDevicesPo) {
    Repository.httpMMKV?.putString("device_group_list", userDevicesPo.toJson())
}

/**
 * For each id, only the first matching entry in each of the four lists is removed. For example,
 * ids ["a"] with two bindDevices entries for "a" leaves one of them. When no group list is stored,
 * nothing is read, changed or written.
 */
fun Repository.rmDeviceFromGroupListInLocal(deviceIds: Array<String>) {
    val userDeviceGroupListInLocal = getUserDeviceGroupListInLocal()
    if (userDeviceGroupListInLocal != null) {
        deviceIds.forEach{devId->
            userDeviceGroupListInLocal!!.bindDevices.firstOrNull {
                it.deviceId == devId
            }?.run {
                userDeviceGroupListInLocal!!.bindDevices.remove(this)
            }
            userDeviceGroupListInLocal.groupDevices.firstOrNull {
                it.deviceId == devId
            }?.run {
                userDeviceGroupListInLocal!!.groupDevices.remove(this)
            }
            userDeviceGroupListInLocal.shareDevices.firstOrNull {
                it.deviceId == devId
            }?.run {
                userDeviceGroupListInLocal!!.shareDevices.remove(this)
            }
            userDeviceGroupListInLocal.shareGroupDevices.firstOrNull {
                it.deviceId == devId
            }?.run {
                userDeviceGroupListInLocal!!.shareGroupDevices.remove(this)
            }
        }
        // The edited object is written back once, after all ids have been processed.
        setUserDeviceGroupListInLocal(userDeviceGroupListInLocal)
    }
}

fun Repository.getPrivacyAgreementInLocal(): AgreementPo? =
        Repository.httpMMKV?.getString("agreement", null)?.run { JSONObject.parseObject(this).toJavaObject(AgreementPo::class.java) }



fun Repository.setCountryListInLocal(countryList: List<CountryPo>) {
    Repository.httpMMKV?.putString("country_list", countryList.toJson())
}

fun Repository.getCountryListInLocal(): List<CountryPo>? =
    Repository.httpMMKV?.getString("country_list", null)?.run { JSONObject.parseArray(this).toJavaList(CountryPo::class.java) }

fun Repository.setVideoChannelListInLocal(videoChannel: List<VideoChannel>) {
    Repository.httpMMKV?.putString("video_channel", videoChannel.toJson())
}

fun Repository.getVideoChannelListInLocal(): List<VideoChannel>? =
        Repository.httpMMKV?.getString("video_channel", null)?.run { JSONObject.parseArray(this).toJavaList(VideoChannel::class.java) }


fun Repository.setVideoListInLocal(videos:List<VideoModel>) {
    Repository.httpMMKV?.putString("video_list",videos.toJson())
}

fun Repository.getVideoListInLocal(): List<VideoModel>? =
        Repository.httpMMKV?.getString("video_list", null)?.run { JSONObject.parseArray(this).toJavaList(VideoModel::class.java) }
