package com.sydanor.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.lib.http.pojo.AppUpdatePo
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import com.sydanor.app.lib.http.pojo.CityPo
import com.sydanor.app.lib.http.pojo.ConfigPo
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.app.lib.http.pojo.DeviceModelPo
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.http.pojo.DomainDnsPo
import com.sydanor.app.lib.http.pojo.FirmwareVersionInfoPo
import com.sydanor.app.lib.http.pojo.GroupDeviceInfoPo
import com.sydanor.app.lib.http.pojo.LoginPo
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.http.pojo.PushMessagePo
import com.sydanor.app.lib.http.pojo.PushSettingPo
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.http.pojo.TimeZoneModelPo
import com.sydanor.app.lib.http.pojo.UserDevicesPo
import com.sydanor.app.lib.http.pojo.UserInfoPo
import com.sydanor.app.lib.http.pojo.VideoChannel
import com.sydanor.app.lib.http.pojo.VideoModel
import rxhttp.IAwait

/**
 * Every request here returns an rxhttp IAwait<T>, and the response is obtained by calling its
 * suspending await(). Calls without a dedicated model return a fastjson JSONObject that the caller
 * reads by key.
 */
interface IHttpModel {

    /**
     * 视频喜欢
     */
    suspend fun toVideoLike(id :String?) :IAwait<String>

    /**
     * Takes a String id, while toVideoShare takes an Int videoId. Callers must convert between the
     * two forms as each method requires.
     */
    suspend fun toVideoDisLike(id :String?) : IAwait<String>

    /**
     * 视频分享
     */
    suspend fun toVideoShare(videoId :Int) : IAwait<String>


    /**
     * The payload is a Kotlin Map here, with type passed as a separate Int. toGetHidePoint2 takes
     * a fastjson JSONObject instead.
     */
    suspend fun toHidePoint(type : Int, params : Map<String,Any>?) : IAwait<String>

    /**
     * The params object is passed through whole, with no separate type argument.
     */
    suspend fun toGetHidePoint2(params : JSONObject?) : IAwait<String>


    /**
     * Returns a single TimeZoneModelPo rather than a list.
     */
    suspend fun getTimeZoneList() : IAwait<TimeZoneModelPo>
    /**
     * 登录，获取授权码
     */
    suspend fun getAuthCode() : IAwait<String>

    /***
     * 获取服务器端时间
       */
     suspend fun getServerTimestamp() : IAwait<Int>

    /**
     * 修改用户头像
     */
    suspend fun toUploadHeadPic(base64 : String?) : IAwait<JSONObject>

    /**
     * Takes no arguments and returns a list of VideoChannel.
     */
    suspend fun getChannelsList() : IAwait<List<VideoChannel>>

    /**
     * 获取视频列表
     */
    suspend fun getVideosList(channelId : String?,page : Int,pageCount : Int ):IAwait<List<VideoModel>>



    /**
     * 修改用户信息
     */
    suspend fun toFixUserName(name : String?) : IAwait<JSONObject>


    /**
     * 获取用户受支持的设备列表
     */
    @Deprecated("使用共享和设备群组列表替代")
    suspend fun getUserDeviceList() : IAwait<UserDevicesPo>


    /**
     * 获取用户信息
     */
    suspend fun getUserInfo() : IAwait<UserInfoPo>

    /**
     * Takes no arguments. The current app version is not passed in as a parameter.
     */
    suspend fun getAppVersionInfo() : IAwait<AppUpdatePo>


    /**
     * 获取用户和共享的设备群组列表
     */
    suspend fun getUserGroupDeviceList() : IAwait<UserDevicesPo>


    /**
     * 获取退出登录
     */
    suspend fun toLogout() : IAwait<JSONObject>

    /**
     * 获取房间列表
     */
    suspend fun getRoomList():IAwait<List<RoomPo>>

    /**
     * 获取创建分组
     */
    suspend fun toCreateGroup(deviceIds: Array<out String>?, groupName: String?) :IAwait<JSONObject>


    /**
     * 获取设备信息详情，51错误码时使用
     */
    suspend fun getDviceInfo(deviceId: String?) :IAwait<DeviceInfoPo>

    /**
     * Returns the same DeviceInfoPo type as getDviceInfo, but it is keyed by produceId rather than
     * deviceId.
     */
    suspend fun getSigleModelInfo(produceId: String?) :IAwait<DeviceInfoPo>
    /**
     * 获取设备绑定
     */
    suspend fun toAddBindDevice(deviceId: String?,deviceKey: String?,produceId: String?,version: String?,additional_detail : JSONObject?) : IAwait<JSONObject>


