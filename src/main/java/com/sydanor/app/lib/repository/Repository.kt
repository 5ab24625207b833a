/*
 * Forwards the app's server requests through one facade: Repository implements IHttpModel and
 * hands each call to HttpModel, returning the IAwait it builds. Device lists, rooms, device
 * models, unbinding, logins, DNS, config, user info, channels and videos get extra extension
 * helpers named after the call (OnErrorReturn, NewAwait, Map), most of which receive this
 * repository; the rest pass straight through. Country and city lists come from copies in AppParams
 * when those are set, so a request is built only when no copy exists. The companion holds one
 * shared instance and a set of lazily opened MMKV stores that clearAllMMKV wipes.
 * updateJpushRegisterId is the only method here that launches work on rxLifeScope itself.
 */
package com.sydanor.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpModel
import com.sydanor.app.lib.http.IHttpModel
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
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.rxlife.coroutine.RxLifeScope
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import rxhttp.IAwait
import rxhttp.flowOn
import rxhttp.retry
import rxhttp.timeout

/**
 * rxLifeScope is kept so work can be launched from non-suspend code; in this class only
 * updateJpushRegisterId uses it, while every other method leaves awaiting to its caller.
 */
class Repository(val rxLifeScope: RxLifeScope) : IHttpModel {

    companion object {

        @Volatile
        private var repository: Repository? = null
        /**
         * The property globalRepository below has a JVM getter named getGlobalRepository, which
         * would clash with this function's JVM name, so this function is renamed to
         * globalRepositoryOf for Java callers.
         */
        @JvmName("globalRepositoryOf")
        fun getGlobalRepository(): Repository {
            // Lock-free check so that, once the instance exists, callers skip synchronization
            // entirely.
            if (repository == null) {
                synchronized(Repository::class.java) {
                    // Checked again under the lock because two threads can both pass the first
                    // check; only the first to enter creates the instance, so a second RxLifeScope
                    // and Repository are never made.
                    if (repository == null) {
                        val rxLifeScope = RxLifeScope()
                        repository = Repository(rxLifeScope)
                    }
                }
            }
            // The !! cannot fail here: this field is only ever assigned a new Repository, and
            // nothing in this class sets it back to null.
            return repository!!
        }

        /**
         * Kotlin-side alias; each read goes through getGlobalRepository, so it returns the same
         * single instance.
         */
        val globalRepository: Repository
            get() = getGlobalRepository()



        @JvmStatic
        val syncBleDeviceOfflineMMKV: MMKV by lazy {
            // If the factory returns null, the !! throws NullPointerException on first access, and
            // a later access runs the initializer again because a failed lazy is not cached.
            SyncBleDeviceOfflineMMKVFactory()!!
        }

        @JvmStatic
        val localBleDeviceMMKV: MMKV by lazy {
            LocalBleDeviceMMKVFactory()!!
        }

        @JvmStatic
        val localMacaddressMMKV: MMKV by lazy {
            LocalMacaddressMMKVFactory()!!
        }

        @JvmStatic
        val httpMMKV: MMKV by lazy {
            HttpMMKVFactory()!!
        }

        @JvmStatic
        val localSceneMMKV: MMKV by lazy {
            LocalSceneMMKVFactory()!!
        }

        @JvmStatic
        val wifiMMKV: MMKV by lazy {
            WifiMMKVFactory()!!
        }

        @JvmStatic
        val deviceLocalStateMMKV: MMKV by lazy {
            DeviceLocalStateMMKVFactory()!!
        }

        @JvmStatic
        val thirdDeviceLocalMMKV: MMKV by lazy {
            ThirdDeviceLocalMMKVFactory()!!
        }
        /**
         * wifiMMKV, thirdDeviceLocalMMKV and backLoginNoClearDataMMKV are not touched by
         * clearAllMMKV, so their contents outlive it.
         */
        @JvmStatic
        val backLoginNoClearDataMMKV: MMKV by lazy {
            BackLoginNoClearDataMMKVFactory()!!
        }

        /**
         * Wipes six of the named stores plus MMKV's default store in three passes, clearAll, then
         * clearMemoryCache, then commit, each pass over the same stores in the same order. It then
         * calls setLoginInfo(null) on the shared instance, but only if getGlobalRepository has
         * already created one; a Repository built directly with its constructor is not reached.
         */
        @JvmStatic
        fun clearAllMMKV() {
            // Reading a lazy store here opens it through its factory if nothing has used it yet,
            // so calling this early still initializes all six.
            com.sydanor.app.lib.repository.Repository.Companion.localBleDeviceMMKV?.clearAll()
            com.sydanor.app.lib.repository.Repository.Companion.localMacaddressMMKV?.clearAll()
            com.sydanor.app.lib.repository.Repository.Companion.httpMMKV?.clearAll()
            com.sydanor.app.lib.repository.Repository.Companion.localSceneMMKV?.clearAll()
            com.sydanor.app.lib.repository.Repository.Companion.deviceLocalStateMMKV?.clearAll()
            com.sydanor.app.lib.repository.Repository.Companion.syncBleDeviceOfflineMMKV?.clearAll()
            //清理每次登陆需要清理的数据
            MMKV.defaultMMKV()?.clearAll()
            // Second pass runs only after every store has been cleared, dropping each store's
            // in-memory cache.
            com.sydanor.app.lib.repository.Repository.Companion.localBleDeviceMMKV?.clearMemoryCache()
            com.sydanor.app.lib.repository.Repository.Companion.localMacaddressMMKV?.clearMemoryCache()
            com.sydanor.app.lib.repository.Repository.Companion.httpMMKV?.clearMemoryCache()
            com.sydanor.app.lib.repository.Repository.Companion.localSceneMMKV?.clearMemoryCache()
            com.sydanor.app.lib.repository.Repository.Companion.deviceLocalStateMMKV?.clearMemoryCache()
            com.sydanor.app.lib.repository.Repository.Companion.syncBleDeviceOfflineMMKV?.clearMemoryCache()
            MMKV.defaultMMKV()?.clearMemoryCache()
            // Final pass commits each store after it has been cleared and its cache dropped.
            com.sydanor.app.lib.repository.Repository.Companion.localBleDeviceMMKV?.commit()
            com.sydanor.app.lib.repository.Repository.Companion.localMacaddressMMKV?.commit()
            com.sydanor.app.lib.repository.Repository.Companion.httpMMKV?.commit()
            com.sydanor.app.lib.repository.Repository.Companion.localSceneMMKV?.commit()
            com.sydanor.app.lib.repository.Repository.Companion.deviceLocalStateMMKV?.commit()
            com.sydanor.app.lib.repository.Repository.Companion.syncBleDeviceOfflineMMKV?.commit()
            MMKV.defaultMMKV()?.commit()
            //清理每次登陆需要清理的数据
            repository?.setLoginInfo(null)
        }
    }

