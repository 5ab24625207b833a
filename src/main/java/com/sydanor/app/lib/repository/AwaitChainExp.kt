/*
 * Each function only constructs one wrapper class around its receiver, passing on the repository
 * and any extra argument, and returns it as an IAwait of the same type. Most receivers are an
 * IAwait from a request. The three Cached/Local forms instead wrap a value already at hand (a city
 * list, a CountryPo or an AgreementPo), so callers get the same IAwait type either way.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.lib.http.pojo.CityPo
import com.sydanor.app.lib.http.pojo.ConfigPo
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.DeviceModelPo
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.http.pojo.DomainDnsPo
import com.sydanor.app.lib.http.pojo.LoginPo
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.http.pojo.UserDevicesPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.http.pojo.VideoChannel
import com.sydanor.app.lib.http.pojo.VideoModel
import rxhttp.IAwait

/**
 * The await steps Repository chains onto HttpModel's requests, each one wrapping its class in this
 * package.
 */
fun IAwait<UserDevicesPo>.userGroupDeviceListOnErrorReturn(repository: Repository): IAwait<UserDevicesPo> =
    UserDeviceGroupListOnErrorReturnAwait(this, repository)

/**
 * Unlike the OnErrorReturn form above, this one gets no Repository, so its wrapper has only the
 * upstream await.
 */
fun IAwait<UserDevicesPo>.userGroupDeviceListNewAwait(): IAwait<UserDevicesPo> = UserDeviceGroupListAwait(this)

/**
 * This is the device-list counterpart of the group pair, and again only the OnErrorReturn form
 * receives the repository.
 */
fun IAwait<UserDevicesPo>.userDeviceListOnErrorReturn(repository: Repository): IAwait<UserDevicesPo> =
    UserDeviceListOnErrorReturnAwait(this, repository)

fun IAwait<UserDevicesPo>.userDeviceListNewAwait(): IAwait<UserDevicesPo> = UserDeviceListAwait(this)

/**
 * The room pair follows the same split: the repository goes only to the OnErrorReturn wrapper.
 */
fun IAwait<List<RoomPo>>.roomListOnErrorReturn(repository: Repository): IAwait<List<RoomPo>> =
    RoomListOnErrorReturnAwait(this, repository)

fun IAwait<List<RoomPo>>.roomListNewAwait(): IAwait<List<RoomPo>> = RoomListAwait(this)

/**
 * Wraps in AllDeviceModelFallbackAwait, with the repository as the only extra argument.
 */
fun IAwait<List<DeviceModelPo>>.allDeviceModelOnErrorReturn(repository: Repository): IAwait<List<DeviceModelPo>> =
    AllDeviceModelFallbackAwait(this, repository)

fun IAwait<List<DeviceModelPo>>.allDeviceModelNewAwait(): IAwait<List<DeviceModelPo>> = AllDeviceModelAwait(this)

/**
 * This is the V2 model pair, split the same way as the lists above.
 */
fun IAwait<List<DeviceModelV2Po>>.allDeviceModelV2OnErrorReturn(repository: Repository): IAwait<List<DeviceModelV2Po>> =
    AllDeviceModelV2ErrorReturnAwait(this, repository)

fun IAwait<List<DeviceModelV2Po>>.allDeviceModelV2NewAwait(): IAwait<List<DeviceModelV2Po>> = AllDeviceModelV2NewAwait(this)

/**
 * A null deviceId becomes an empty string, so both unbind wrappers always receive a non-null id.
 */
fun IAwait<JSONObject>.toUnbindDeviceOnErrorReturn(repository: Repository, deviceId: String?): IAwait<JSONObject> =
    RepositoryToUnbindDeviceAwait(this, repository, deviceId.orEmpty())

fun IAwait<JSONObject>.toUnbindDeviceNewAwait(repository: Repository, deviceId: String?): IAwait<JSONObject> =
    ToUnbindDeviceAwait(this, repository, deviceId.orEmpty())