    /**
     * 获取设备分组设备，51错误码时使用
     */
    suspend fun getGroupDeviceInfo(groupId: String?) :IAwait<GroupDeviceInfoPo>


    /**
     * 解绑设备
     */
    suspend fun toUnbindDevice(deviceId: String?,deviceKey: String?) :IAwait<JSONObject>

    /**
     * 解绑共享设备
     */
    suspend fun toBindShareDevice(deviceId: String?,deviceKey: String?) :IAwait<JSONObject>


    /**
     * 设置mpass设备长链接地址
     * @param deviceId 设备id
     * @param deviceName 自定义设备名称
     * @param mpaasUrl mpass长链接地址
     */
    suspend fun toFixDeviceMpaas(deviceId: String?,deviceName: String?,mpaasUrl: String?) :IAwait<JSONObject>

    /**
     * 修改设备属性
     * @param deviceId 设备id
     * @param deviceName 自定义设备名称
     * @param roomId 绑定房间
     * @param mpaasUrl mpass长链接地址
     */
    suspend fun toFixDeviceProperty(deviceId: String?,deviceName: String?,roomId: String?,mpaasUrl: String?) :IAwait<JSONObject>

    /**
     * 设备详情
     * @param deviceId 设备id
     * @param deviceName 自定义设备名称
     */
    suspend fun toDeviceDetails(deviceId: String?,deviceName: String?) :IAwait<JSONObject>

    /**
     * 编辑房间：名称
     * @param roomId 房间id
     * @param room_name 新名称
     */
    suspend fun toEditRoomName(roomId: String?,room_name: String?) :IAwait<JSONObject>

    /**
     * 编辑房间：设备列表
     * @param roomId 房间ID
     * @param add 添加的设备ID
     * @param delete 移除的设备ID
     */
    suspend fun toFixRoomDevice(roomId: String?,room_name: String?,add: Array<out String>?,delete: Array<out String>?,
                                addg: Array<out String>?,deleteg : Array<out String>?) :IAwait<JSONObject>

    /**
     * 编辑房间：添加房间
     * @param name 新房间名称
     */
    suspend fun toAddRoom(name: String?) :IAwait<JSONObject>

    /**
     * 编辑房间：删除房间
     * @param roomId 房间ID
     */
    suspend fun toDeleteRoom(roomId: Int) :IAwait<JSONObject>

    /**
     * 编辑分组：分组名称
     * @param groupId 分组ID
     * @param groupName 新分组名称
     */
    suspend fun toFixGroupName(groupId: String?,groupName: String?) :IAwait<JSONObject>

    /**
     * 编辑分组：分组的定时任务
     * @param groupId 分组ID
     * @param timer 定时时间，传空表示取消定时
     */
    suspend fun toGroupTiming(groupId: String?,timer: String?) :IAwait<JSONObject>


    /**
     * 编辑分组：名称、房间和设备列表
     * @param groupId 分组ID
     * @param name 分组名称
     * @param roomId 房间ID
     * @param adds 添加的设备ID
     * @param deletes 移除的设备ID
     */
    suspend fun toFixGroup(groupId: String?,name: String?,roomId: String?,adds: Array<out String>?,deletes: Array<out String>?) :IAwait<JSONObject>

    /**
     * 编辑房间：添加房间设备
     * @param roomId 房间id
     * @param deviceIds 设备id列表
     */
    suspend fun toAddRoomDevice(roomId: String?,deviceIds: Array<out String>?) :IAwait<JSONObject>

    /**
     * 编辑房间：添加房间设备分组
     * @param roomId 房间id
     * @param groupIds 群组id列表
     */
    suspend fun toAddRoomDeviceGroup(roomId: String?,groupIds: Array<out String>?) :IAwait<JSONObject>

    /**
     * 编辑房间：移除房间设备
     * @param roomId 房间id
     * @param deviceIds 设备id列表
     */
    suspend fun toDeleteRoomDevice(roomId: String?,deviceIds: Array<out String>?) :IAwait<JSONObject>

    /**
     * 编辑房间：移除房间设备分组
     * @param roomId 房间id
     * @param groupIds 群组id列表
     */
    suspend fun toDeleteRoomDeviceGroup(roomId: String?,groupIds: Array<out String>?) :IAwait<JSONObject>

    /**
     * 编辑分组：添加分组设备
     * @param groupId 分组id
     * @param adds 设备id列表
     */
    suspend fun toAddGroupDevice(groupId: String?,adds: Array<out String>?) :IAwait<JSONObject>

    /**
     * 编辑分组：移除分组设备
     * @param groupId 分组id
     * @param deletes 设备id列表
     */
    suspend fun toDeleteGroupDevice(groupId: String?,deletes: Array<out String>?) :IAwait<JSONObject>