    /**
     * delegate is the HttpModel value itself, so methods that call HttpModel directly and those
     * going through delegate reach the same target.
     */
    private val delegate = HttpModel
    /**
     * The order of the chain matters: the error fallback wraps the raw request, flowOn then runs
     * that wrapped await on Dispatchers.IO, and the outer NewAwait helper wraps the result outside
     * that dispatcher switch. The same three-step shape is repeated for user devices, rooms,
     * device models and unbinding below.
     */
    override suspend fun getUserGroupDeviceList(): IAwait<UserDevicesPo> {
        return delegate.getUserGroupDeviceList()
            .userGroupDeviceListOnErrorReturn(this)
            .flowOn(Dispatchers.IO)
            .userGroupDeviceListNewAwait()
    }

    /**
     * Same chain as getUserGroupDeviceList, using the user-device helpers.
     */
    override suspend fun getUserDeviceList(): IAwait<UserDevicesPo> {
        return delegate.getUserDeviceList()
            .userDeviceListOnErrorReturn(this)
            .flowOn(Dispatchers.IO)
            .userDeviceListNewAwait()
    }

    /**
     * Same chain with the room helpers; the result is a list of RoomPo.
     */
    override suspend fun getRoomList(): IAwait<List<RoomPo>> {
        return delegate.getRoomList()
            .roomListOnErrorReturn(this)
            .flowOn(Dispatchers.IO)
            .roomListNewAwait()
    }

    /**
     * Same chain for device models; the fallback helper receives this repository.
     */
    override suspend fun getAllDeviceModel(): IAwait<List<DeviceModelPo>> {
        return delegate.getAllDeviceModel().allDeviceModelOnErrorReturn(this)
            .flowOn(Dispatchers.IO)
            .allDeviceModelNewAwait()
    }

