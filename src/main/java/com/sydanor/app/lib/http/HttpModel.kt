/*
 * Builds each backend call the app makes as an RxHttp request and returns it as an IAwait, so the
 * request is only sent when the caller awaits it. GET methods put their arguments in the query
 * string and postJson methods put them in a JSON body. Many methods add a field only when its
 * argument is non-null, which lets one endpoint serve several kinds of partial update. Replies are
 * decoded in one of two ways: toResponse parses them straight into a pojo, or they arrive as a raw
 * JSONObject that a named Await wrapper turns into the list or value the caller wants. The login,
 * register, bind and config requests read the client id, language, GPS position and app version at
 * the moment the method is called, so later changes to those helpers only affect requests built
 * afterwards.
 */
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
import com.sydanor.app.lib.utils.DeviceIdUtils
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.Lg
import java.util.TimeZone
import rxhttp.IAwait
import rxhttp.newAwait
import rxhttp.toStr
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.toResponse

/**
 * 网络请求Model
 */
object HttpModel : IHttpModel {

    /**
     * The reply is parsed as a plain JSONObject, and the typed List<DeviceModelPo> comes from the
     * GetAllDeviceModelAwait wrapper, so any change to how the model list is pulled out of the
     * reply belongs in that wrapper rather than here.
     */
    override suspend fun getAllDeviceModel(): IAwait<List<DeviceModelPo>> {
        return GetAllDeviceModelAwait(RxHttp.get("/api/device_product/model")
            .toResponse<JSONObject>())
    }

    /**
     * Follows the same pattern as getAllDeviceModel but reads the v2 product model path and yields
     * DeviceModelV2Po items. The two calls are independent, and neither uses the other's result.
     */
    override suspend fun getAllDeviceModelV2(): IAwait<List<DeviceModelV2Po>> {
        return GetAllDeviceModelV2Await(RxHttp.get("/api/v2/device_product/model")
            .toResponse<JSONObject>())
    }

    /**
     * The terms lookup is keyed by the current UI language and this app's package name, so a later
     * language switch changes which document the next call asks for. newAwait wraps the parsed
     * await in a new IAwait that runs it when awaited.
     */
    override suspend fun getPrivacyAgreement(): IAwait<AgreementPo> {
        return RxHttp.get("/api/app/user/term").add(
            "lang", LanguageUtils.getLanguage()
        ).add("package_name", AppUtils.getPackageName())
            .toResponse<AgreementPo>()
            .newAwait { await() }
    }

    /**
     * Reads the v1 device list path. getUserGroupDeviceList also yields UserDevicesPo, but it
     * reads the v2 path that includes groups and goes through a different wrapper.
     */
    override suspend fun getUserDeviceList(): IAwait<UserDevicesPo> {
        return GetUserDeviceListAwait(RxHttp.get("/api/app/device/list")
            .toResponse<JSONObject>())
    }

    /**
     * The device id travels as a query parameter, and the reply is decoded directly into
     * DeviceInfoPo with no custom wrapper in between.
     */
    override suspend fun getDviceInfo(deviceId: String?): IAwait<DeviceInfoPo> {
        return RxHttp.get("/api/app/device/info").add("device_id", deviceId)
            .toResponse<DeviceInfoPo>().newAwait { await() }
    }

    /**
     * The room list arrives as a JSONObject, and GetRoomListAwait turns it into List<RoomPo> for
     * the caller.
     */
    override suspend fun getRoomList(): IAwait<List<RoomPo>> {
        return GetRoomListAwait(RxHttp.get("/api/app/user/room/list")
            .toResponse<JSONObject>())
    }

    override suspend fun getUserInfo(): IAwait<UserInfoPo> {
        return RxHttp.get("/api/app/user/profile")
            .toResponse<UserInfoPo>().newAwait { await() }
    }

    /**
     * The supported product ids come back as plain strings, which GetSupportPidListAwait pulls out
     * of the JSON reply.
     */
    override suspend fun getSupportPidList(): IAwait<List<String>> {
        return GetSupportPidListAwait(RxHttp.get("/api/device_product/device_product_id")
            .toResponse<JSONObject>())
    }

    override suspend fun getCountryList(): IAwait<CountryPo> {
        // Coordinates are cut to whole degrees with toInt before sending, which truncates toward
        // zero: a latitude of 22.78 goes out as 22, and -0.9 goes out as 0. Only coarse position
        // reaches this endpoint, unlike the login and config calls, which send the full value as a
        // string. The timezone id is added only when the default TimeZone yields one.
        return RxHttp.get("/api/country/list")
            .add("lat", GPSUtils.latitude.toInt()).add("lng", GPSUtils.longitude.toInt())
            .apply { TimeZone.getDefault()?.id?.let { add("timezone", it) } }
            .toResponse<CountryPo>().newAwait { await() }
    }

    /**
     * Looks up one product's model data by product id and decodes it into the same DeviceInfoPo
     * type that getDviceInfo returns.
     */
    override suspend fun getSigleModelInfo(produceId: String?): IAwait<DeviceInfoPo> {
        return RxHttp.get("/api/1_device_product/model").add("device_product_id", produceId)
            .toResponse<DeviceInfoPo>().newAwait { await() }
    }

    /**
     * Sends the package name, the version name and the language together, so the update
     * information returned matches this exact build and locale.
     */
    override suspend fun getAppVersionInfo(): IAwait<AppUpdatePo> {
        return RxHttp.get("/api/app/version")
            .add("package_name", AppUtils.getPackageName())
            .add("version", AppUtils.getAppVersionName())
            .add("lang", LanguageUtils.getLanguage())
            .toResponse<AppUpdatePo>().newAwait { await() }
    }

    /**
     * The server time is extracted by GetServerTimestampAwait as a 32-bit Int, whose limit is
     * 2147483647. A millisecond epoch value would not fit in that range.
     */
    override suspend fun getServerTimestamp(): IAwait<Int> {
        return GetServerTimestampAwait(RxHttp.get("/api/timestamp")
            .toResponse<JSONObject>())
    }