    /**
     * 删除分组
     * @param groupId 分组id
     */
    suspend fun toDeleteGroup(groupId: String?) :IAwait<JSONObject>

    /**
     * 修改分组所在房间
     * @param groupId 分组id
     * @param room_id 房间id
     */
    suspend fun toChangeGroupRoom(groupId: String?,room_id: String?) :IAwait<JSONObject>

    /**
     * 校验密码
     * @param pwd 密码
     */
    suspend fun toCheckPwd(pwd: String?) :IAwait<JSONObject>

    /**
     * 用邮箱修改密码
     * @param mail 邮箱
     * @param code 验证码
     * @param password 新密码
     */
    suspend fun toResetPwdByEmail(mail: String?,code: String?,password: String?) :IAwait<JSONObject>

    /**
     * 用手机号修改密码
     * @param phone 电话
     * @param code 验证码
     * @param password 新密码
     * @param country_number 国际手机前缀号
     */
    suspend fun toResetPwdByPhone(phone: String?,code: String?,password: String?,country_number : String?) :IAwait<JSONObject>


    /**
     * 修改密码
     * @param oldPwd 旧密码
     * @param newPwd 新密码
     */
    suspend fun toFixPwd(oldPwd: String?,newPwd: String?) :IAwait<JSONObject>

    /**
     * 删除账号(注销)
     */
    suspend fun toDeleteAccount() :IAwait<JSONObject>


    /**
     * 上传Jpush ID
     */
    suspend fun toFixJpushId(jpush_registration_id: String?) :IAwait<JSONObject>


    /**
     * 绑定邮箱获取验证码
     * @param email 邮箱
     */
    suspend fun toGetBindEmailCode(email : String?) : IAwait<JSONObject>;


    /**
     * 绑定邮箱
     */
    suspend fun toBindEmail(email : String?,code : String?,pwd : String?) : IAwait<JSONObject>;

    /**
     * 绑定手机号获取验证码
     * @param phone 手机号
     */
    suspend fun toGetBindPhoneCode(phone : String?,countryNumber : String?) : IAwait<JSONObject>;


    /**
     * 绑定手机
     */
    suspend fun toBindPhone(phone : String?,code : String?,country_number : String?,pwd : String?) : IAwait<JSONObject>;


    /**
     * 通过手机登录
     * @param email 手机号
     * @param passwd 密码
     * @param user_term_version  当前的协议版本号
     * @param user_privacy_version 当前的隐私政策版本号
     * @param country_number_code 国家码官方前缀
     */
    suspend fun toLoginByPhone(email : String?,passwd : String?,user_term_version : String?,user_privacy_version : String?,country_number_code : String?) : IAwait<LoginPo>

    /**
     * 通过手机号注册
     * @param phone 手机号
     * @param passwd 密码
     * @param countryNumber 国家码
     * @param user_term_version  当前的协议版本号
     * @param user_privacy_version 当前的隐私政策版本号
     */
    suspend fun toRegisterByPhone(code : String?, phone : String?, passwd : String?,countryNumber : String?,user_term_version : String?,user_privacy_version : String?) : IAwait<JSONObject>

    /**
     * 发送手机号注册 密码重置的验证码
     */
    suspend fun toSendPhoneCodeWithRegister(phone : String?, country_number_code : String?) : IAwait<JSONObject>
    /**
     * 发送手机号注册 密码重置的验证码
     */
    suspend fun toSendPhoneCodeWithForget(phone : String?,country_number : String?) : IAwait<JSONObject>

    /**
     * 检查手机号验证码是否正确
     * @param phone 手机号
     * @param code 验证码
     * @param function 1为注册2为忘记密码
     * @param country_number_code 国际手机前缀号
     */
    suspend fun checkPhoneVerificationCode(phone : String?,code : String?,function : Int,country_number_code : String?) : IAwait<Boolean>

    /**
     * 获取支持的国家和地区
     */
    suspend fun getCountryList(): IAwait<CountryPo>

    /**
     * Uses the same country_number_code string that the login and register calls accept. The
     * result is a plain list, unlike getCountryList's CountryPo.
     */
    suspend fun getCitys(country_number_code : String?): IAwait<List<CityPo>>

    /**
     * 通过邮箱登录
     * @param email 邮箱
     * @param passwd 密码
     * @param user_term_version  当前的协议版本号
     * @param user_privacy_version 当前的隐私政策版本号
     */
    suspend fun toLoginByEmail(email : String?,passwd : String?,user_term_version  : String?,user_privacy_version : String?,country_number_code : String?) : IAwait<LoginPo>