    /**
     * V2 variant of getAllDeviceModel, built the same way with the V2 helpers.
     */
    override suspend fun getAllDeviceModelV2(): IAwait<List<DeviceModelV2Po>> {
        return delegate.getAllDeviceModelV2().allDeviceModelV2OnErrorReturn(this)
            .flowOn(Dispatchers.IO)
            .allDeviceModelV2NewAwait()
    }

    /**
     * Unlike the list methods, both the fallback and the final helper are given deviceId along
     * with this repository.
     */
    override suspend fun toUnbindDevice(
        deviceId: String?,
        deviceKey: String?
    ): IAwait<JSONObject> {
        return delegate.toUnbindDevice(deviceId, deviceKey)
            .toUnbindDeviceOnErrorReturn(this, deviceId)
            .flowOn(Dispatchers.IO)
            .toUnbindDeviceNewAwait(this, deviceId)
    }


    /**
     * Login requests get only their NewAwait helper with this repository; there is no error
     * fallback and no flowOn step, so the await runs in the caller's context.
     */
    override suspend fun toLoginTemp(
        passwd: String?,
        user_term_version: String?,
        user_privacy_version: String?,
        country_number_code: String?
    ): IAwait<LoginPo> {
        return delegate.toLoginTemp(
            passwd,
            user_term_version,
            user_privacy_version,
            country_number_code
        ).toLoginTempNewAwait(this)
    }

    /**
     * Same shape as toLoginTemp, with the email added in front of the shared login fields.
     */
    override suspend fun toLoginByEmail(
        email: String?,
        passwd: String?,
        user_term_version: String?,
        user_privacy_version: String?,
        country_number_code: String?
    ): IAwait<LoginPo> {
        return delegate.toLoginByEmail(
            email,
            passwd,
            user_term_version,
            user_privacy_version,
            country_number_code
        ).toLoginByEmailNewAwait(this)
    }

    /**
     * Same shape as toLoginByEmail, with a phone number in place of the email.
     */
    override suspend fun toLoginByPhone(
        phone: String?,
        passwd: String?,
        user_term_version: String?,
        user_privacy_version: String?,
        country_number_code: String?
    ): IAwait<LoginPo> {
        return delegate.toLoginByPhone(
            phone,
            passwd,
            user_term_version,
            user_privacy_version,
            country_number_code
        ).toLoginByPhoneNewAwait(this)
    }

    /**
     * The branch is chosen by AppParams.agreement.isLocal: when isLocal is false,
     * privacyAgreementLocal() on that object supplies the result; when it is true, a request is
     * built and passed through privacyAgreementMap and then privacyAgreementNewAwait.
     */
    override suspend fun getPrivacyAgreement(): IAwait<AgreementPo> {
        val agreementPo = AppParams.agreement
        //判断是否本地
        if (!agreementPo.isLocal) {
            return agreementPo.privacyAgreementLocal()
        } else {
            return HttpModel.getPrivacyAgreement()
                .privacyAgreementMap()
                .privacyAgreementNewAwait()
        }
    }

    /**
     * When AppParams.countryPo is already set, the cached value is returned and no request is
     * made. Otherwise the request is awaited here and its result stored in AppParams.countryPo, so
     * later calls take the cached branch. If that await throws, the exception leaves this method
     * and nothing is cached.
     */
    override suspend fun getCountryList():IAwait<CountryPo> {
        //有缓存
        return AppParams.countryPo?.countryListCached()
            ?: HttpModel.getCountryList().also { it ->
                AppParams.countryPo = it.await()
            }
    }

    /**
     * getDnsDomain and getDnsDomainByCn build the same HttpModel.getDnsDomain() request; they
     * differ only in the helper that wraps it.
     */
    override suspend fun getDnsDomain(): IAwait<DomainDnsPo> {
        return HttpModel.getDnsDomain()
            .dnsDomainNewAwait(this)
    }

    /**
     * Same request as getDnsDomain, finished by the ByCn helper instead.
     */
    override suspend fun getDnsDomainByCn(): IAwait<DomainDnsPo> {
        return HttpModel.getDnsDomain()
            .dnsDomainByCnNewAwait(this)
    }