    override suspend fun checkEmailVerificationCode(
        mail: String?, code: String?, function: Int
    ): IAwait<Boolean> {
        // Email and phone code checks share /api/app/check_code and differ only in which of mail
        // or phone is present. function is passed through as an integer, and the reply parses to a
        // Boolean.
        return RxHttp.get("/api/app/check_code").add("mail", mail).add("code", code)
            .add("function", function).toResponse<Boolean>().newAwait { await() }
    }

    override suspend fun getVideoImageInfo(
        device_id: String?,
        session_id: String?
    ): IAwait<JSONObject> {
        // Returns the toResponse await as it is, without newAwait, so the caller awaits the parsed
        // JSONObject directly. The device and session ids are both sent as query parameters.
        return RxHttp.get("/api/app/device/video/image_info")
            .add("device_id", device_id).add("session_id", session_id)
            .toResponse<JSONObject>()
    }

    override suspend fun checkPhoneVerificationCode(
        phone: String?, code: String?, function: Int, country_number_code: String?
    ): IAwait<Boolean> {
        // The phone variant of the code check also needs country_number_code, which the email
        // variant does not send.
        return RxHttp.get("/api/app/check_code").add("phone", phone).add("code", code)
            .add("function", function)
            .add("country_number_code", country_number_code)
            .toResponse<Boolean>().newAwait { await() }
    }

    override suspend fun getAuthCode(): IAwait<String> {
        // The auth code is a single string that GetAuthCodeAwait extracts from the JSON reply.
        return GetAuthCodeAwait(RxHttp.get("/api/app/user/profile/auth_code")
            .toResponse<JSONObject>())
    }

    override suspend fun getSceneList(): IAwait<List<SceneNewPo>> {
        // Reads the same path as getSceneNewList but is suspend and uses its own wrapper. Both
        // produce List<SceneNewPo>.
        return GetSceneListAwait(RxHttp.get("/api/app/scene/list")
            .toResponse<JSONObject>())
    }

    override suspend fun toAddBindDevice(
        deviceId: String?,
        deviceKey: String?,
        produceId: String?,
        version: String?,
        additional_detail: JSONObject?
    ): IAwait<JSONObject> {
        // device_id, device_key and device_product_id are always added. firmware_version and
        // additional_detail are added only when non-null, so a null version leaves that key out of
        // the body. additional_detail is put in as a nested JSON object rather than flattened.
        return RxHttp.postJson("/api/app/device/bind").add("device_id", deviceId)
            .add("device_key", deviceKey).add("device_product_id", produceId)
            .apply { version?.let { add("firmware_version", it) } }
            .apply { additional_detail?.let { add("additional_detail", it) } }
            .toResponse<JSONObject>()
    }

    override suspend fun toUnbindDevice(deviceId: String?, deviceKey: String?): IAwait<JSONObject> {
        // Unbinding sends both the device id and its key, the same pair that binding sends.
        return RxHttp.postJson("/api/app/device/unbind").add("device_id", deviceId)
            .add("device_key", deviceKey).toResponse<JSONObject>()
    }

    override suspend fun toAddRoom(roomName: String?): IAwait<JSONObject> {
        // Creates a room from its name alone, and the raw JSONObject reply goes back to the
        // caller.
        return RxHttp.postJson("/api/app/user/room/create").add("room_name", roomName)
            .toResponse<JSONObject>()
    }

    override suspend fun toAddRoomDevice(
        roomId: String?,
        deviceIds: Array<out String>?
    ): IAwait<JSONObject> {
        // Every room membership change posts to /api/app/user/room/edit, and the key used tells
        // the server what to do with the ids: add, delete, device_group_add or
        // device_group_delete. Here the device ids go out under add as a JSON array.
        return RxHttp.postJson("/api/app/user/room/edit").add("room_id", roomId)
            .add("add", deviceIds).toResponse<JSONObject>()
    }

    override suspend fun toAddRoomDeviceGroup(
        roomId: String?, groupIds: Array<out String>?
    ): IAwait<JSONObject> {
        // Same edit endpoint as toAddRoomDevice, but the ids go under device_group_add, so they
        // are treated as group ids rather than device ids.
        return RxHttp.postJson("/api/app/user/room/edit").add("room_id", roomId)
            .add("device_group_add", groupIds)
            .toResponse<JSONObject>()
    }

    override suspend fun toDeleteRoomDeviceGroup(
        roomId: String?, groupIds: Array<out String>?
    ): IAwait<JSONObject> {
        // Removes groups from a room by sending their ids under device_group_delete on the shared
        // room edit path.
        return RxHttp.postJson("/api/app/user/room/edit").add("room_id", roomId)
            .add("device_group_delete", groupIds)
            .toResponse<JSONObject>()
    }

    override suspend fun toDeleteRoomDevice(
        roomId: String?,
        deviceIds: Array<out String>?
    ): IAwait<JSONObject> {
        // Removes devices from a room by sending their ids under delete on the shared room edit
        // path.
        return RxHttp.postJson("/api/app/user/room/edit").add("room_id", roomId)
            .add("delete", deviceIds).toResponse<JSONObject>()
    }

    override suspend fun toFixRoomDevice(
        roomId: String?,
        room_name: String?,
        add: Array<out String>?,
        delete: Array<out String>?,
        addg: Array<out String>?,
        deleteg: Array<out String>?
    ): IAwait<JSONObject> {
        // Folds every room edit into one request. All six keys are added without null guards,
        // unlike the optional adds elsewhere in this object, so each key carries exactly what its
        // argument holds.
        return RxHttp.postJson("/api/app/user/room/edit").add("room_id", roomId)
            .add("add", add).add("delete", delete)
            .add("device_group_add", addg).add("device_group_delete", deleteg)
            .add("room_name", room_name).toResponse<JSONObject>()
    }