    /**
     *  游客登录
     * @param passwd 密码
     * @param user_term_version  当前的协议版本号
     * @param user_privacy_version 当前的隐私政策版本号
     */
    suspend fun toLoginTemp(passwd : String?,user_term_version : String?,user_privacy_version : String?,country_number_code : String?) : IAwait<LoginPo>

    /**
     * 通过邮箱注册
     * @param email 邮箱
     * @param passwd 密码
     * @param countryNumber countryNumber
     * @param user_term_version  当前的协议版本号
     * @param user_privacy_version 当前的隐私政策版本号
     */
    suspend fun toRegisterByEmail(code : String?, email : String?, passwd : String?,countryNumber : String?,user_term_version : String?,user_privacy_version : String?) : IAwait<JSONObject>


    /**
     * 发送邮箱注册，密码重置的验证码
     */
    suspend fun toSendEmailCodeWithRegister(mail : String?,country_number_code : String?) : IAwait<JSONObject>
    /**
     * 发送邮箱密码重置的验证码
     */
    suspend fun toSendEmailCodeWithForget(mail : String?) : IAwait<JSONObject>

    /**
     * 检查邮箱验证码是否正确
     * @param mail 邮箱
     * @param code 验证码
     * @param function 1为注册2为忘记密码
     */
    suspend fun checkEmailVerificationCode(mail : String?,code : String?,function : Int) : IAwait<Boolean>

    /**
     * This is one of three sources of the same ConfigPo. Because they share a type, callers can
     * swap between the current-domain, Cn and Us variants without changing result handling.
     */
    suspend fun getConfigByCurrentDomain(): IAwait<ConfigPo>

    /**
     * This and getConfigByUs take no arguments, so the domain they query is fixed by the method
     * rather than passed in.
     */
    suspend fun getConfigByCn(): IAwait<ConfigPo>
    suspend fun getConfigByUs(): IAwait<ConfigPo>

    /**
     * getDnsDomainByCn returns the same DomainDnsPo type, so either result can be handled by one
     * code path.
     */
    suspend fun getDnsDomain(): IAwait<DomainDnsPo>
    suspend fun getDnsDomainByCn(): IAwait<DomainDnsPo>

    /**
     * Firmware info is looked up by productId. toUpdateFirmwareVerInfo reports back per deviceId,
     * so both ids are needed for one update cycle.
     */
    suspend fun getFirmwareVerInfo(productId: String?): IAwait<FirmwareVersionInfoPo>

    /**
     * firmwareVersion is a String, so the version is sent as given with no numeric form imposed
     * here.
     */
    suspend fun toUpdateFirmwareVerInfo(deviceId: String?,firmwareVersion: String?): IAwait<JSONObject>

    /**
     * The result is a list of plain id strings, not model objects.
     */
    suspend fun getSupportPidList():IAwait<List<String>>

    /**
     * This is the suspend variant. getSceneNewList returns the same List<SceneNewPo> without
     * suspend.
     */
    suspend fun getSceneList():IAwait<List<SceneNewPo>>



    /**
     * Unlike getSceneList, this is not suspend, so the IAwait can be built outside a coroutine.
     * The result is still read through the suspending await(), so the call site must run in a
     * coroutine. The same applies to the other non-suspend members here.
     */
    fun getSceneNewList():IAwait<List<SceneNewPo>>
    fun toDeleteScene(sceneId: String) : IAwait<JSONObject>
    /**
     * Both endpoint arrays are nullable, so a caller may pass null for the device list, the group
     * list or both. Any other argument must be non-null.
     */
    fun toCreateScene(sceneName: String, sceneCode: String, device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?, device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?) : IAwait<JSONObject>
    /**
     * Takes the same endpoint pair as toCreateScene, plus the sceneId of the scene being replaced.
     */
    fun toEditScene(sceneId: String, sceneName: String?, sceneCode: String?, device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?, device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?
    ) : IAwait<JSONObject>

    /**
     * timezoneChangeByUser is an Int rather than a Boolean.
     */
    suspend fun toTimeZone(timeZone: String?, timezoneChangeByUser: Int): IAwait<JSONObject>

    /**
     * The V2 call returns DeviceModelV2Po, a separate type from DeviceModelPo, so results of the
     * two are not interchangeable.
     */
    suspend fun getAllDeviceModel(): IAwait<List<DeviceModelPo>>
    suspend fun getAllDeviceModelV2(): IAwait<List<DeviceModelV2Po>>
    /**
     * Not suspend, like the scene calls. Building the IAwait needs no coroutine, but awaiting it
     * does.
     */
    fun getGoogleLinkAuthCode() : IAwait<JSONObject>
    /**
     * Not suspend. alexa_redirect_uri is sent together with alexaCode as a second string.
     */
    fun toAlexaLink(alexaCode: String,alexa_redirect_uri:String?): IAwait<JSONObject>