    /**
     * Returns the request as built, with no NewAwait helper, unlike the other login methods here.
     */
    override suspend fun wechatLoginByCode(
        user_term_version: String?,
        user_privacy_version: String?,
        code: String?
    ): IAwait<LoginPo> {
        return delegate.wechatLoginByCode(
            user_term_version,
            user_privacy_version,
            code
        )
    }

    /**
     * Marked deprecated, so Kotlin callers get a compiler warning; the call still goes out through
     * HttpModel.wechatLogin and its NewAwait helper.
     */
    @Deprecated(message = "失效")
    override suspend fun wechatLogin(
        user_term_version: String?,
        user_privacy_version: String?,
        access_token: String?,
        openid: String?
    ): IAwait<LoginPo> {
        return HttpModel.wechatLogin(
            user_term_version,
            user_privacy_version,
            access_token,
            openid
        ).wechatLoginNewAwait(this)
    }

    /**
     * Same shape as wechatLogin: the access token and openid are passed on, and the faceBook
     * helper receives this repository.
     */
    override suspend fun faceBookLogin(
        user_term_version: String?,
        user_privacy_version: String?,
        access_token: String?,
        openid: String?
    ): IAwait<LoginPo> {
        return HttpModel.faceBookLogin(
            user_term_version,
            user_privacy_version,
            access_token,
            openid
        ).faceBookLoginNewAwait(this)
    }

    /**
     * Takes an ID token and a Google user id rather than an access token and openid; otherwise
     * built like the other third-party logins.
     */
    override suspend fun googleLogin(
        user_term_version: String?,
        user_privacy_version: String?,
        id_token: String?,
        google_user_id: String?
    ): IAwait<LoginPo> {
        return HttpModel.googleLogin(
            user_term_version,
            user_privacy_version,
            id_token,
            google_user_id
        ).googleLoginNewAwait(this)
    }

    /**
     * CN and US config use separate requests and separate helpers; getConfigByCurrentDomain
     * further down is a plain pass-through with no helper.
     */
    override suspend fun getConfigByCn(): IAwait<ConfigPo> {
        return HttpModel.getConfigByCn().configByCnNewAwait(this)
    }

    override suspend fun getConfigByUs(): IAwait<ConfigPo> {
        return HttpModel.getConfigByUs().configByUsNewAwait(this)
    }


    /**
     * User info gets only the NewAwait helper, with no fallback and no dispatcher switch.
     */
    override suspend fun getUserInfo(): IAwait<UserInfoPo> {
        return delegate.getUserInfo().userInfoNewAwait(this)
    }


    /**
     * Fire-and-forget: the method returns before the token arrives. When Firebase supplies it, a
     * coroutine on rxLifeScope sends it through toFixJpushId and ignores the response.
     */
    fun updateJpushRegisterId() {
        // The token is delivered asynchronously to this listener on whatever thread the Task API
        // chooses, so the request itself is started from a coroutine rather than inline.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed token fetch ends the attempt silently; nothing is retried until this
                // method is called again.
                return@OnCompleteListener
            }

            // Get the push token
            val registrationId = task.result