/**
 * The six login forms differ only in their wrapper class. Each keeps the LoginPo type and receives
 * the repository.
 */
fun IAwait<LoginPo>.toLoginTempNewAwait(repository: Repository): IAwait<LoginPo> = ToLoginTempAwait(this, repository)

fun IAwait<LoginPo>.toLoginByEmailNewAwait(repository: Repository): IAwait<LoginPo> = ToLoginByEmailAwait(this, repository)

fun IAwait<LoginPo>.toLoginByPhoneNewAwait(repository: Repository): IAwait<LoginPo> = ToLoginByPhoneAwait(this, repository)

fun IAwait<LoginPo>.wechatLoginNewAwait(repository: Repository): IAwait<LoginPo> = RepositoryWechatLoginAwait(this, repository)

fun IAwait<LoginPo>.faceBookLoginNewAwait(repository: Repository): IAwait<LoginPo> = FaceBookLoginAwait(this, repository)

fun IAwait<LoginPo>.googleLoginNewAwait(repository: Repository): IAwait<LoginPo> = GoogleLoginAwait(this, repository)

/**
 * The Cn and Us config forms take the same ConfigPo request and differ only in their wrapper
 * class.
 */
fun IAwait<ConfigPo>.configByCnNewAwait(repository: Repository): IAwait<ConfigPo> = ConfigByCnAwait(this, repository)

fun IAwait<ConfigPo>.configByUsNewAwait(repository: Repository): IAwait<ConfigPo> = ConfigByUsAwait(this, repository)

fun IAwait<UserInfoPo>.userInfoNewAwait(repository: Repository): IAwait<UserInfoPo> = GetUserInfoAwait(this, repository)

/**
 * Both DNS forms wrap a DomainDnsPo request with the repository, and only their wrapper classes
 * differ.
 */
fun IAwait<DomainDnsPo>.dnsDomainNewAwait(repository: Repository): IAwait<DomainDnsPo> = DnsDomainNewAwait(this, repository)

fun IAwait<DomainDnsPo>.dnsDomainByCnNewAwait(repository: Repository): IAwait<DomainDnsPo> = DnsDomainByCnAwait(this, repository)

fun IAwait<List<VideoChannel>>.channelsListNewAwait(repository: Repository): IAwait<List<VideoChannel>> =
    ChannelsListNewAwait(this, repository)

/**
 * page is handed to GetVideosListAwait unchanged, ahead of the repository.
 */
fun IAwait<List<VideoModel>>.videosListNewAwait(page: Int, repository: Repository): IAwait<List<VideoModel>> =
    GetVideosListAwait(this, page, repository)

/**
 * Takes no repository. citysCached below starts from a list already held instead.
 */
fun IAwait<List<CityPo>>.citysNewAwait(): IAwait<List<CityPo>> = CitysNewAwait(this)

/**
 * The receiver is a plain list, not a request. The wrapper lets a held value stand where a network
 * await would.
 */
fun List<CityPo>.citysCached(): IAwait<List<CityPo>> = CitysAwait(this)

/**
 * Does the same for a CountryPo that is already held.
 */
fun CountryPo.countryListCached(): IAwait<CountryPo> = CountryListAwait(this)

/**
 * Does the same for an AgreementPo that is already held.
 */
fun AgreementPo.privacyAgreementLocal(): IAwait<AgreementPo> = PrivacyAgreementAwait(this)

/**
 * privacyAgreementMap and privacyAgreementNewAwait both wrap an agreement request without a
 * repository, and only their wrapper class differs.
 */
fun IAwait<AgreementPo>.privacyAgreementMap(): IAwait<AgreementPo> = AgreementSaveAwait(this)

fun IAwait<AgreementPo>.privacyAgreementNewAwait(): IAwait<AgreementPo> = AgreementFallbackAwait(this)
