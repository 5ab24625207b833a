// Stand-in for the cloud HTTP API (a host, not a library): a small HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) answering the paths HttpModel and the app widgets call, in the {ret, desc, info}
// envelope, and the models' icons (PNG). Every answer is computed from in-memory state that the requests change: accounts and passwords,
// verification codes (the code it "sent" is logged and given by sentCode(), so a test or a person can type it),
// login tokens (ret 9 for a missing or unknown one), devices bound and shared, rooms, groups, scenes,
// automations, push settings and messages, the newest app version, and its catalog (CloudCatalog). The config and DNS answers name
// this server itself. The app is pointed at it by its own setting: "__debug_url" (see AppParams.isTestServer).
// As the app takes the suggested domain as "https://<suggest>", the same API is also served over TLS on a
// second port, with a certificate made at start; trust() lets an OkHttp client accept it.
package com.sydanor.standin.server

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.sydanor.common.utils.Lg
import com.sydanor.standin.WifiDeviceStandIn
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class CloudServer private constructor(
    private val http: HttpServer,
    private val https: HttpsServer,
    private val clientCertificates: HandshakeCertificates
) : Closeable {

    /** The base URL to put under "__debug_url". */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** The same API over TLS: the domain the config and DNS answers suggest. */
    val secureUrl: String get() = "https://127.0.0.1:${https.address.port}"

    /** Makes [builder]'s client trust this server's certificate (and the platform's). */
    fun trust(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager)

    /** Host and port the login answers and the device records hand out for the device messaging channel. */
    @Volatile
    var tcpHost: String = "127.0.0.1"

    @Volatile
    var tcpPort: Int = 0

    private class ApiError(val ret: String, val desc: String) : Exception(desc)

    private class Account(
        val uid: Int, var mail: String?, var phone: String?, var countryNumberCode: String?, var passwd: String?,
        val social: String? = null, val temp: Boolean = false
    ) {
        var nickname: String? = null
        var avatar: String? = null
        var timezone: String = TimeZone.getDefault().id
        /** The zone was chosen by the user (timezone_change_by_user 1): the phone's automatic upload (0) keeps it. */
        var timezoneByUser = false
        var baseInfo = JSONObject()
        var authCode: String? = null
        var pushSetting = JSONObject().fluentPut("push_enable", 1).fluentPut("info_enable", 1)
            .fluentPut("warn_enable", 1).fluentPut("push_duration_enable", 0)
            .fluentPut("duration_start_second", 0).fluentPut("duration_end_second", 0)
        val infoLog = mutableListOf<JSONObject>()
        val warnLog = mutableListOf<JSONObject>()
    }

    private class Device(val id: String, val key: String, val productId: String?, var owner: Int) {
        var name: String? = null
        var roomId: Int? = null
        var mpassUrl: String? = null
        var firmwareVersion: String? = null
        var additionalDetail: JSONObject? = null
        var bindTimestamp = now()
        val sharedWith = mutableSetOf<Int>()
        var state = JSONObject().fluentPut("online", false)
    }

    private class Group(val id: String, val owner: Int, var name: String?, val deviceIds: MutableList<String>) {
        var roomId: Int? = null
        var timer: String? = null
    }

    private class Room(val id: Int, val owner: Int, var name: String?) {
        val deviceIds = mutableListOf<String>()
        val groupIds = mutableListOf<String>()
    }

    private class Call(val params: JSONObject, val uid: Int?) {
        fun str(key: String): String? = params.getString(key)
        fun need(key: String): String = str(key)?.takeIf { it.isNotEmpty() } ?: throw ApiError("0", "missing $key")
        fun user(): Int = uid ?: throw ApiError("9", "token invalid, please log in again")
        fun ids(key: String): List<String> = when (val v = params[key]) {
            null -> emptyList()
            is Collection<*> -> v.mapNotNull { it?.toString() }
            is String -> if (v.startsWith("[")) JSON.parseArray(v).map { it.toString() } else v.split(",")
            else -> listOf(v.toString())
        }
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val catalog = CloudCatalog { url }
    private val accounts = mutableListOf<Account>()
    private val tokens = HashMap<String, Int>()
    private val codes = HashMap<String, String>()
    private val devices = LinkedHashMap<String, Device>()
    private val groups = LinkedHashMap<String, Group>()
    private val rooms = LinkedHashMap<Int, Room>()
    private val scenes = LinkedHashMap<Int, JSONObject>()
    private val missions = LinkedHashMap<Int, JSONObject>()
    private val executions = mutableListOf<JSONObject>()
    private val statLog = mutableListOf<JSONObject>()
    private val linkedClients = HashMap<Int, MutableSet<String>>()
    private val standIns = ConcurrentHashMap<String, WifiDeviceStandIn>()
    private var nextId = 1
    private var newestApp: JSONObject? = null

    private val routes = HashMap<String, (Call) -> Any>()

    init {
        publicRoutes()
        accountRoutes()
        deviceRoutes()
        homeRoutes()
        otherRoutes()
        val executor = Executors.newCachedThreadPool()
        for (server in listOf(http, https)) {
            server.createContext("/") { exchange -> handle(exchange) }
            server.createContext("/firmware/") { exchange -> firmware(exchange) }
            server.createContext("/static/icon/") { exchange -> icon(exchange) }
            server.createContext("/dynamic/homeapp/faq/") { exchange -> webPage(exchange, "Help and feedback") }
            server.createContext("/community") { exchange -> webPage(exchange, "Community") }
            // the guides under static/doc/<guide>/<language>.html: titled by the guide's folder
            server.createContext("/static/doc/") { exchange -> webPage(exchange, exchange.requestURI.path.substringAfter("/static/doc/").substringBeforeLast('/')) }
            server.executor = executor
        }
    }

    // ---- what a test or a person reads or seeds ----

    /** The last verification code "sent" to [account] (a mail address or a phone number). */
    fun sentCode(account: String): String? = synchronized(lock) {
        codes.entries.lastOrNull { it.key.substringAfter('|') == account.trim().lowercase() }?.value
    }

    /** Adds an account as registration would; gives its uid. */
    fun addAccount(mail: String?, phone: String?, countryNumberCode: String?, passwd: String): Int = synchronized(lock) {
        if (findAccount(mail, phone) != null) throw IllegalStateException("account exists")
        newAccount(mail, phone, countryNumberCode, passwd).uid
    }

    /** Publishes a newer app: /api/app/version answers it from now on (null: the caller's own version again). */
    fun publishApp(versionCode: Int?, version: String? = null, desc: String? = null) = synchronized(lock) {
        newestApp = versionCode?.let { JSONObject().fluentPut("version", version).fluentPut("version_code", it).fluentPut("desc", desc) }
    }

    /** A message the cloud pushes to the account [mail]: kept in its info log (or its warn log), newest first. */
    fun pushMessage(mail: String, title: String, text: String, warn: Boolean = false) = synchronized(lock) {
        val a = findAccount(mail, null)!!
        (if (warn) a.warnLog else a.infoLog).add(0, JSONObject().fluentPut("title", title).fluentPut("message", text).fluentPut("timestamp", now()))
    }

    /** The push settings kept for [mail], as GET /api/app/user/push_setting gives them. */
    fun pushSetting(mail: String): JSONObject = synchronized(lock) { findAccount(mail, null)!!.pushSetting.clone() as JSONObject }

    /** A video as the list answers give it (its like and share counts). */
    fun video(id: Int): JSONObject? = synchronized(lock) { catalog.videos.firstOrNull { it.getIntValue("video_id") == id }?.clone() as JSONObject? }

    /** The scenes and the automations the server keeps, as its list answers give them. */
    fun sceneList(): List<JSONObject> = synchronized(lock) { scenes.values.map { sceneJson(it) } }

    fun missionList(): List<JSONObject> = synchronized(lock) { missions.values.map { missionJson(it) } }

    /** A stand-in device the cloud reaches through its device link: scene runs and device commands are applied to it. */
    fun attachDevice(device: WifiDeviceStandIn) {
        standIns[device.did] = device
    }

    /** What a device reports to the cloud: its state as the widgets read it ("online" and data points). */
    fun reportDeviceState(deviceId: String, state: JSONObject) = synchronized(lock) {
        devices[deviceId]?.state = state
    }

    /** The state the cloud keeps for [deviceId] ("online" and data points), as the widgets read it. */
    fun deviceState(deviceId: String): JSONObject? = synchronized(lock) { devices[deviceId]?.state?.clone() as JSONObject? }

    /** Every /api/app/control/execution run so far ({type, target_id, payload, timestamp}), oldest first. */
    fun executions(): List<JSONObject> = synchronized(lock) { executions.toList() }

    /** What a device reports as an alarm: a warning message for its owner and everyone it is shared with. */
    fun reportDeviceAlarm(deviceId: String, title: String, text: String) = synchronized(lock) {
        val d = devices[deviceId] ?: return@synchronized
        val entry = JSONObject().fluentPut("title", title).fluentPut("message", text).fluentPut("timestamp", now())
            .fluentPut("payload", JSONObject().fluentPut("action", "device").fluentPut("param", deviceId))
        accounts.filter { it.uid == d.owner || it.uid in d.sharedWith }.forEach { it.warnLog.add(0, entry) }
    }

    /**
     * What a device does once it is on the network after network config: it reports to the cloud with the user
     * token the app gave it, which binds it to that user (a new bind time). False for an unknown token.
     */
    fun deviceJoined(deviceId: String, deviceKey: String, productId: String?, userToken: String?): Boolean = synchronized(lock) {
        val uid = tokens[userToken ?: return@synchronized false] ?: return@synchronized false
        val old = devices[deviceId]
        if (old != null && old.owner != uid) return@synchronized false
        devices[deviceId] = Device(deviceId, deviceKey, productId ?: old?.productId, uid).also {
            it.name = old?.name
            it.roomId = old?.roomId
            it.state = JSONObject().fluentPut("online", true)
        }
        true
    }

    override fun close() {
        http.stop(0)
        https.stop(0)
    }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val params = JSONObject()
        exchange.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
            val key = decode(pair.substringBefore('='))
            val value = decode(pair.substringAfter('=', ""))
            if (key.endsWith("[]")) {
                (params.getJSONArray(key.removeSuffix("[]")) ?: JSONArray().also { params[key.removeSuffix("[]")] = it }).add(value)
            } else {
                params[key] = value
            }
        }
        var status = 200
        val reply = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (body.isNotBlank()) params.putAll(JSON.parseObject(body))
            val route = routes["$method $path"] ?: routes["GET $path"]?.takeIf { method == "HEAD" }
            if (route == null) {
                status = 404
                envelope("404", "no such path: $method $path", null)
            } else {
                val info = synchronized(lock) {
                    val token = params.getString("token") ?: exchange.requestHeaders.getFirst("token")
                    route(Call(params, token?.let { tokens[it] }))
                }
                envelope("1", "success", info)
            }
        } catch (e: ApiError) {
            envelope(e.ret, e.desc, null)
        } catch (e: Exception) {
            Lg.e("CloudServer", "$method $path: $e")
            envelope("0", e.toString(), null)
        }
        Lg.d("CloudServer", "$method ${exchange.requestURI} -> ${reply.getString("ret")}")
        val bytes = reply.toJSONString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (method == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    /** GET /firmware/<product id>-<version>.bin: the catalog's image of that firmware, 404 for any other. */
    private fun firmware(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".bin")
        val image = synchronized(lock) { catalog.firmwareImage(name.substringBefore('-'), name.substringAfter('-', "")) }
        Lg.d("CloudServer", "${exchange.requestMethod} ${exchange.requestURI} -> ${image?.size ?: 404}")
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(if (image == null) 404 else 200, image?.size?.toLong() ?: -1)
        image?.let { bytes -> exchange.responseBody.use { it.write(bytes) } }
        exchange.close()
    }

    /** The web pages the app opens in its web view (help, the community, guides): a plain page with its [title]. */
    private fun webPage(exchange: HttpExchange, title: String) {
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1></body></html>"
            .toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, html.size.toLong())
        exchange.responseBody.use { it.write(html) }
        exchange.close()
    }

    /** GET /static/icon/<product id>.png: a model's icon, a PNG drawn in a colour of its product id; 404 for others. */
    private fun icon(exchange: HttpExchange) {
        val pid = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".png")
        val known = synchronized(lock) { catalog.model(pid) != null }
        val png = if (!known) null else java.io.ByteArrayOutputStream().also { out ->
            val image = java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            for (x in 0 until 48) for (y in 0 until 48) image.setRGB(x, y, 0xff000000.toInt() or (pid.hashCode() and 0xffffff))
            javax.imageio.ImageIO.write(image, "png", out)
        }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(if (png == null) 404 else 200, png?.size?.toLong() ?: -1)
        png?.let { bytes -> exchange.responseBody.use { it.write(bytes) } }
        exchange.close()
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun envelope(ret: String, desc: String, info: Any?) =
        JSONObject(true).fluentPut("ret", ret).fluentPut("desc", desc).fluentPut("info", info)

    private fun route(method: String, path: String, handler: (Call) -> Any) {
        routes["$method $path"] = handler
    }

    /** The {list: [...]} shape the app reads for a list (its *Await classes). */
    private fun listInfo(items: Collection<Any>) = JSONObject().fluentPut("list", JSONArray(items.toMutableList()))

    // ---- public: config, DNS, catalog ----

    private fun host() = secureUrl.removePrefix("https://")

    private fun domain() = JSONObject().fluentPut("all", JSONArray(mutableListOf<Any>(host())))
        .fluentPut("suggest", host()).fluentPut("expire_seconds", 86400)

    private fun term() = JSONObject().fluentPut("term_version", "1.0.0").fluentPut("term_url", "$url/static/doc/term.html")
        .fluentPut("privacy_version", "1.0.0").fluentPut("privacy_url", "$url/static/doc/privacy.html")

    private fun guessCountry(call: Call): JSONObject {
        val lang = call.str("lang").orEmpty()
        val c = catalog.countries.firstOrNull { lang.startsWith("zh") == (it.getString("2char") == "CN") }!!
        return JSONObject().fluentPut("area_code", c["2char"]).fluentPut("name", c["name"]).fluentPut("number_code", c["number_code"])
    }

    private fun publicRoutes() {
        route("GET", "/api/app/config") { c ->
            JSONObject().fluentPut("community", JSONObject().fluentPut("base_url", "$url/community").fluentPut("version", "1"))
                .fluentPut("term", term())
                .fluentPut("share_url", JSONObject().fluentPut("device_product_video_prefix_url", "$url/video/"))
                .fluentPut("domain", domain()).fluentPut("guess_country", guessCountry(c)).fluentPut("timestamp", now())
        }
        route("GET", "/api/dns") { domain() }
        route("GET", "/api/timestamp") { JSONObject().fluentPut("timestamp", now()) }
        route("GET", "/api/app/user/term") { term() }
        route("GET", "/api/device_product/model") { listInfo(catalog.modelTypes(false)) }
        route("GET", "/api/v2/device_product/model") { listInfo(catalog.modelTypes(true)) }
        route("GET", "/api/device_product/device_product_id") { listInfo(catalog.models.map { it.productId }) }
        route("GET", "/api/1_device_product/model") { c ->
            val m = catalog.model(c.need("device_product_id")) ?: throw ApiError("0", "unknown product")
            modelInfo(m)
        }
        route("GET", "/api/device/firmware_version") { c ->
            val m = catalog.model(c.need("device_product_id")) ?: throw ApiError("0", "unknown product")
            JSONObject().fluentPut("device_product_id", m.productId).fluentPut("firmware_version", m.firmwareVersion)
                .fluentPut("file_size", m.firmwareSize).fluentPut("desc", "${m.name} ${m.firmwareVersion}")
                .fluentPut("download_url", catalog.firmwareUrl(m))
        }
        route("GET", "/api/country/list") { c ->
            val guess = guessCountry(c).getString("number_code")
            JSONObject().fluentPut("guess_country_number_code", guess).fluentPut("list", catalog.countries)
        }
        route("GET", "/api/app/version") { c ->
            (newestApp?.clone() as JSONObject? ?: JSONObject().fluentPut("version", c.str("version")).fluentPut("version_code", 0)
                .fluentPut("desc", "")).fluentPut("download_url", "$url/app/${c.str("package_name")}.apk")
        }
        route("GET", "/api/timezone/list") {
            val zones = TimeZone.getAvailableIDs().filter { it.contains('/') && !it.startsWith("Etc") }
            JSONObject().fluentPut("list", zones.map { id ->
                JSONObject().fluentPut("timezone_name", TimeZone.getTimeZone(id).displayName).fluentPut("timezone", id)
            })
        }
        route("GET", "/api/app/city") { c ->
            JSONObject().fluentPut("cities", catalog.cities.filter { it.getString("number_code") == c.str("number_code") })
        }
        route("GET", "/api/app/city/info") { c ->
            val lat = c.str("lat")?.toDoubleOrNull() ?: 0.0
            val lng = c.str("lng")?.toDoubleOrNull() ?: 0.0
            val city = catalog.cities.minByOrNull { (it.getDouble("lat") - lat).let { d -> d * d } + (it.getDouble("lng") - lng).let { d -> d * d } }!!
            // The nearest city as the weather service names it: its district (adm2) and location id.
            JSONObject().fluentPut("cities", JSONObject(LinkedHashMap(city)).fluentPut("adm2", city["name"]).fluentPut("id", city["location_id"]))
        }
        route("HEAD", "/stat/err.ico") { c -> statLog.add(c.params); JSONObject() }
        route("GET", "/stat/err2.ico") { c -> statLog.add(c.params); JSONObject() }
        route("GET", "/api/app/device_product_video/channel") { listInfo(catalog.channels) }
        route("GET", "/api/app/device_product_video/list") { c ->
            val page = c.str("page")?.toIntOrNull() ?: 1
            val size = c.str("page_count")?.toIntOrNull() ?: 10
            val list = catalog.videos.filter { c.str("channel_id") == null || it.getString("channel_id") == c.str("channel_id") }
            listInfo(list.drop((page - 1).coerceAtLeast(0) * size).take(size))
        }
        for ((action, counter) in listOf("like" to "video_like_count", "dislike" to "video_dislike_count", "share" to "video_share_count")) {
            route("POST", "/api/app/device_product_video/video_$action") { c ->
                val video = catalog.videos.firstOrNull { it.getString("video_id") == c.need("video_id") }
                    ?: throw ApiError("0", "no such video")
                video[counter] = video.getIntValue(counter) + 1
                video
            }
        }
    }

    private fun modelInfo(m: CloudCatalog.Model) = JSONObject().fluentPut("device_product_id", m.productId)
        .fluentPut("device_model_name", m.name).fluentPut("device_model_icon", catalog.iconUrl(m))
        .fluentPut("mpass_url", catalog.mpassUrl(m)).fluentPut("network", m.network).fluentPut("dpid", m.dpid)
        .fluentPut("firmware_version", m.firmwareVersion)

    // ---- accounts ----

    private fun accountKey(c: Call): String = (c.str("mail") ?: c.str("phone") ?: throw ApiError("0", "missing mail or phone")).trim().lowercase()

    private fun findAccount(mail: String?, phone: String?): Account? = accounts.firstOrNull {
        (mail != null && it.mail.equals(mail.trim(), true)) || (phone != null && it.phone == phone.trim())
    }

    private fun account(c: Call) = findAccount(c.str("mail"), c.str("phone"))

    private fun me(c: Call) = accounts.first { it.uid == c.user() }

    private fun newAccount(mail: String?, phone: String?, cc: String?, passwd: String?, social: String? = null, temp: Boolean = false) =
        Account(nextId++, mail?.trim(), phone?.trim(), cc, passwd, social, temp).also { accounts.add(it) }

    private fun sendCode(purpose: String, c: Call): JSONObject {
        val code = (100000 + random.nextInt(900000)).toString()
        codes["$purpose|${accountKey(c)}"] = code
        Lg.i("CloudServer", "verification code for ${accountKey(c)} ($purpose): $code")
        return JSONObject()
    }

    private fun checkCode(purpose: String, c: Call, keep: Boolean = false) {
        val key = "$purpose|${accountKey(c)}"
        if (codes[key] == null || codes[key] != c.need("code")) throw ApiError("0", "verification code is wrong")
        if (!keep) codes.remove(key)
    }

    private fun login(a: Account): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = a.uid
        return JSONObject().fluentPut("uid", a.uid).fluentPut("token", token).fluentPut("nickname", a.nickname)
            .fluentPut("avatar", a.avatar).fluentPut("tcp_host", tcpHost).fluentPut("tcp_port", tcpPort.toString())
            .fluentPut("country_number_code", a.countryNumberCode).fluentPut("is_update", 0)
            .fluentPut("is_third_party", if (a.social != null) 1 else 0)
    }

    /** The third_party codes the app reads (UserInfoPo.getNameByThree): the sign-in service behind a social account. */
    private val socialCodes = mapOf("facebook" to 5, "google" to 6, "wechat" to 7)

    private fun socialLogin(c: Call, id: String): JSONObject {
        val a = accounts.firstOrNull { it.social == id } ?: newAccount(null, null, c.str("country_number_code"), null, social = id)
        return login(a)
    }

    private fun accountRoutes() {
        // function of check_code: the purpose the code was sent for.
        val purposes = mapOf("1" to "register", "2" to "forget", "4" to "bind")
        route("GET", "/api/app/check_code") { c ->
            checkCode(purposes[c.str("function")] ?: c.need("function"), c, keep = true)
            true
        }
        route("POST", "/api/app/user/register/code") { c ->
            if (account(c) != null) throw ApiError("0", "account already registered")
            sendCode("register", c)
        }
        route("POST", "/api/app/user/register") { c ->
            if (account(c) != null) throw ApiError("0", "account already registered")
            checkCode("register", c)
            JSONObject().fluentPut("uid", newAccount(c.str("mail"), c.str("phone"), c.str("country_number_code"), c.need("passwd")).uid)
        }
        route("POST", "/api/app/user/forget_password/code") { c ->
            account(c) ?: throw ApiError("0", "account does not exist")
            sendCode("forget", c)
        }
        route("POST", "/api/app/user/forget_password") { c ->
            val a = account(c) ?: throw ApiError("0", "account does not exist")
            checkCode("forget", c)
            a.passwd = c.need("passwd")
            JSONObject().fluentPut("uid", a.uid)
        }
        route("POST", "/api/app/user/login") { c ->
            val a = account(c) ?: throw ApiError("0", "account does not exist")
            if (a.passwd != c.str("passwd")) throw ApiError("0", "account or password is wrong")
            a.baseInfo.fluentPut("imei", c.str("imei")).fluentPut("lang", c.str("lang"))
            login(a)
        }
        route("POST", "/api/app/temp_user/login") { c ->
            val imei = c.need("imei")
            val a = accounts.firstOrNull { it.temp && it.social == imei }
                ?: newAccount(null, null, c.str("country_number_code"), c.str("passwd"), social = imei, temp = true)
            if (a.passwd != c.str("passwd")) throw ApiError("0", "account or password is wrong")
            login(a)
        }
        route("POST", "/api/app/social/wechat/login") { c -> socialLogin(c, "wechat:" + c.need("openid")) }
        route("POST", "/api/app/social/wechat/code_login") { c -> socialLogin(c, "wechat:" + c.need("code")) }
        route("POST", "/api/app/social/facebook/login") { c -> socialLogin(c, "facebook:" + c.need("facebook_user_id")) }
        route("POST", "/api/app/social/google/login_use_web_id_token") { c -> socialLogin(c, "google:" + c.need("google_user_id")) }
        route("GET", "/api/app/user/profile") { c ->
            val a = me(c)
            JSONObject().fluentPut("uid", a.uid).fluentPut("auth_code", a.authCode).fluentPut("timezone", a.timezone)
                .fluentPut("avatar", a.avatar).fluentPut("nickname", a.nickname).fluentPut("phone", a.phone)
                .fluentPut("email", a.mail).fluentPut("is_update", 0).fluentPut("country_number_code", a.countryNumberCode)
                .fluentPut("linked_oauth_client", linkedClients[a.uid].orEmpty().toList())
                .fluentPut("third_party", listOfNotNull(socialCodes[a.social?.substringBefore(':')]?.takeIf { !a.temp }))
        }
        route("GET", "/api/app/user/profile/auth_code") { c ->
            val a = me(c)
            a.authCode = (100000 + random.nextInt(900000)).toString()
            JSONObject().fluentPut("auth_code", a.authCode)
        }
        route("POST", "/api/app/user/profile/upload") { c ->
            val a = me(c)
            c.str("avatar")?.let { a.avatar = "$url/static/avatar/${a.uid}-${it.hashCode().toUInt()}.png" }
            c.str("nickname")?.let { a.nickname = it }
            c.str("timezone")?.let {
                val byUser = c.str("timezone_change_by_user") == "1"
                if (byUser || !a.timezoneByUser) { a.timezone = it; a.timezoneByUser = byUser }
            }
            JSONObject().fluentPut("avatar", a.avatar).fluentPut("nickname", a.nickname).fluentPut("timezone", a.timezone)
        }
        route("POST", "/api/app/user/base_info") { c -> me(c).baseInfo.putAll(c.params); JSONObject() }
        route("POST", "/api/app/user/logout") { c ->
            c.user()
            tokens.remove(c.str("token"))
            JSONObject()
        }
        route("POST", "/api/app/user/delete") { c ->
            val uid = c.user()
            accounts.removeAll { it.uid == uid }
            tokens.values.removeAll { it == uid }
            devices.values.removeAll { it.owner == uid }
            devices.values.forEach { it.sharedWith.remove(uid) }
            groups.values.removeAll { it.owner == uid }
            rooms.values.removeAll { it.owner == uid }
            scenes.values.removeAll { it.getIntValue("owner") == uid }
            missions.values.removeAll { it.getIntValue("owner") == uid }
            JSONObject()
        }
        route("POST", "/api/app/user/passwd_update") { c ->
            val a = me(c)
            if (a.passwd != null && a.passwd != c.str("old_passwd")) throw ApiError("0", "old password is wrong")
            a.passwd = c.need("passwd")
            JSONObject()
        }
        route("POST", "/api/app/user/passwd_check") { c ->
            if (me(c).passwd != c.str("passwd")) throw ApiError("0", "password is wrong")
            JSONObject()
        }
        route("POST", "/api/app/user/bind_contact/code") { c ->
            c.user()
            if (account(c) != null) throw ApiError("0", "account already registered")
            sendCode("bind", c)
        }
        route("POST", "/api/app/user/bind_contact") { c ->
            val a = me(c)
            if (account(c)?.takeIf { it.uid != a.uid } != null) throw ApiError("0", "account already registered")
            checkCode("bind", c)
            c.str("mail")?.let { a.mail = it.trim() }
            c.str("phone")?.let { a.phone = it.trim(); a.countryNumberCode = c.str("country_number_code") ?: a.countryNumberCode }
            c.str("passwd")?.let { a.passwd = it }
            JSONObject().fluentPut("email", a.mail).fluentPut("phone", a.phone)
        }
        route("POST", "/api/app/social/alexa/link") { c ->
            linkedClients.getOrPut(c.user()) { mutableSetOf() }.add("9")
            JSONObject().fluentPut("alexa_code", c.need("alexa_code"))
        }
        route("POST", "/api/app/user/link4auth_code") { c ->
            val uid = c.user()
            val code = UUID.randomUUID().toString().replace("-", "")
            linkedClients.getOrPut(uid) { mutableSetOf() }.add(c.need("client_id"))
            JSONObject().fluentPut("auth_code", code).fluentPut("redirect_uri", c.str("redirect_uri"))
        }
    }

    // ---- devices ----

    private fun visibleDevice(c: Call, id: String?): Device {
        val uid = c.user()
        val d = devices[id ?: throw ApiError("0", "missing device_id")]
        if (d == null || (d.owner != uid && uid !in d.sharedWith)) throw ApiError("0", "device is not bound to this account")
        return d
    }

    private fun deviceJson(d: Device): JSONObject {
        val m = catalog.model(d.productId)
        val room = d.roomId?.let { rooms[it] }
        return JSONObject().fluentPut("device_id", d.id).fluentPut("device_key", d.key)
            .fluentPut("device_name", d.name ?: m?.name).fluentPut("device_product_id", d.productId)
            .fluentPut("device_model_name", m?.name).fluentPut("device_model_icon", m?.let(catalog::iconUrl))
            .fluentPut("device_type_code", m?.typeCode).fluentPut("device_type_name", m?.typeName)
            .fluentPut("device_protocol", PACKAGE_VERSION).fluentPut("network", m?.network).fluentPut("dpid", m?.dpid)
            .fluentPut("mpass_url", d.mpassUrl ?: m?.let(catalog::mpassUrl)).fluentPut("mpass", m?.let { catalog.mpass(it) })
            .fluentPut("firmware_version", d.firmwareVersion).fluentPut("bind_timestamp", d.bindTimestamp)
            .fluentPut("room_id", room?.id).fluentPut("room_name", room?.name)
            .fluentPut("is_online", if (d.state.getBooleanValue("online")) 1 else 0)
            .fluentPut("additional_detail", d.additionalDetail?.toJSONString())
            .fluentPut("ip", tcpHost).fluentPut("port", tcpPort)
    }

    private fun groupJson(g: Group): JSONObject {
        val first = g.deviceIds.firstNotNullOfOrNull { devices[it] }
        val m = catalog.model(first?.productId)
        val room = g.roomId?.let { rooms[it] }
        return JSONObject().fluentPut("device_group_id", g.id).fluentPut("device_group_name", g.name)
            .fluentPut("room_id", room?.id ?: 0).fluentPut("room_name", room?.name)
            .fluentPut("device_product_id", first?.productId).fluentPut("device_model_name", m?.name)
            .fluentPut("device_model_icon", m?.let(catalog::iconUrl)).fluentPut("network", m?.network)
            .fluentPut("mpass_url", m?.let(catalog::mpassUrl)).fluentPut("timer", g.timer)
            .fluentPut("device", g.deviceIds.mapNotNull { devices[it] }.map {
                JSONObject().fluentPut("device_id", it.id).fluentPut("device_name", it.name ?: m?.name)
                    .fluentPut("device_key", it.key).fluentPut("is_online", if (it.state.getBooleanValue("online")) 1 else 0)
            })
    }

    private fun message(uid: Int, title: String, text: String) {
        accounts.firstOrNull { it.uid == uid }?.infoLog?.add(
            0, JSONObject().fluentPut("title", title).fluentPut("message", text).fluentPut("timestamp", now())
        )
    }

    private fun forget(deviceId: String) {
        rooms.values.forEach { it.deviceIds.remove(deviceId) }
        groups.values.forEach { it.deviceIds.remove(deviceId) }
    }

    private fun deviceRoutes() {
        route("POST", "/api/app/device/bind") { c ->
            val uid = c.user()
            val id = c.need("device_id")
            val old = devices[id]
            if (old != null && old.owner != uid) throw ApiError("0", "device is bound by another account")
            val d = Device(id, c.need("device_key"), c.str("device_product_id") ?: old?.productId, uid)
            d.name = old?.name
            d.roomId = old?.roomId
            d.firmwareVersion = c.str("firmware_version") ?: old?.firmwareVersion
            d.additionalDetail = c.params.getJSONObject("additional_detail")
            devices[id] = d
            message(uid, "device bound", "${deviceJson(d).getString("device_name")} was added")
            JSONObject().fluentPut("device_id", id).fluentPut("bind_timestamp", d.bindTimestamp)
        }
        route("POST", "/api/app/device/unbind") { c ->
            val uid = c.user()
            val d = visibleDevice(c, c.str("device_id"))
            if (c.str("device_key") != null && c.str("device_key") != d.key) throw ApiError("0", "device key is wrong")
            if (d.owner == uid) {
                devices.remove(d.id)
                forget(d.id)
            } else {
                d.sharedWith.remove(uid)
            }
            JSONObject().fluentPut("device_id", d.id)
        }
        route("POST", "/api/app/device/share") { c ->
            val uid = c.user()
            val d = devices[c.need("device_id")] ?: throw ApiError("0", "device is not bound")
            if (d.key != c.str("device_key")) throw ApiError("0", "device key is wrong")
            if (d.owner == uid) throw ApiError("0", "device is already yours")
            d.sharedWith.add(uid)
            message(d.owner, "device shared", "${deviceJson(d).getString("device_name")} was shared")
            JSONObject().fluentPut("device_id", d.id)
        }
        route("POST", "/api/app/device/edit") { c ->
            val d = visibleDevice(c, c.str("device_id"))
            c.str("device_name")?.let { d.name = it }
            c.str("mpass_url")?.let { d.mpassUrl = it }
            c.str("room_id")?.toIntOrNull()?.let { roomId ->
                forget(d.id)
                d.roomId = rooms[roomId]?.takeIf { it.owner == c.user() }?.also { it.deviceIds.add(d.id) }?.id
            }
            deviceJson(d)
        }
        route("POST", "/api/app/device/firmware_version") { c ->
            val d = visibleDevice(c, c.str("device_id"))
            d.firmwareVersion = c.need("firmware_version")
            JSONObject().fluentPut("device_id", d.id).fluentPut("firmware_version", d.firmwareVersion)
        }
        route("GET", "/api/app/device/info") { c -> deviceJson(visibleDevice(c, c.str("device_id"))) }
        route("GET", "/api/app/device/list") { c ->
            val uid = c.user()
            JSONObject().fluentPut("bind", listInfo(devices.values.filter { it.owner == uid }.map(::deviceJson)))
                .fluentPut("share", listInfo(devices.values.filter { uid in it.sharedWith }.map(::deviceJson)))
        }
        val withGroups: (Call) -> Any = { c ->
            val uid = c.user()
            val shared = devices.values.filter { uid in it.sharedWith }
            JSONObject().fluentPut("device_bind", listInfo(devices.values.filter { it.owner == uid }.map(::deviceJson)))
                .fluentPut("device_share", listInfo(shared.map(::deviceJson)))
                .fluentPut("device_group_bind", listInfo(groups.values.filter { it.owner == uid }.map(::groupJson)))
                .fluentPut("device_group_share", listInfo(groups.values.filter { g ->
                    g.owner != uid && g.deviceIds.isNotEmpty() && g.deviceIds.all { id -> shared.any { it.id == id } }
                }.map(::groupJson)))
        }
        route("GET", "/api/v2/app/device_with_group/list", withGroups)
        route("GET", "/api/app/device_with_group/list", withGroups)
        route("GET", "/api/app/device/states") { c ->
            c.ids("device_ids").map { id ->
                val d = visibleDevice(c, id)
                val json = deviceJson(d)
                JSONObject().fluentPut("device_id", d.id).fluentPut("device_name", json["device_name"])
                    .fluentPut("icon", json["device_model_icon"]).fluentPut("state", d.state)
            }
        }
        route("GET", "/api/app/device/video/image_info") { c ->
            val d = visibleDevice(c, c.str("device_id"))
            JSONObject().fluentPut("device_id", d.id).fluentPut("session_id", c.need("session_id"))
                .fluentPut("image_url", "$url/video/${d.id}/${c.str("session_id")}.jpg")
        }
        route("POST", "/api/app/device_group/create") { c ->
            val uid = c.user()
            val ids = c.ids("device_ids").onEach { visibleDevice(c, it) }
            val g = Group((nextId++).toString(), uid, c.need("device_group_name"), ids.toMutableList())
            groups[g.id] = g
            JSONObject().fluentPut("device_group_id", g.id)
        }
        route("POST", "/api/app/device_group/delete") { c ->
            val g = myGroup(c)
            groups.remove(g.id)
            rooms.values.forEach { it.groupIds.remove(g.id) }
            JSONObject().fluentPut("device_group_id", g.id)
        }
        route("POST", "/api/app/device_group/update") { c ->
            val g = myGroup(c)
            c.ids("add").forEach { visibleDevice(c, it); if (it !in g.deviceIds) g.deviceIds.add(it) }
            g.deviceIds.removeAll(c.ids("delete"))
            c.str("device_group_name")?.let { g.name = it }
            c.str("room_id")?.toIntOrNull()?.let { roomId ->
                rooms.values.forEach { it.groupIds.remove(g.id) }
                g.roomId = rooms[roomId]?.takeIf { it.owner == c.user() }?.also { it.groupIds.add(g.id) }?.id
            }
            if (c.params.containsKey("timer")) g.timer = c.str("timer")
            groupJson(g)
        }
        route("GET", "/api/app/device_group/info") { c ->
            groupJson(myGroup(c)).also { it["list"] = it.remove("device") }
        }
    }

    private fun myGroup(c: Call): Group {
        val g = groups[c.need("device_group_id")]
        if (g == null || g.owner != c.user()) throw ApiError("0", "no such group")
        return g
    }

    // ---- rooms, scenes, automations ----

    private fun myRoom(c: Call): Room {
        val r = rooms[c.need("room_id").toIntOrNull()]
        if (r == null || r.owner != c.user()) throw ApiError("0", "no such room")
        return r
    }

    private fun roomJson(r: Room) = JSONObject().fluentPut("room_id", r.id).fluentPut("name", r.name)
        .fluentPut("device_list", r.deviceIds).fluentPut("device_group_list", r.groupIds)

    private fun homeRoutes() {
        route("GET", "/api/app/user/room/list") { c ->
            val uid = c.user()
            listInfo(rooms.values.filter { it.owner == uid }.map(::roomJson))
        }
        route("POST", "/api/app/user/room/create") { c ->
            val r = Room(nextId++, c.user(), c.need("room_name"))
            rooms[r.id] = r
            roomJson(r)
        }
        route("POST", "/api/app/user/room/delete") { c ->
            val r = myRoom(c)
            rooms.remove(r.id)
            devices.values.filter { it.roomId == r.id }.forEach { it.roomId = null }
            groups.values.filter { it.roomId == r.id }.forEach { it.roomId = null }
            roomJson(r)
        }
        route("POST", "/api/app/user/room/edit") { c ->
            val r = myRoom(c)
            c.ids("add").forEach { id ->
                val d = visibleDevice(c, id)
                forget(id)
                d.roomId = r.id
                r.deviceIds.add(id)
            }
            c.ids("delete").forEach { id -> if (r.deviceIds.remove(id)) devices[id]?.roomId = null }
            c.ids("device_group_add").forEach { id ->
                val g = groups[id]?.takeIf { it.owner == r.owner } ?: throw ApiError("0", "no such group")
                rooms.values.forEach { it.groupIds.remove(id) }
                g.roomId = r.id
                r.groupIds.add(id)
            }
            c.ids("device_group_delete").forEach { id -> if (r.groupIds.remove(id)) groups[id]?.roomId = null }
            c.str("room_name")?.let { r.name = it }
            roomJson(r)
        }
        route("GET", "/api/app/scene/list") { c ->
            val uid = c.user()
            listInfo(scenes.values.filter { it.getIntValue("owner") == uid }.map { sceneJson(it) })
        }
        route("POST", "/api/app/scene/create") { c ->
            val id = nextId++
            scenes[id] = JSONObject().fluentPut("owner", c.user()).fluentPut("scene_id", id)
                .fluentPut("scene_name", c.need("scene_name")).fluentPut("icon_code", c.str("icon_code"))
                .fluentPut("device_endpoint", c.params["device_endpoint"] ?: JSONArray())
                .fluentPut("device_group_endpoint", c.params["device_group_endpoint"] ?: JSONArray())
            JSONObject().fluentPut("scene_id", id)
        }
        route("POST", "/api/app/scene/update") { c ->
            val s = myScene(c)
            for (key in listOf("scene_name", "icon_code", "device_endpoint", "device_group_endpoint")) {
                c.params[key]?.let { s[key] = it }
            }
            sceneJson(s)
        }
        route("POST", "/api/app/scene/delete") { c -> sceneJson(scenes.remove(myScene(c).getIntValue("scene_id"))!!) }
        route("GET", "/api/app/v2/mission/list") { c ->
            val uid = c.user()
            val page = c.str("page")?.toIntOrNull() ?: 1
            // With device_id, only the automations that have a condition on that device.
            val deviceId = c.str("device_id")
            val mine = missions.values.filter { it.getIntValue("owner") == uid }.filter { m ->
                deviceId == null || m.getJSONArray("conditions").orEmpty().any { (it as? JSONObject)?.getString("device_id") == deviceId }
            }.map { missionJson(it) }
            JSONObject().fluentPut("missions", mine.drop((page - 1).coerceAtLeast(0) * 20).take(20))
        }
        route("POST", "/api/app/v2/mission/create") { c ->
            val id = nextId++
            val m = JSONObject(c.params.filterKeys { it != "token" }).fluentPut("owner", c.user()).fluentPut("mission_id", id)
            if (!m.containsKey("switch")) m["switch"] = 1
            missions[id] = m
            JSONObject().fluentPut("mission_id", id)
        }
        route("POST", "/api/app/v2/mission/update") { c ->
            val m = myMission(c)
            c.params.filterKeys { it != "token" && it != "owner" }.forEach { (k, v) -> m[k] = v }
            missionJson(m)
        }
        route("POST", "/api/app/mission/edit") { c ->
            val m = myMission(c)
            c.str("name")?.let { m["name"] = it }
            c.str("switch")?.let { m["switch"] = it.toInt() }
            missionJson(m)
        }
        route("POST", "/api/app/v2/mission/del") { c -> missionJson(missions.remove(myMission(c).getIntValue("mission_id"))!!) }
        route("GET", "/api/app/mission/device_condition") { c ->
            val code = c.need("device_model_id").toInt()
            JSONObject().fluentPut("conditions", catalog.conditions[code].orEmpty())
        }
        route("GET", "/api/app/mission/cnd_device") { c ->
            val uid = c.user()
            val withConditions = devices.values.filter {
                (it.owner == uid || uid in it.sharedWith) && catalog.conditions.containsKey(catalog.model(it.productId)?.modelCode)
            }
            JSONObject().fluentPut("devices", withConditions.map { deviceJson(it).fluentPut("device_model_id", catalog.model(it.productId)?.modelCode) })
        }
        route("POST", "/api/app/control/execution") { c ->
            val uid = c.user()
            val target = c.need("target_id")
            // A device or a group takes the payload's data points into the state the cloud keeps (the widgets read it).
            val payload = c.params.getJSONObject("payload") ?: JSONObject()
            when (c.str("type")) {
                "device" -> visibleDevice(c, target).state.putAll(payload)
                "device_group" -> myGroup(Call(JSONObject().fluentPut("device_group_id", target), uid))
                    .deviceIds.mapNotNull { devices[it] }.forEach { it.state.putAll(payload) }
                "scene" -> myScene(Call(JSONObject().fluentPut("scene_id", target), uid))
                "mission" -> myMission(Call(JSONObject().fluentPut("mission_id", target), uid))
            }
            val results = when (c.str("type")) {
                "device" -> listOf(applyPayload(target, c.params["payload"]))
                "device_group" -> groups[target]!!.deviceIds.map { applyPayload(it, c.params["payload"]) }
                "scene" -> scenes[target.toInt()]!!.let { s ->
                    s.getJSONArray("device_endpoint").orEmpty().map { e -> e as JSONObject; applyPayload(e.getString("device_id"), e["payload"]) } +
                        s.getJSONArray("device_group_endpoint").orEmpty().flatMap { e -> e as JSONObject
                            groups[e.getString("device_group_id")]?.deviceIds.orEmpty().map { applyPayload(it, e["payload"]) }
                        }
                }
                else -> emptyList()
            }
            val run = JSONObject().fluentPut("type", c.str("type")).fluentPut("target_id", target)
                .fluentPut("payload", c.params["payload"]).fluentPut("timestamp", now()).fluentPut("results", results)
            executions.add(run)
            run
        }
    }

    /**
     * Sends [payload] (data points as a JSON object or its text) to the attached stand-in device [id] as its
     * set-properties command (cmd 3), as the cloud's device link does, and keeps the answer as the device's state.
     * A device with no stand-in attached is not reached (res 1).
     */
    private fun applyPayload(id: String, payload: Any?): JSONObject {
        val data = payload as? JSONObject ?: payload?.toString()?.takeIf { it.isNotBlank() }?.let { JSON.parseObject(it.replace("\\", "")) } ?: JSONObject()
        val standIn = standIns[id] ?: return JSONObject().fluentPut("device_id", id).fluentPut("res", 1)
        val msg = JSONObject().fluentPut("data", data).fluentPut("attr", data.keys.mapNotNull { it.toIntOrNull() })
        val answer = standIn.handle(JSONObject().fluentPut("cmd", 3).fluentPut("pv", 0).fluentPut("sn", System.nanoTime().toString()).fluentPut("msg", msg))
        devices[id]?.state?.putAll(answer.getJSONObject("msg")?.getJSONObject("data").orEmpty())
        return JSONObject().fluentPut("device_id", id).fluentPut("res", answer.getIntValue("res"))
    }

    private fun myScene(c: Call): JSONObject {
        val s = scenes[c.need("scene_id").toIntOrNull()]
        if (s == null || s.getIntValue("owner") != c.user()) throw ApiError("0", "no such scene")
        return s
    }

    private fun sceneJson(s: JSONObject) = JSONObject(s.filterKeys { it != "owner" })

    private fun myMission(c: Call): JSONObject {
        val m = missions[c.need("mission_id").toIntOrNull()]
        if (m == null || m.getIntValue("owner") != c.user()) throw ApiError("0", "no such automation")
        return m
    }

    private fun missionJson(m: JSONObject) = JSONObject(m.filterKeys { it != "owner" }).fluentPut("id", m["mission_id"])
        .fluentPut("conditions", m.getJSONArray("conditions")?.map { conditionJson(it as JSONObject) })
        .fluentPut("directions", m.getJSONArray("directions")?.map { directionJson(it as JSONObject) })

    /** A direction as the cloud's record carries it: its target's name (1 a device, 2 a group, 3 a scene). */
    private fun directionJson(d: JSONObject): JSONObject {
        val id = d.getString("target_id")
        val name = when (d.getIntValue("target")) {
            1 -> devices[id]?.let { it.name ?: catalog.model(it.productId)?.name }
            2 -> groups[id]?.name
            3 -> id?.toIntOrNull()?.let { scenes[it]?.getString("scene_name") }
            else -> null
        }
        return JSONObject(LinkedHashMap(d)).fluentPut("device_name", name)
    }

    /**
     * A device condition as the cloud's record carries it: the device's name and model, and the condition's name
     * from the model's catalogue ("<device> <data point>:<choice>", or the value and unit for a range).
     */
    private fun conditionJson(c: JSONObject): JSONObject {
        // a weather condition names its city
        c.getString("location_id")?.takeIf { it.isNotEmpty() }?.let { location ->
            return JSONObject(LinkedHashMap(c)).fluentPut("city_name", catalog.cities.firstOrNull { it["location_id"] == location }?.get("name"))
        }
        val d = devices[c.getString("device_id")]?.takeIf { c.getIntValue("cnd_type") == 0 } ?: return c
        val m = catalog.model(d.productId)
        val code = c.getString("condition").orEmpty()
        // the data point (group) and the choice in it whose code the condition's code starts with
        val found = catalog.conditions[m?.modelCode].orEmpty().firstNotNullOfOrNull { group ->
            group.getJSONArray("conditions").map { it as JSONObject }.firstOrNull { code.startsWith(it.getString("condition")) }?.let { group to it }
        }
        val name = d.name ?: m?.name
        val cndName = found?.let { (group, choice) ->
            "$name ${group.getString("key_name")}:" +
                if (choice.getIntValue("value_type") == 1) choice.getString("name") else c.getString("value") + choice.getString("unit")
        }
        return JSONObject(LinkedHashMap(c)).fluentPut("device_name", name).fluentPut("device_model_id", m?.modelCode).fluentPut("cnd_name", cndName)
    }

    // ---- push ----

    private fun otherRoutes() {
        route("GET", "/api/app/user/push_setting") { c -> me(c).pushSetting }
        route("POST", "/api/app/user/push_setting") { c ->
            val a = me(c)
            for (key in a.pushSetting.keys.toList()) c.params[key]?.let { a.pushSetting[key] = it.toString().toInt() }
            a.pushSetting
        }
        route("GET", "/api/app/user/info_log") { c -> page(c, me(c).infoLog) }
        route("GET", "/api/app/user/warn_log") { c -> page(c, me(c).warnLog) }
    }

    private fun page(c: Call, all: List<JSONObject>): JSONObject {
        val page = c.str("page")?.toIntOrNull() ?: 1
        val size = c.str("page_count")?.toIntOrNull() ?: 20
        return listInfo(all.drop((page - 1).coerceAtLeast(0) * size).take(size))
    }

    companion object {
        /** The package version of a device's own link (BLE frames): the one the stand-in devices speak. */
        private const val PACKAGE_VERSION = "01"

        private fun now() = (System.currentTimeMillis() / 1000).toInt()

        /** Starts the server on 127.0.0.1: plain HTTP on [port] (0 takes a free one), TLS on a free port. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): CloudServer {
            val loopback = InetAddress.getLoopbackAddress()
            val certificate = HeldCertificate.Builder().commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
            val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
            https.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate)
                .addPlatformTrustedCertificates().build()
            val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
            return CloudServer(http, https, trust).also {
                http.start()
                https.start()
                Lg.i("CloudServer", "stand-in cloud API at ${it.url} and ${it.secureUrl}")
            }
        }
    }
}