            // launch is needed because the listener is not a suspend context and toFixJpushId is a
            // suspend function.
            rxLifeScope.launch {
                // A null token skips the request entirely.
                registrationId?.also {
                    // retry(2) allows up to two more attempts, so at most three requests;
                    // timeout(5000) wraps the whole retrying await, so all attempts together share
                    // one 5000 ms limit.
                    delegate.toFixJpushId(it)
                        .retry(2)
                        .timeout(5000)
                        .await()
                }
            }

        })
    }


    /**
     * Channel list gets only its NewAwait helper, which receives this repository.
     */
    override suspend fun getChannelsList(): IAwait<List<VideoChannel>> {
        return HttpModel.getChannelsList().channelsListNewAwait(this)
    }

    override suspend fun getVideosList(
        channelId: String?,
        page: Int,
        pageCount: Int
    ): IAwait<List<VideoModel>> {
        // page is passed twice: once to build the request and again to the helper along with this
        // repository.
        return delegate.getVideosList(channelId, page, pageCount).videosListNewAwait(page, this)
    }

    /**
     * A cached AppParams.citys short-circuits the request. Unlike getCountryList, this method does
     * not store a freshly fetched list back into AppParams.
     */
    override suspend fun getCitys(country_number_code: String?): IAwait<List<CityPo>> {
        return AppParams.citys?.citysCached() ?: delegate.getCitys(country_number_code).citysNewAwait()
    }

    /**
     * Verification-code checks return the raw Boolean request from HttpModel with no wrapping;
     * function is passed through unchanged.
     */
    override suspend fun checkEmailVerificationCode(
        mail: String?,
        code: String?,
        function: Int
    ): IAwait<Boolean> {
        return delegate.checkEmailVerificationCode(mail, code, function)
    }

    /**
     * Same as checkEmailVerificationCode, plus the country number code.
     */
    override suspend fun checkPhoneVerificationCode(
        phone: String?,
        code: String?,
        function: Int,
        country_number_code: String?
    ): IAwait<Boolean> {
        return delegate.checkPhoneVerificationCode(phone, code, function, country_number_code)
    }

    /**
     * Not suspend, so the IAwait can be built outside a coroutine; awaiting it still needs one.
     * The same holds for the other non-suspend pass-throughs here (Google link code,
     * getSceneNewList, Alexa link and the scene create, edit and delete calls).
     */
    override fun getAmazonLinkAuthCode(redirectUri: String, clientId: String): IAwait<JSONObject> {
        return delegate.getAmazonLinkAuthCode(redirectUri, clientId)
    }

    /**
     * From here on, the methods forward their arguments unchanged to HttpModel and return its
     * IAwait as is, with no error fallback, dispatcher switch or helper.
     */
    override suspend fun getAppVersionInfo(): IAwait<AppUpdatePo> {
        return delegate.getAppVersionInfo()
    }

    override suspend fun getAuthCode(): IAwait<String> {
        return delegate.getAuthCode()
    }

    override suspend fun getAutoDevice(): IAwait<JSONObject> {
        return delegate.getAutoDevice()
    }

    override suspend fun getAutoDeviceConditionById(device_model_id: Int): IAwait<List<AutoConditionPo>> {
        return delegate.getAutoDeviceConditionById(device_model_id)
    }

    /**
     * page is passed as given; no paging state is kept here.
     */
    override suspend fun getAutoList(page: Int): IAwait<List<MissionsPo>> {
        return delegate.getAutoList(page)
    }

    override suspend fun getAutoListById(deviceId: String?): IAwait<List<MissionsPo>> {
        return delegate.getAutoListById(deviceId)
    }

    override suspend fun getConfigByCurrentDomain(): IAwait<ConfigPo> {
        return delegate.getConfigByCurrentDomain()
    }

    override suspend fun getDviceInfo(deviceId: String?): IAwait<DeviceInfoPo> {
        return delegate.getDviceInfo(deviceId)
    }

    override suspend fun getFirmwareVerInfo(productId: String?): IAwait<FirmwareVersionInfoPo> {
        return delegate.getFirmwareVerInfo(productId)
    }

    override fun getGoogleLinkAuthCode(): IAwait<JSONObject> {
        return delegate.getGoogleLinkAuthCode()
    }

    override suspend fun getGroupDeviceInfo(groupId: String?): IAwait<GroupDeviceInfoPo> {
        return delegate.getGroupDeviceInfo(groupId)
    }

    override suspend fun getPositionCity(): IAwait<JSONObject> {
        return delegate.getPositionCity()
    }

    override suspend fun getPushNotifyList(page: Int, pageCount: Int): IAwait<PushMessagePo> {
        return delegate.getPushNotifyList(page, pageCount)
    }

    override suspend fun getPushSetting(): IAwait<PushSettingPo> {
        return delegate.getPushSetting()
    }

    override suspend fun getPushWranList(page: Int, pageCount: Int): IAwait<PushMessagePo> {
        return delegate.getPushWranList(page, pageCount)
    }

    override suspend fun getSceneList(): IAwait<List<SceneNewPo>> {
        return delegate.getSceneList()
    }

    /**
     * Unlike getSceneList just above, this one is not suspend.
     */
    override fun getSceneNewList(): IAwait<List<SceneNewPo>> {
        return delegate.getSceneNewList()
    }

    /** getSceneNewList() in the property form some callers use. */
    val sceneNewList: IAwait<List<SceneNewPo>>
        /**
         * The getter is renamed for the JVM because its default name, getSceneNewList, would clash
         * with the function above.
         */
        @JvmName("sceneNewListAwait") get() = getSceneNewList()

    override suspend fun getServerTimestamp(): IAwait<Int> {
        return delegate.getServerTimestamp()
    }

    override suspend fun getSigleModelInfo(produceId: String?): IAwait<DeviceInfoPo> {
        return delegate.getSigleModelInfo(produceId)
    }

    override suspend fun getSupportPidList(): IAwait<List<String>> {
        return delegate.getSupportPidList()
    }

    override suspend fun getTimeZoneList(): IAwait<TimeZoneModelPo> {
        return delegate.getTimeZoneList()
    }

    override suspend fun getVideoImageInfo(deviceId: String?, sessionid: String?): IAwait<JSONObject> {
        return delegate.getVideoImageInfo(deviceId, sessionid)
    }

    override suspend fun toAddBindDevice(
        deviceId: String?,
        deviceKey: String?,
        produceId: String?,
        version: String?,
        additional_detail: JSONObject?
    ): IAwait<JSONObject> {
        return delegate.toAddBindDevice(deviceId, deviceKey, produceId, version, additional_detail)
    }

    override suspend fun toAddGroupDevice(
        groupId: String?,
        adds: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toAddGroupDevice(groupId, adds)
    }

    override suspend fun toAddRoom(name: String?): IAwait<JSONObject> {
        return delegate.toAddRoom(name)
    }

    override suspend fun toAddRoomDevice(
        roomId: String?,
        deviceIds: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toAddRoomDevice(roomId, deviceIds)
    }

    override suspend fun toAddRoomDeviceGroup(
        roomId: String?,
        groupIds: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toAddRoomDeviceGroup(roomId, groupIds)
    }

    /**
     * alexaCode is non-null while the redirect URI may be null; both go through unchanged.
     */
    override fun toAlexaLink(alexaCode: String, alexa_redirect_uri: String?): IAwait<JSONObject> {
        return delegate.toAlexaLink(alexaCode, alexa_redirect_uri)
    }

    override suspend fun toAutoEffectScene(params: JSONObject?): IAwait<JSONObject> {
        return delegate.toAutoEffectScene(params)
    }

    override suspend fun toBindEmail(email: String?, code: String?, pwd: String?): IAwait<JSONObject> {
        return delegate.toBindEmail(email, code, pwd)
    }

    override suspend fun toBindPhone(
        phone: String?,
        code: String?,
        country_number: String?,
        pwd: String?
    ): IAwait<JSONObject> {
        return delegate.toBindPhone(phone, code, country_number, pwd)
    }

    override suspend fun toBindShareDevice(deviceId: String?, deviceKey: String?): IAwait<JSONObject> {
        return delegate.toBindShareDevice(deviceId, deviceKey)
    }

    override suspend fun toChangeGroupRoom(groupId: String?, room_id: String?): IAwait<JSONObject> {
        return delegate.toChangeGroupRoom(groupId, room_id)
    }

    override suspend fun toCheckPwd(pwd: String?): IAwait<JSONObject> {
        return delegate.toCheckPwd(pwd)
    }

    override suspend fun toCreateAuto(params: JSONObject?): IAwait<JSONObject> {
        return delegate.toCreateAuto(params)
    }

    override suspend fun toCreateGroup(
        deviceIds: Array<out String>?,
        groupName: String?
    ): IAwait<JSONObject> {
        return delegate.toCreateGroup(deviceIds, groupName)
    }

    /**
     * Scene name and code are required here, while toEditScene below takes them as nullable.
     */
    override fun toCreateScene(
        sceneName: String,
        sceneCode: String,
        device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?,
        device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?
    ): IAwait<JSONObject> {
        return delegate.toCreateScene(sceneName, sceneCode, device_endpoint, device_group_endpoint)
    }

    override suspend fun toDeleteAccount(): IAwait<JSONObject> {
        return delegate.toDeleteAccount()
    }

    override suspend fun toDeleteAuto(missionId: Int): IAwait<JSONObject> {
        return delegate.toDeleteAuto(missionId)
    }

    override suspend fun toDeleteGroup(groupId: String?): IAwait<JSONObject> {
        return delegate.toDeleteGroup(groupId)
    }

    override suspend fun toDeleteGroupDevice(
        groupId: String?,
        deletes: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toDeleteGroupDevice(groupId, deletes)
    }

    /**
     * roomId is an Int here, while the other room calls take it as a String.
     */
    override suspend fun toDeleteRoom(roomId: Int): IAwait<JSONObject> {
        return delegate.toDeleteRoom(roomId)
    }

    override suspend fun toDeleteRoomDevice(
        roomId: String?,
        deviceIds: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toDeleteRoomDevice(roomId, deviceIds)
    }

    override suspend fun toDeleteRoomDeviceGroup(
        roomId: String?,
        groupIds: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toDeleteRoomDeviceGroup(roomId, groupIds)
    }

    /**
     * sceneId is a non-null String, unlike most ids in this class.
     */
    override fun toDeleteScene(sceneId: String): IAwait<JSONObject> {
        return delegate.toDeleteScene(sceneId)
    }

    override suspend fun toDeviceDetails(deviceId: String?, deviceName: String?): IAwait<JSONObject> {
        return delegate.toDeviceDetails(deviceId, deviceName)
    }

    override suspend fun toEditRoomName(roomId: String?, room_name: String?): IAwait<JSONObject> {
        return delegate.toEditRoomName(roomId, room_name)
    }

    override fun toEditScene(
        sceneId: String,
        sceneName: String?,
        sceneCode: String?,
        device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?,
        device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?
    ): IAwait<JSONObject> {
        return delegate.toEditScene(sceneId, sceneName, sceneCode, device_endpoint, device_group_endpoint)
    }

    override suspend fun toFixAuto(
        missionId: Int,
        name: String?,
        enable: Int?
    ): IAwait<JSONObject> {
        return delegate.toFixAuto(missionId, name, enable)
    }

    override suspend fun toFixDeviceMpaas(
        deviceId: String?,
        deviceName: String?,
        mpaasUrl: String?
    ): IAwait<JSONObject> {
        return delegate.toFixDeviceMpaas(deviceId, deviceName, mpaasUrl)
    }

    override suspend fun toFixDeviceProperty(
        deviceId: String?,
        deviceName: String?,
        roomId: String?,
        mpaasUrl: String?
    ): IAwait<JSONObject> {
        return delegate.toFixDeviceProperty(deviceId, deviceName, roomId, mpaasUrl)
    }

    override suspend fun toFixGroup(
        groupId: String?,
        name: String?,
        roomId: String?,
        adds: Array<out String>?,
        deletes: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toFixGroup(groupId, name, roomId, adds, deletes)
    }

    override suspend fun toFixGroupName(groupId: String?, groupName: String?): IAwait<JSONObject> {
        return delegate.toFixGroupName(groupId, groupName)
    }

    /**
     * This is the same request updateJpushRegisterId sends, but called directly it has no retry or
     * timeout.
     */
    override suspend fun toFixJpushId(jpush_registration_id: String?): IAwait<JSONObject> {
        return delegate.toFixJpushId(jpush_registration_id)
    }

    override suspend fun toFixPwd(oldPwd: String?, newPwd: String?): IAwait<JSONObject> {
        return delegate.toFixPwd(oldPwd, newPwd)
    }

    override suspend fun toFixRoomDevice(
        roomId: String?,
        room_name: String?,
        add: Array<out String>?,
        delete: Array<out String>?,
        addg: Array<out String>?,
        deleteg: Array<out String>?
    ): IAwait<JSONObject> {
        return delegate.toFixRoomDevice(roomId, room_name, add, delete, addg, deleteg)
    }

    override suspend fun toFixUserName(name: String?): IAwait<JSONObject> {
        return delegate.toFixUserName(name)
    }

    override suspend fun toGetBindEmailCode(email: String?): IAwait<JSONObject> {
        return delegate.toGetBindEmailCode(email)
    }

    override suspend fun toGetBindPhoneCode(phone: String?, countryNumber: String?): IAwait<JSONObject> {
        return delegate.toGetBindPhoneCode(phone, countryNumber)
    }

    override suspend fun toGetHidePoint2(params: JSONObject?): IAwait<String> {
        return delegate.toGetHidePoint2(params)
    }

    override suspend fun toGroupTiming(groupId: String?, timer: String?): IAwait<JSONObject> {
        return delegate.toGroupTiming(groupId, timer)
    }

    /**
     * params may be null and is forwarded as is, together with the numeric type.
     */
    override suspend fun toHidePoint(type: Int, params: Map<String, Any>?): IAwait<String> {
        return delegate.toHidePoint(type, params)
    }

    /**
     * Only the request is made here; no local store is cleared, which is left to clearAllMMKV.
     */
    override suspend fun toLogout(): IAwait<JSONObject> {
        return delegate.toLogout()
    }

    override suspend fun toRegisterByEmail(
        code: String?,
        email: String?,
        passwd: String?,
        countryNumber: String?,
        user_term_version: String?,
        user_privacy_version: String?
    ): IAwait<JSONObject> {
        return delegate.toRegisterByEmail(
            code,
            email,
            passwd,
            countryNumber,
            user_term_version,
            user_privacy_version
        )
    }

    override suspend fun toRegisterByPhone(
        code: String?,
        phone: String?,
        passwd: String?,
        countryNumber: String?,
        user_term_version: String?,
        user_privacy_version: String?
    ): IAwait<JSONObject> {
        return delegate.toRegisterByPhone(
            code,
            phone,
            passwd,
            countryNumber,
            user_term_version,
            user_privacy_version
        )
    }

    override suspend fun toResetPwdByEmail(
        mail: String?,
        code: String?,
        password: String?
    ): IAwait<JSONObject> {
        return delegate.toResetPwdByEmail(mail, code, password)
    }

    override suspend fun toResetPwdByPhone(
        phone: String?,
        code: String?,
        password: String?,
        country_number: String?
    ): IAwait<JSONObject> {
        return delegate.toResetPwdByPhone(phone, code, password, country_number)
    }

    override suspend fun toSendEmailCodeWithForget(mail: String?): IAwait<JSONObject> {
        return delegate.toSendEmailCodeWithForget(mail)
    }

    override suspend fun toSendEmailCodeWithRegister(
        mail: String?,
        country_number_code: String?
    ): IAwait<JSONObject> {
        return delegate.toSendEmailCodeWithRegister(mail, country_number_code)
    }

    override suspend fun toSendPhoneCodeWithForget(phone: String?, country_number: String?): IAwait<JSONObject> {
        return delegate.toSendPhoneCodeWithForget(phone, country_number)
    }

    override suspend fun toSendPhoneCodeWithRegister(
        phone: String?,
        country_number_code: String?
    ): IAwait<JSONObject> {
        return delegate.toSendPhoneCodeWithRegister(phone, country_number_code)
    }

    /**
     * All six settings are nullable and go through unchanged, so this method fills in no defaults.
     */
    override suspend fun toSetPushSetting(
        push_enable: Boolean?,
        warn_enable: Boolean?,
        info_enable: Boolean?,
        push_duration_enable: Boolean?,
        duration_start_second: Int?,
        duration_end_second: Int?
    ): IAwait<PushSettingPo> {
        return delegate.toSetPushSetting(
            push_enable,
            warn_enable,
            info_enable,
            push_duration_enable,
            duration_start_second,
            duration_end_second
        )
    }

    /**
     * timezoneChangeByUser is a plain Int passed through as given.
     */
    override suspend fun toTimeZone(timeZone: String?, timezoneChangeByUser: Int): IAwait<JSONObject> {
        return delegate.toTimeZone(timeZone, timezoneChangeByUser)
    }

    override suspend fun toUpdateAuto(params: JSONObject?): IAwait<JSONObject> {
        return delegate.toUpdateAuto(params)
    }

    override suspend fun toUpdateFirmwareVerInfo(
        deviceId: String?,
        firmwareVersion: String?
    ): IAwait<JSONObject> {
        return delegate.toUpdateFirmwareVerInfo(deviceId, firmwareVersion)
    }

    override suspend fun toUploadHeadPic(base64: String?): IAwait<JSONObject> {
        return delegate.toUploadHeadPic(base64)
    }

    override suspend fun toVideoDisLike(id: String?): IAwait<String> {
        return delegate.toVideoDisLike(id)
    }

    override suspend fun toVideoLike(id: String?): IAwait<String> {
        return delegate.toVideoLike(id)
    }

    /**
     * videoId is an Int here, while toVideoLike and toVideoDisLike take a String id.
     */
    override suspend fun toVideoShare(videoId: Int): IAwait<String> {
        return delegate.toVideoShare(videoId)
    }


}