    override suspend fun toDeleteRoom(roomId: Int): IAwait<JSONObject> {
        // Deletion takes the room id as an Int, while the edit methods take it as a String. The
        // value is added as given in either case.
        return RxHttp.postJson("/api/app/user/room/delete").add("room_id", roomId)
            .toResponse<JSONObject>()
    }

    override suspend fun toEditRoomName(roomId: String?, room_name: String?): IAwait<JSONObject> {
        // Renaming reuses the room edit path and sends only room_id and room_name, with no
        // membership keys.
        return RxHttp.postJson("/api/app/user/room/edit").add("room_id", roomId)
            .add("room_name", room_name)
            .toResponse<JSONObject>()
    }

    override suspend fun toGetBindPhoneCode(
        phone: String?,
        countryNumber: String?
    ): IAwait<JSONObject> {
        // Phone and email bind codes share one path. This variant sends the phone number with its
        // country code, and toGetBindEmailCode sends mail instead.
        return RxHttp.postJson("/api/app/user/bind_contact/code").add("phone", phone)
            .add("country_number_code", countryNumber)
            .toResponse<JSONObject>()
    }

    override suspend fun toGetBindEmailCode(email: String?): IAwait<JSONObject> {
        // Requests a bind code by email alone, with no country code.
        return RxHttp.postJson("/api/app/user/bind_contact/code").add("mail", email)
            .toResponse<JSONObject>()
    }