    /**
     * This takes only a page number, with no page size, unlike getVideosList and the push lists.
     */
    suspend fun getAutoList(page: Int): IAwait<List<MissionsPo>>

    /**
     * 某个设备相关的自动化列表
     */
    suspend fun getAutoListById(deviceId: String?): IAwait<List<MissionsPo>>
    suspend fun toCreateAuto(params: JSONObject?): IAwait<JSONObject>
    suspend fun getAutoDevice(): IAwait<JSONObject>
    /**
     * The model id is an Int, while device ids elsewhere in this interface are Strings.
     */
    suspend fun getAutoDeviceConditionById(device_model_id:Int): IAwait<List<AutoConditionPo>>

    suspend fun toDeleteAuto(missionId: Int): IAwait<JSONObject>
    /**
     * enable is nullable while missionId and name are not, so a call may leave enable out.
     */
    suspend fun toFixAuto(missionId: Int,name : String?,enable : Int?): IAwait<JSONObject>
    /**
     * Create, update and effect-scene calls all take a raw JSONObject, so the caller builds the
     * whole body.
     */
    suspend fun toUpdateAuto(params: JSONObject?): IAwait<JSONObject>
    suspend fun toAutoEffectScene(params: JSONObject?): IAwait<JSONObject>
    suspend fun getPositionCity(): IAwait<JSONObject>
    suspend fun getPrivacyAgreement(): IAwait<AgreementPo>


    /**
     * 通过Facebook登录
     *
     * 参数：
     * - user_term_version：字符串类型，当前的协议版本号
     * - user_privacy_version：字符串类型，当前的隐私政策版本号
     * - access_token：字符串类型，Facebook登录令牌
     * - facebook_user_id：字符串类型，Facebook用户ID
     *
     * 返回值：
     * - LoginPo类型：登录结果
     */
    suspend fun faceBookLogin(user_term_version : String?,user_privacy_version : String?,access_token : String?,facebook_user_id : String?) : IAwait<LoginPo>


    /**
     *
     * 通过Google登录
     *
     * @param user_term_version  当前的协议版本号
     * @param user_privacy_version 当前的隐私政策版本号
     * @param id_token Google登录令牌
     * @param google_user_id Google用户ID
     *
     */
    suspend fun googleLogin(user_term_version : String?,user_privacy_version : String?,id_token : String?,google_user_id : String?) : IAwait<LoginPo>

    /**
     * 通过wechat登录
     * @param user_term_version  当前的协议版本号
     * @param user_privacy_version 当前的隐私政策版本号
     * @param access_token 微信登录令牌
     * @param openid 微信用户openid
     */

    suspend fun wechatLogin(user_term_version : String?,user_privacy_version : String?,access_token : String?,openid : String?) : IAwait<LoginPo>


    /**
     * Uses a single code in place of the access_token and openid pair that wechatLogin takes. It
     * still returns LoginPo.
     */
    suspend fun wechatLoginByCode(user_term_version : String?,user_privacy_version : String?,code: String?) : IAwait<LoginPo>


    /**
     * 获取所有提醒列表
     */
    suspend fun getPushNotifyList(page: Int,pageCount: Int): IAwait<PushMessagePo>

    /**
     * 获取所有预警列表
     */
    suspend fun getPushWranList(page: Int,pageCount: Int): IAwait<PushMessagePo>


    /**
     * 获取推送设置
     */
    suspend fun getPushSetting(): IAwait<PushSettingPo>

    /**
     * 修改推送设置
     * @param push_enable 是否启用推送消息
     * @param warn_enable 是否启用预警通知
     * @param info_enable 是否启用提醒通知
     * @param push_duration_enable 是否启用推送免打扰时段
     */

    suspend fun toSetPushSetting(push_enable : Boolean?,warn_enable : Boolean?,info_enable : Boolean?,push_duration_enable : Boolean?,duration_start_second : Int?,duration_end_second : Int?) : IAwait<PushSettingPo>




    /**
     * 获取Amazon关联授权码
     */
    fun getAmazonLinkAuthCode(redirectUri :String, clientId: String) : IAwait<JSONObject>


    /**
     * sessionid is nullable and deviceId is not, so a request may carry a device id alone.
     */
    suspend fun getVideoImageInfo(deviceId : String?,sessionid : String?) :IAwait<JSONObject>
}