    override suspend fun toLoginTemp(
        passwd: String?,
        user_term_version: String?,
        user_privacy_version: String?,
        country_number_code: String?
    ): IAwait<LoginPo> {
        // Builds the login body that the email, phone and social logins share: client id as imei,
        // language, the fixed platform value android, GPS as full-precision strings, package name
        // and version code, and the accepted term and privacy versions. The coordinates go out
        // unrounded, so 22.78 is sent as "22.78", not 22 as in getCountryList. This variant sends
        // no mail or phone, only passwd.
        return RxHttp.postJson("/api/app/temp_user/login")
            .add("imei", DeviceIdUtils.getClientId()).add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage()).add("platform", "android")
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .add("country_number_code", country_number_code)
            .toResponse<LoginPo>()
    }

    override suspend fun toLoginByEmail(
        email: String?, passwd: String?,
        user_term_version: String?, user_privacy_version: String?,
        country_number_code: String?
    ): IAwait<LoginPo> {
        // Differs from toLoginByPhone only in sending mail instead of phone. Both post to
        // /api/app/user/login and decode the reply into LoginPo.
        return RxHttp.postJson("/api/app/user/login").add("mail", email)
            .add("country_number_code", country_number_code)
            .add("imei", DeviceIdUtils.getClientId()).add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage()).add("platform", "android")
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<LoginPo>()
    }

    override suspend fun toLoginByPhone(
        phone: String?,
        passwd: String?,
        user_term_version: String?,
        user_privacy_version: String?,
        country_number_code: String?
    ): IAwait<LoginPo> {
        // Phone login carries country_number_code next to the phone number, and the rest of the
        // body matches the email login field for field.
        return RxHttp.postJson("/api/app/user/login").add("phone", phone)
            .add("country_number_code", country_number_code)
            .add("imei", DeviceIdUtils.getClientId()).add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage()).add("platform", "android")
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<LoginPo>()
    }

    override suspend fun toRegisterByEmail(
        code: String?, email: String?,
        passwd: String?, countryNumber: String?,
        user_term_version: String?,
        user_privacy_version: String?
    ): IAwait<JSONObject> {
        // Registration sends the login bundle plus the verification code. Its reply is returned as
        // a raw JSONObject, not a LoginPo.
        return RxHttp.postJson("/api/app/user/register").add("mail", email)
            .add("imei", DeviceIdUtils.getClientId()).add("passwd", passwd)
            .add("country_number_code", countryNumber).add("lang", LanguageUtils.getLanguage())
            .add("platform", "android").add("code", code)
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<JSONObject>()
    }

    override suspend fun toRegisterByPhone(
        code: String?,
        phone: String?,
        passwd: String?,
        countryNumber: String?,
        user_term_version: String?,
        user_privacy_version: String?
    ): IAwait<JSONObject> {
        // The same registration body as toRegisterByEmail, keyed by phone instead of mail. Both
        // post to /api/app/user/register.
        return RxHttp.postJson("/api/app/user/register").add("phone", phone)
            .add("country_number_code", countryNumber)
            .add("imei", DeviceIdUtils.getClientId()).add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage()).add("platform", "android")
            .add("code", code)
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<JSONObject>()
    }

    override suspend fun toSendEmailCodeWithRegister(
        mail: String?, country_number_code: String?
    ): IAwait<JSONObject> {
        // country_number_code is optional for email registration codes and is left out when null.
        // The phone variant always sends it.
        return RxHttp.postJson("/api/app/user/register/code").add("mail", mail)
            .apply {
                country_number_code?.let {
                    add("country_number_code", it)
                }
            }
            .toResponse<JSONObject>()
    }

    override suspend fun toSendPhoneCodeWithRegister(
        phone: String?, country_number_code: String?
    ): IAwait<JSONObject> {
        // Phone registration codes always include country_number_code, even when it is null.
        return RxHttp.postJson("/api/app/user/register/code").add("phone", phone)
            .add("country_number_code", country_number_code)
            .toResponse<JSONObject>()
    }

    override suspend fun toSendEmailCodeWithForget(mail: String?): IAwait<JSONObject> {
        // Password reset codes by email post only the mail address, to the /code path of the
        // forget-password endpoint.
        return RxHttp.postJson("/api/app/user/forget_password/code").add("mail", mail)
            .toResponse<JSONObject>()
    }

    override suspend fun toSendPhoneCodeWithForget(
        phone: String?,
        country_number: String?
    ): IAwait<JSONObject> {
        // The phone reset code request adds the country code next to the number.
        return RxHttp.postJson("/api/app/user/forget_password/code").add("phone", phone)
            .add("country_number_code", country_number)
            .toResponse<JSONObject>()
    }

    override suspend fun toResetPwdByEmail(
        mail: String?, code: String?, password: String?
    ): IAwait<JSONObject> {
        // Completes the email reset by sending mail, code and the new password together to
        // /api/app/user/forget_password.
        return RxHttp.postJson("/api/app/user/forget_password").add("mail", mail)
            .add("code", code).add("passwd", password)
            .toResponse<JSONObject>()
    }

    override suspend fun toResetPwdByPhone(
        phone: String?,
        code: String?,
        password: String?,
        country_number_code: String?
    ): IAwait<JSONObject> {
        // The phone reset body matches the email one, except that it uses phone and also sends
        // country_number_code.
        return RxHttp.postJson("/api/app/user/forget_password").add("phone", phone)
            .add("code", code).add("passwd", password)
            .add("country_number_code", country_number_code)
            .toResponse<JSONObject>()
    }

    override suspend fun toDeleteAccount(): IAwait<JSONObject> {
        // Posts an empty JSON body, so nothing in the request itself names the account.
        return RxHttp.postJson("/api/app/user/delete")
            .toResponse<JSONObject>()
    }

    override suspend fun toUploadHeadPic(base64: String?): IAwait<JSONObject> {
        // Avatar, nickname and timezone all post to /api/app/user/profile/upload, and each call
        // sends only its own field. This one sends the image as a base64 string under avatar.
        return RxHttp.postJson("/api/app/user/profile/upload").add("avatar", base64)
            .toResponse<JSONObject>()
    }

    override suspend fun toFixUserName(name: String?): IAwait<JSONObject> {
        // Sends only nickname to the shared profile upload path.
        return RxHttp.postJson("/api/app/user/profile/upload").add("nickname", name)
            .toResponse<JSONObject>()
    }

    override suspend fun toTimeZone(timeZone: String?, timezoneChangeByUser: Int): IAwait<JSONObject> {
        // Sends the timezone id together with timezone_change_by_user, an integer flag that is
        // passed through unchanged.
        return RxHttp.postJson("/api/app/user/profile/upload").add("timezone", timeZone)
            .add("timezone_change_by_user", timezoneChangeByUser)
            .toResponse<JSONObject>()
    }

    override suspend fun toBindShareDevice(
        deviceId: String?, deviceKey: String?
    ): IAwait<JSONObject> {
        // Binding a shared device uses the same id-and-key pair as toAddBindDevice, posted to the
        // share path.
        return RxHttp.postJson("/api/app/device/share").add("device_id", deviceId)
            .add("device_key", deviceKey)
            .toResponse<JSONObject>()
    }

    override suspend fun toFixDeviceProperty(
        deviceId: String?, deviceName: String?, roomId: String?, mpaasUrl: String?
    ): IAwait<JSONObject> {
        // Device edits post to /api/app/device/edit with device_id always present, and each
        // optional field is added only when non-null. For example, toFixDeviceProperty("d1", null,
        // "5", null) sends just {"device_id":"d1","room_id":"5"}. The mpaas URL is sent under the
        // key mpass_url.
        return RxHttp.postJson("/api/app/device/edit").add("device_id", deviceId)
            .apply { deviceName?.let { add("device_name", it) } }.apply {
                roomId?.let {
                    add("room_id", it)
                }
            }.apply {
                mpaasUrl?.let {
                    add("mpass_url", it)
                }
            }.toResponse<JSONObject>()
    }

    override suspend fun toDeviceDetails(deviceId: String?, deviceName: String?): IAwait<JSONObject> {
        // Sends only device_id and, when it is given, device_name to the shared device edit path.
        return RxHttp.postJson("/api/app/device/edit").add("device_id", deviceId)
            .apply {
                deviceName?.let {
                    add("device_name", it)
                }
            }.toResponse<JSONObject>()
    }

    override suspend fun toFixDeviceMpaas(
        deviceId: String?, deviceName: String?, mpaasUrl: String?
    ): IAwait<JSONObject> {
        // Like toFixDeviceProperty without room_id. The name and the mpass_url field are each
        // added only when non-null.
        return RxHttp.postJson("/api/app/device/edit").add("device_id", deviceId)
            .apply { deviceName?.let { add("device_name", it) } }
            .apply {
                mpaasUrl?.let {
                    add("mpass_url", it)
                }
            }.toResponse<JSONObject>()
    }

    override suspend fun getFirmwareVerInfo(productId: String?): IAwait<FirmwareVersionInfoPo> {
        // Reads firmware information for a product id through a GET. The matching POST on the same
        // path name, toUpdateFirmwareVerInfo, reports one device's current version instead.
        return RxHttp.get("/api/device/firmware_version")
            .add("device_product_id", productId)
            .toResponse<FirmwareVersionInfoPo>()
    }

    override suspend fun toUpdateFirmwareVerInfo(
        deviceId: String?, firmwareVersion: String?
    ): IAwait<JSONObject> {
        // Reports a device's firmware version, with both fields always added.
        return RxHttp.postJson("/api/app/device/firmware_version")
            .add("device_id", deviceId)
            .add("firmware_version", firmwareVersion)
            .toResponse<JSONObject>()
    }

    override suspend fun toBindPhone(
        phone: String?, code: String?, country_number: String?, pwd: String?
    ): IAwait<JSONObject> {
        // passwd is added first and only when non-null. The rest follows the login bundle plus
        // phone, country code and code. A JSON body holds each key once, so adding code a second
        // time leaves a single code entry.
        return RxHttp.postJson("/api/app/user/bind_contact").apply { pwd?.let { add("passwd", it) } }.add("phone", phone)
            .add("country_number_code", country_number)
            .add("imei", DeviceIdUtils.getClientId())
            .add("code", code).add("lang", LanguageUtils.getLanguage())
            .add("platform", "android").add("code", code)
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<JSONObject>()
    }

    override suspend fun toBindEmail(email: String?, code: String?, pwd: String?): IAwait<JSONObject> {
        // The email bind body mirrors toBindPhone, with mail in place of phone and no country
        // code.
        return RxHttp.postJson("/api/app/user/bind_contact").apply { pwd?.let { add("passwd", it) } }.add("mail", email)
            .add("imei", DeviceIdUtils.getClientId()).add("code", code)
            .add("lang", LanguageUtils.getLanguage()).add("platform", "android")
            .add("code", code).add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<JSONObject>()
    }

    override suspend fun toFixPwd(oldPwd: String?, newPwd: String?): IAwait<JSONObject> {
        // Sends the old and new passwords together under old_passwd and passwd.
        return RxHttp.postJson("/api/app/user/passwd_update").add("old_passwd", oldPwd).add("passwd", newPwd)
            .toResponse<JSONObject>()
    }

    override suspend fun toCheckPwd(pwd: String?): IAwait<JSONObject> {
        // Posts a single passwd field to the check path, and the raw JSONObject reply goes back to
        // the caller.
        return RxHttp.postJson("/api/app/user/passwd_check").add("passwd", pwd)
            .toResponse<JSONObject>()
    }

    override suspend fun getDnsDomain(): IAwait<DomainDnsPo> {
        // Both DNS lookups use /api/dns. setDomainToDnsIfAbsent is the RxHttp helper for the
        // domain registered as Dns; it moves the request onto that domain only when the path has
        // no host of its own. getDnsDomainByCn skips it and keeps the default base.
        return RxHttp.get("/api/dns").setDomainToDnsIfAbsent()
            .toResponse<DomainDnsPo>()
    }

    override suspend fun getDnsDomainByCn(): IAwait<DomainDnsPo> {
        return RxHttp.get("/api/dns")
            .toResponse<DomainDnsPo>()
    }

    override suspend fun getUserGroupDeviceList(): IAwait<UserDevicesPo> {
        // The v2 list returns devices together with their groups, and GetUserGroupDeviceListAwait
        // shapes it into the same UserDevicesPo that getUserDeviceList returns.
        return GetUserGroupDeviceListAwait(RxHttp.get("/api/v2/app/device_with_group/list")
            .toResponse<JSONObject>())
    }

    override suspend fun toCreateGroup(
        deviceIds: Array<out String>?,
        groupName: String?
    ): IAwait<JSONObject> {
        // Creates a group from the device ids, sent as a JSON array, and a name.
        return RxHttp.postJson("/api/app/device_group/create")
            .add("device_ids", deviceIds).add("device_group_name", groupName)
            .toResponse<JSONObject>()
    }

    override suspend fun toDeleteGroup(groupId: String?): IAwait<JSONObject> {
        // Deletes a group by its id alone.
        return RxHttp.postJson("/api/app/device_group/delete").add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    override suspend fun toFixGroupName(
        groupId: String?,
        groupName: String?
    ): IAwait<JSONObject> {
        // Group changes all post to /api/app/device_group/update with device_group_id, and the
        // other keys present decide what changes. Here only the name is sent.
        return RxHttp.postJson("/api/app/device_group/update").add("device_group_name", groupName)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    override suspend fun toAddGroupDevice(
        groupId: String?, adds: Array<out String>?
    ): IAwait<JSONObject> {
        // Adds devices to a group by sending their ids under add on the shared update path.
        return RxHttp.postJson("/api/app/device_group/update").add("add", adds)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    override suspend fun toFixGroup(
        groupId: String?,
        name: String?,
        roomId: String?,
        adds: Array<out String>?,
        deletes: Array<out String>?
    ): IAwait<JSONObject> {
        // Each optional change is added only when non-null, and device_group_id is always added
        // last. For example, toFixGroup("7", null, "3", null, null) sends
        // {"room_id":"3","device_group_id":"7"}, which only moves the group to room 3.
        return RxHttp.postJson("/api/app/device_group/update").apply {
            adds?.let {
                add("add", adds)
            }
        }.apply {
            deletes?.let {
                add("delete", deletes)
            }
        }.apply { name?.let { add("device_group_name", name) } }.apply {
            roomId?.let {
                add("room_id", it)
            }
        }.add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    override suspend fun toDeleteGroupDevice(
        groupId: String?,
        deletes: Array<out String>?
    ): IAwait<JSONObject> {
        // Removes devices from a group by sending their ids under delete on the shared update
        // path.
        return RxHttp.postJson("/api/app/device_group/update").add("delete", deletes)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    override suspend fun toChangeGroupRoom(
        groupId: String?,
        room_id: String?
    ): IAwait<JSONObject> {
        // Moves a group to another room through room_id on the shared update path.
        return RxHttp.postJson("/api/app/device_group/update").add("room_id", room_id)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    override suspend fun toGroupTiming(
        groupId: String?,
        timer: String?
    ): IAwait<JSONObject> {
        // The timer is sent as an opaque string under timer and passed through unparsed.
        return RxHttp.postJson("/api/app/device_group/update").add("timer", timer)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    override suspend fun getGroupDeviceInfo(groupId: String?): IAwait<GroupDeviceInfoPo> {
        // Group details are decoded straight into GroupDeviceInfoPo.
        return RxHttp.get("/api/app/device_group/info").add("device_group_id", groupId)
            .toResponse<GroupDeviceInfoPo>()
    }

    @Deprecated(message = "失效")
    override suspend fun wechatLogin(
        user_term_version: String?,
        user_privacy_version: String?,
        access_token: String?,
        openid: String?
    ): IAwait<LoginPo> {
        // Marked deprecated. It sends the login bundle plus access_token and openid, with each add
        // inside one apply block.
        return RxHttp.postJson("/api/app/social/wechat/login").apply {
            add("imei", DeviceIdUtils.getClientId())
            add("lang", LanguageUtils.getLanguage())
            add("platform", "android")
            add("lat", GPSUtils.latitude.toString())
            add("lng", GPSUtils.longitude.toString())
            add("package_name", AppUtils.getPackageName())
            add("user_term_version", user_term_version)
            add("user_privacy_version", user_privacy_version)
            add("package_version", AppUtils.getAppVersionCode())
            add("access_token", access_token)
            add("openid", openid)
        }
            .toResponse<LoginPo>()
    }

    override suspend fun wechatLoginByCode(
        user_term_version: String?,
        user_privacy_version: String?,
        code: String?
    ): IAwait<LoginPo> {
        // The code-based variant sends the same bundle as wechatLogin but carries a single code in
        // place of the token pair.
        return RxHttp.postJson("/api/app/social/wechat/code_login").apply {
            add("imei", DeviceIdUtils.getClientId())
            add("lang", LanguageUtils.getLanguage())
            add("platform", "android")
            add("lat", GPSUtils.latitude.toString())
            add("lng", GPSUtils.longitude.toString())
            add("package_name", AppUtils.getPackageName())
            add("user_term_version", user_term_version)
            add("user_privacy_version", user_privacy_version)
            add("package_version", AppUtils.getAppVersionCode())
            add("code", code)
        }
            .toResponse<LoginPo>()
    }

    override suspend fun faceBookLogin(
        user_term_version: String?,
        user_privacy_version: String?,
        access_token: String?,
        facebook_user_id: String?
    ): IAwait<LoginPo> {
        // Prefixes the path with HttpConfig.DOHOME_DNS_DOMAIN instead of using a relative path
        // like most calls, so the host comes from that constant rather than the default base. The
        // body is the login bundle plus access_token and facebook_user_id.
        return RxHttp.postJson(HttpConfig.DOHOME_DNS_DOMAIN + "/api/app/social/facebook/login").apply {
            add("imei", DeviceIdUtils.getClientId())
            add("lang", LanguageUtils.getLanguage())
            add("platform", "android")
            add("lat", GPSUtils.latitude.toString())
            add("lng", GPSUtils.longitude.toString())
            add("package_name", AppUtils.getPackageName())
            add("user_term_version", user_term_version)
            add("user_privacy_version", user_privacy_version)
            add("package_version", AppUtils.getAppVersionCode())
            add("access_token", access_token)
            add("facebook_user_id", facebook_user_id)
        }
            .toResponse<LoginPo>()
    }

    override suspend fun googleLogin(
        user_term_version: String?,
        user_privacy_version: String?,
        id_token: String?,
        google_user_id: String?
    ): IAwait<LoginPo> {
        // Uses the same HttpConfig.DOHOME_DNS_DOMAIN prefix as faceBookLogin and sends a web
        // id_token together with google_user_id.
        return RxHttp.postJson(HttpConfig.DOHOME_DNS_DOMAIN + "/api/app/social/google/login_use_web_id_token").apply {
            add("imei", DeviceIdUtils.getClientId())
            add("lang", LanguageUtils.getLanguage())
            add("platform", "android")
            add("lat", GPSUtils.latitude.toString())
            add("lng", GPSUtils.longitude.toString())
            add("package_name", AppUtils.getPackageName())
            add("user_term_version", user_term_version)
            add("user_privacy_version", user_privacy_version)
            add("package_version", AppUtils.getAppVersionCode())
            add("id_token", id_token)
            add("google_user_id", google_user_id)
        }
            .toResponse<LoginPo>()
    }

    /**
     * Not suspend, so the await can be built outside a coroutine. Awaiting it still requires one.
     */
    override fun getSceneNewList(): IAwait<List<SceneNewPo>> {
        return GetSceneNewListAwait(RxHttp.get("/api/app/scene/list")
            .toResponse<JSONObject>())
    }

    override fun toDeleteScene(sceneId: String): IAwait<JSONObject> {
        // Deletes a scene by its id, and this is also a non-suspend builder.
        return RxHttp.postJson("/api/app/scene/delete").add("scene_id", sceneId)
            .toResponse<JSONObject>()
    }

    override fun toCreateScene(
        sceneName: String,
        sceneCode: String,
        device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?,
        device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?
    ): IAwait<JSONObject> {
        // scene_name and icon_code are always sent. The device and group endpoint arrays are added
        // only when non-null, so a scene can be created with either kind of endpoint, both, or
        // neither.
        return RxHttp.postJson("/api/app/scene/create")
            .add("scene_name", sceneName).add("icon_code", sceneCode).apply {
                device_endpoint?.let {
                    add("device_endpoint", it)
                }
            }.apply {
                device_group_endpoint?.let {
                    add("device_group_endpoint", it)
                }
            }
            .toResponse<JSONObject>()
    }

    override fun toEditScene(
        sceneId: String,
        sceneName: String?,
        sceneCode: String?,
        device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?,
        device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?
    ): IAwait<JSONObject> {
        // Only scene_id is required. Each other field is added only when non-null, so passing just
        // a new name leaves the icon and endpoints out of the body.
        return RxHttp.postJson("/api/app/scene/update").add("scene_id", sceneId)
            .apply {
                sceneName?.let { add("scene_name", it) }
            }.apply {
                sceneCode?.let { add("icon_code", it) }
            }.apply {
                device_endpoint?.let { add("device_endpoint", it) }
            }.apply {
                device_group_endpoint?.let { add("device_group_endpoint", it) }
            }
            .toResponse<JSONObject>()
    }

    override fun toAlexaLink(
        alexaCode: String,
        alexa_redirect_uri: String?
    ): IAwait<JSONObject> {
        // Posts the link code to HttpConfig.API_POST_ALEXA_LINK, and adds the redirect URI only
        // when it is given.
        return RxHttp.postJson(HttpConfig.API_POST_ALEXA_LINK)
            .add("alexa_code", alexaCode).apply {
                alexa_redirect_uri?.let {
                    add("alexa_redirect_uri", it)
                }
            }
            .toResponse<JSONObject>()
    }

    override fun getGoogleLinkAuthCode(): IAwait<JSONObject> {
        // Posts to the same auth-code constant as getAmazonLinkAuthCode, but the client_id "10"
        // and the redirect URI are fixed in code rather than passed in.
        return RxHttp.postJson(HttpConfig.API_POST_ALEXA_LINK_AUTH_CODE)
            .add("client_id", "10")
            .add(
                "redirect_uri",
                "https://oauth-redirect.googleusercontent.com/r/YOUR_PROJECT_ID"
            )
            .toResponse<JSONObject>()
    }

    override fun getAmazonLinkAuthCode(
        redirectUri: String, clientId: String
    ): IAwait<JSONObject> {
        // The caller supplies the client id and redirect URI, which go to
        // HttpConfig.API_POST_ALEXA_LINK_AUTH_CODE.
        return RxHttp.postJson(HttpConfig.API_POST_ALEXA_LINK_AUTH_CODE)
            .add("client_id", clientId)
            .add("redirect_uri", redirectUri)
            .toResponse<JSONObject>()
    }

    override suspend fun getConfigByCurrentDomain(): IAwait<ConfigPo> {
        // stage is "test" when Lg.isDebug is true and "live" otherwise, so debug builds ask for
        // the test configuration. The three config methods send identical parameters and differ
        // only in target: this one uses a relative path on the current base, and the other two use
        // the HttpConfig constants.
        return RxHttp.get("/api/app/config").add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("stage", if (Lg.isDebug) "test" else "live")
            .apply { TimeZone.getDefault()?.id?.let { add("timezone", it) } }
            .toResponse<ConfigPo>()
    }

    override suspend fun getConfigByUs(): IAwait<ConfigPo> {
        // Fetches the same config from the fixed HttpConfig.API_GET_CONFIG_BYUS URL instead of the
        // current base.
        return RxHttp.get(HttpConfig.API_GET_CONFIG_BYUS)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
            .add("stage", if (Lg.isDebug) "test" else "live")
            .apply { TimeZone.getDefault()?.id?.let { add("timezone", it) } }
            .toResponse<ConfigPo>()
    }

    override suspend fun getConfigByCn(): IAwait<ConfigPo> {
        // The same request again, aimed at HttpConfig.API_GET_CONFIG_BYCN.
        return RxHttp.get(HttpConfig.API_GET_CONFIG_BYCN).add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .add("package_name", AppUtils.getPackageName())
        .add("stage", if (Lg.isDebug) "test" else "live")
            .apply { TimeZone.getDefault()?.id?.let { add("timezone", it) } }
            .toResponse<ConfigPo>()
    }

    override suspend fun getTimeZoneList(): IAwait<TimeZoneModelPo> {
        // The timezone list is requested in the current language.
        return RxHttp.get("/api/timezone/list").add("lang", LanguageUtils.getLanguage())
            .toResponse<TimeZoneModelPo>()
    }

    override suspend fun getPushSetting(): IAwait<PushSettingPo> {
        // Reads the push settings, decoded into PushSettingPo.
        return RxHttp.get("/api/app/user/push_setting")
            .toResponse<PushSettingPo>()
    }

    override suspend fun toSetPushSetting(
        push_enable: Boolean?,
        warn_enable: Boolean?,
        info_enable: Boolean?,
        push_duration_enable: Boolean?,
        duration_start_second: Int?,
        duration_end_second: Int?
    ): IAwait<PushSettingPo> {
        // Booleans are sent as 1 or 0, and null arguments are left out, so only the settings
        // passed are changed. For example, (true, null, false, null, null, null) sends
        // {"push_enable":1,"info_enable":0}. The two duration values go through as integers.
        return RxHttp.postJson("/api/app/user/push_setting").apply {
            push_enable?.let {
                add("push_enable", if (it) 1 else 0)
            }
        }.apply {
            warn_enable?.let {
                add("warn_enable", if (it) 1 else 0)
            }
        }.apply {
            info_enable?.let {
                add("info_enable", if (it) 1 else 0)
            }
        }.apply {
            push_duration_enable?.let {
                add("push_duration_enable", if (it) 1 else 0)
            }
        }.apply {
            duration_end_second?.let {
                add("duration_end_second", it)
            }
        }.apply {
            duration_start_second?.let {
                add("duration_start_second", it)
            }
        }
            .toResponse<PushSettingPo>()
    }

    override suspend fun getPushNotifyList(page: Int, pageCount: Int): IAwait<PushMessagePo> {
        // Notification history is paged, with page and page_count sent as query parameters.
        // getPushWranList does the same for warnings.
        return RxHttp.get("/api/app/user/info_log")
            .add("page", page)
            .add("page_count", pageCount)
            .toResponse<PushMessagePo>().newAwait { await() }
    }

    override suspend fun getPushWranList(page: Int, pageCount: Int): IAwait<PushMessagePo> {
        // Same paging as getPushNotifyList, against the warn_log path.
        return RxHttp.get("/api/app/user/warn_log")
            .add("page", page)
            .add("page_count", pageCount)
            .toResponse<PushMessagePo>().newAwait { await() }
    }

    override suspend fun toFixJpushId(fcm_device_token: String?): IAwait<JSONObject> {
        // Sends the fcm_device_token together with client id, language, GPS and timezone. The
        // timezone is added only when the default TimeZone yields an id.
        return RxHttp.postJson("/api/app/user/base_info")
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .apply { TimeZone.getDefault()?.id?.let { add("timezone", it) } }
            .add("fcm_device_token", fcm_device_token)
            .toResponse<JSONObject>()
    }

    override suspend fun toLogout(): IAwait<JSONObject> {
        // Logout sends the client id as imei.
        return RxHttp.postJson("/api/app/user/logout").add("imei", DeviceIdUtils.getClientId())
            .toResponse<JSONObject>()
    }

    override suspend fun toHidePoint(type: Int, params: Map<String, Any>?): IAwait<String> {
        // Uses an HTTP HEAD request, so the reply carries no body and the string result matters
        // only as success or failure of the await. The params map goes under infos, and the
        // version name is attached as well.
        return RxHttp.head("/stat/err.ico")
            .add("type", type)
            .add("infos", params)
            .add("VersionName", AppUtils.getAppVersionName())
            .toStr()
    }

    override suspend fun getVideosList(
        channelId: String?, page: Int, pageCount: Int
    ): IAwait<List<VideoModel>> {
        // The body is read as a raw string and info.list is pulled out by hand, so the response
        // parser used elsewhere is bypassed. If the body has no info.list, the await throws.
        return RxHttp.get("/api/app/device_product_video/list")
            .add("page", page)
            .add("page_count", pageCount)
            .add("channel_id", channelId)
            .toStr()
            .let(::GetVideosListAwait)
    }

    override suspend fun getChannelsList(): IAwait<List<VideoChannel>> {
        // This unwraps the body by hand, as getVideosList does: only info.list is kept and
        // mapped to VideoChannel.
        return ChannelsListAwait(RxHttp.get("/api/app/device_product_video/channel").toStr())
    }

    /**
     * Like and dislike return the raw reply string and take the video id as a String. toVideoShare
     * takes it as an Int.
     */
    override suspend fun toVideoLike(id: String?): IAwait<String> {
        return RxHttp.postJson("/api/app/device_product_video/video_like").add("video_id", id).toStr()
    }

    /**
     * Posts the video id to the dislike path and returns the raw reply string.
     */
    override suspend fun toVideoDisLike(id: String?): IAwait<String> {
        return RxHttp.postJson("/api/app/device_product_video/video_dislike").add("video_id", id).toStr()
    }

    /**
     * Shares a video by its Int id and returns the raw reply string.
     */
    override suspend fun toVideoShare(videoId: Int): IAwait<String> {
        return RxHttp.postJson("/api/app/device_product_video/video_share")
            .add("video_id", videoId)
            .toStr()
    }


    /**
     * Both mission list calls read /api/app/v2/mission/list. This one pages by page number, and
     * getAutoListById filters by device instead.
     */
    override suspend fun getAutoList(page: Int): IAwait<List<MissionsPo>> {
        return AutoListAwait(RxHttp.get("/api/app/v2/mission/list")
            .add("page", page)
            .toResponse<JSONObject>())
    }

    override suspend fun getAutoListById(deviceId: String?): IAwait<List<MissionsPo>> {
        // Filters the mission list by device_id and sends no page.
        return AutoListByIdAwait(RxHttp.get("/api/app/v2/mission/list")
            .add("device_id", deviceId)
            .toResponse<JSONObject>())
    }

    override suspend fun toCreateAuto(params: JSONObject?): IAwait<JSONObject> {
        // addAll copies every top-level key of params into the body, so the caller builds the
        // whole mission payload. toAutoEffectScene and toUpdateAuto work the same way.
        return RxHttp.postJson("/api/app/v2/mission/create").addAll(params)
            .toResponse<JSONObject>()
    }

    override suspend fun toAutoEffectScene(params: JSONObject?): IAwait<JSONObject> {
        // Posts the caller's params as-is to the control execution path.
        return RxHttp.postJson("/api/app/control/execution").addAll(params)
            .toResponse<JSONObject>()
    }

    override suspend fun toDeleteAuto(missionId: Int): IAwait<JSONObject> {
        // Deletes a mission by its Int id on the v2 path.
        return RxHttp.postJson("/api/app/v2/mission/del").add("mission_id", missionId)
            .toResponse<JSONObject>()
    }

    override suspend fun toUpdateAuto(params: JSONObject?): IAwait<JSONObject> {
        // Posts the caller's params as-is to the v2 mission update path.
        return RxHttp.postJson("/api/app/v2/mission/update").addAll(params)
            .toResponse<JSONObject>()
    }

    override suspend fun toFixAuto(
        missionId: Int,
        name: String?,
        enable: Int?
    ): IAwait<JSONObject> {
        // mission_id is always sent. name and the enable flag are added only when non-null, and
        // enable goes out under the key switch.
        return RxHttp.postJson("/api/app/mission/edit").add("mission_id", missionId)
            .apply {
                name?.let {
                    add("name", it)
                }
            }.apply {
                enable?.let {
                    add("switch", it)
                }
            }
            .toResponse<JSONObject>()
    }

    override suspend fun getCitys(country_number_code: String?): IAwait<List<CityPo>> {
        // The country code is sent under number_code, and CityListAwait turns the JSON reply into
        // List<CityPo>.
        return CityListAwait(RxHttp.get("/api/app/city")
            .add("number_code", country_number_code)
            .toResponse<JSONObject>())
    }

    override suspend fun getAutoDeviceConditionById(device_model_id: Int): IAwait<List<AutoConditionPo>> {
        // Fetches the condition choices for one device model id, which
        // GetAutoDeviceConditionByIdAwait returns as a list.
        return GetAutoDeviceConditionByIdAwait(RxHttp.get("/api/app/mission/device_condition")
            .add("device_model_id", device_model_id)
            .toResponse<JSONObject>())
    }

    override suspend fun getAutoDevice(): IAwait<JSONObject> {
        // Returns the raw JSONObject of devices usable as conditions, with no parameters sent.
        return RxHttp.get("/api/app/mission/cnd_device")
            .toResponse<JSONObject>()
    }

    override suspend fun getPositionCity(): IAwait<JSONObject> {
        // Asks for the city at the current GPS position, with the coordinates sent as
        // full-precision strings.
        return RxHttp.get("/api/app/city/info")
            .add("lat", GPSUtils.latitude.toString())
            .add("lng", GPSUtils.longitude.toString())
            .toResponse<JSONObject>()
    }

    override suspend fun toGetHidePoint2(params: JSONObject?): IAwait<String> {
        // Unlike toHidePoint, this is a GET, and it merges every top-level key of params into the
        // query string.
        return RxHttp.get("/stat/err2.ico")
            .addAll(params)
            .toStr()
    }


}
