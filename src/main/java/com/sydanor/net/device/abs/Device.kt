/*
 * Abstract base for a networked device: it holds identity, address and status fields and builds
 * the query strings and JSON envelopes sent to the server and through the getToTiny methods.
 * Changes to checkOnline and checkOpen post notifications on main-looper handlers to onlineObverse
 * and openObverse, each carrying deviceId. The device is its own LifecycleOwner: onCreate drives
 * the registry to RESUMED, and onDestory cancels pending mainHandler work and deviceScope before
 * moving it to DESTROYED. Subclasses supply the transport type, RSSI lookup, on/off and OTA
 * sending.
 */
package com.sydanor.net.device.abs

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.sydanor.common.Config
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.LanguageUtils
import com.sydanor.common.utils.assetMainThread
import com.sydanor.common.utils.toJson
import com.sydanor.common.utils.convert.imp.ImportValues
import com.sydanor.common.utils.obv.NewObservable
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.pojo.BlePackage

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.text.trimIndent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

@ImportValues(
    names = ["roomId", "deviceId","isOnlineUpdateTime","deviceKey" ,"deviceTypeName","ip","firmwareChip","deviceProductId","firmwareVersion","mpassUrl","deviceModelIcon","bindTimestamp","network","roomName","deviceName","deviceProtocol","port","checkOnline","deviceModelName"]

)
abstract class Device : LifecycleOwner {

    /**
     * Three separate main-looper handlers: onDestory clears only mainHandler, so notifications
     * already posted on openHandler and onlineHandler still run after teardown.
     */
    var mainHandler = Handler(Looper.getMainLooper())
    var openHandler = Handler(Looper.getMainLooper())
    var onlineHandler = Handler(Looper.getMainLooper())


    open var macAddress: String? = null

    var ip: String? = null
    var port: Int = 0

    var roomId: Int? = null

    var deviceId: String? = null

    open var deviceKey: String? = null
    var deviceName: String? = null

    /**
     * 同时写入生产id
     */
    var deviceProductId: String? = null
        set(value) {
            // getToTinyOpenParams sends produceId as pid, so setting deviceProductId feeds that
            // parameter; produceId can still be set on its own afterwards.
            produceId = value
            field = value
        }


    var isOnlineUpdateTime: Int? = null

    /**
     * 设备商品名
     */
    var deviceTypeName: String? = null

    /**
     * 房间名
     */
    var roomName: String? = null

    var bindTimestamp: Int = 0


    var network: String? = null

    /**
     * 固件版本
     */
    open var firmwareVersion: String? = null

    /**
     * 协议名
     */
    var deviceProtocol: String = "01"

    /**
     * 软件版本
     */
    var softwareVersion: String? = null

    var firmwareChip: String? = null

    /**
     * 生产id
     */
    var produceId: String? = null

    /**
     *  远程控制地址
     */
    var mpassUrl: String? = null

    /**
     * 设备类型
     */
    var deviceModelName: String? = null


    /**
     * wifi信号强度
     */
    var rssi: Int = 0

    @Transient
    var lastToServerHearTime: Long = 0

    var lastSendDataToServer: Long = 0

    /**
     * 变化时通知在线状态观察者
     */
    open var checkOnline: Int = 0
        internal set(value) {
            // Only a real change notifies, and the post moves observer calls onto the main thread
            // whatever thread set the value.
            if (value != field) {
                field = value
                onlineHandler.post {
                    onlineObverse.notifyObservers(deviceId)
                }
            }
        }

    /**
     * 非 0 即视为开启；变化时标记在线并通知开关观察者
     */
    open var checkOpen: Int = 0
        internal set(value) {
            if (value != field) {
                // Any nonzero value is stored as 1, e.g. 255 stores 1; the check above compares
                // the raw value, so assigning 255 while field is 1 passes it and posts again.
                field = if (value == 0) 0 else 1
                openHandler.post {
                    // Setting checkOnline here may queue an online notification on onlineHandler,
                    // so open observers run before online observers for the same change.
                    checkOnline = 1
                    openObverse.notifyObservers(deviceId)
                }
            }
        }


    open var isOtaing: Boolean = false
        set(value) {
            field = value
            // Only switching to true clears BLE connect events; setting false just stores the
            // flag.
            if (value) {
                BleHelper.clearConnectEvent()
            }
        }

    var isfromAutoCreate: String? = null

    var isfromSceneCreate: String? = null

    /**
     * 是否收到服务器的数据
     */
    var isRecvRemoteTcpData:Boolean = false
        internal set

    /**
     * Registry owned by this device; LifecycleRegistry requires its events to come from the main
     * thread.
     */
    @Transient
    private val deviceLifeCycle = LifecycleRegistry(this)

    /**
     * CoroutineScope adds a Job when the context has none, so cancel in onDestory works; with no
     * dispatcher, launched coroutines use Dispatchers.Default, and once cancelled this scope
     * cannot start new ones.
     */
    val deviceScope by lazy {
        CoroutineScope(EmptyCoroutineContext)
    }

    override fun getLifecycle(): Lifecycle {
        return deviceLifeCycle
    }


    companion object {
        const val STATUS_ONLINE = 1
        const val STATUS_OFFLINE = 0

        /**
         * Companion fields are shared by every Device instance; the token parameter of
         * getToTinyOpenParams shadows this token.
         */
        var currentDevice: Device? = null
        var token: String = ""


        /**
         * Fixed JSON payloads setting key 1 to 255 or 0, each listing 1 in attr.
         */
        const val DEVICE_ON_MSG = "{\"data\":{\"1\":255},\"attr\":[1]}"
        const val DEVICE_OFF_MSG = "{\"data\":{\"1\":0},\"attr\":[1]}"

    }

    val onlineObverse = NewObservable<String>()
    val openObverse = NewObservable<String>()


    /**
     * Values are interpolated as is, so a null field appears as the text null; dpids become
     * typeArr through toJson, and trimIndent drops the surrounding blank lines and indentation,
     * leaving one line.
     */
    open fun getToTinyOpenParams(
        token: String,
        lang: String = LanguageUtils.getLanguage(),
        dpids: List<Int> = ArrayList()
    ): String {
        return """
            typeArr=${dpids.toJson()}&bind_timestamp=$bindTimestamp&versionCode=${AppUtils.getAppVersionName()}.${AppUtils.getAppVersionCode()}&appActionArr=[1,2,7,8,10,100,99,91,92,93,94,95,96,97,98,99,85,86]&network=$network&isOnline=$checkOnline&device_name=$deviceName&device_key=$deviceKey&device_id=$deviceId&domain=${NetApi.tinyDomain}&pid=$produceId&lang=$lang&firmwareVersion=$firmwareVersion&token=$token&uid=${NetApi.userId}
        """.trimIndent()
    }

    /**
     * These wrappers fix cmd, and action defaults to the same value, e.g. getToTinyParmsCmd2("{}")
     * gives "type":2 and "cmd":2 with "msg":{}.
     */
    fun getToTinyParmsCmd2(msg: String): String {
        return getToTinyParams(2, msg)
    }

    fun getToTinyParmsCmd3(msg: String): String {
        return getToTinyParams(3, msg)
    }

    fun getToTinyParmsCmd10(msg: String): String {
        return getToTinyParams(10, msg)
    }

    fun getToTinyParmsCmd0(msg: String): String {
        return getToTinyParams(0, msg)
    }

    /**
     * sn is the current time in milliseconds, so two calls within the same millisecond share it.
     */
    fun getToTinyParams(cmd: Int, message: String, pv: Int = 0, action: Int = cmd): String {
        // message is inserted unquoted and must already be a JSON value. action defaults to cmd.
        return """
            {"onlineStatus":$checkOnline,"type":$action,"msg":$message,"res":0,"device_id":"$deviceId","pv":$pv,"cmd":$cmd,"sn":"${System.currentTimeMillis()}"}
        """.trimIndent()
    }

    /**
     * Publishes bizCmd 2 asking for attributes 1 and 2.
     */
    fun getToServerSearchDeviceStatus(): String {
        return getToServerPublish(2, "{\"attr\":[1,2]}")
    }

    fun getToServerGetDeviceStatus(): String {
        return "cmd=get&flag=${System.currentTimeMillis()}&device_id=$deviceId&device_key=$deviceKey"
    }

    fun getToServerPublish(
        bizCmd: Int,
        data: String,
        packetId: String = System.currentTimeMillis().toString(),
        pv: Int = 0
    ): String {
        // data is embedded raw in the JSON envelope. packetId is the current time in milliseconds
        // unless given.
        return getToServerPublish("""{"cmd":$bizCmd,"pv":$pv,"sn":"$packetId","msg":$data}""".trimIndent(), packetId, pv)
    }

    /**
     * Publishes to topic control_<deviceId> and appends Config.MESSAGE_TAIL_SEPARATE;
     * getToServerSubscribe listens on device_<deviceId> instead.
     */
    fun getToServerPublish(
        message: String,
        sn: String = System.currentTimeMillis().toString(),
        pv: Int = 0
    ): String {
        return "cmd=publish&device_id=$deviceId&topic=control_$deviceId&device_key=$deviceKey&message=$message".trimIndent() + Config.MESSAGE_TAIL_SEPARATE
    }

    fun getToServerSubscribe(): String {
        return """
            cmd=subscribe&topic=device_$deviceId&from=control&device_id=$deviceId&device_key=$deviceKey
            """.trimIndent() + Config.MESSAGE_TAIL_SEPARATE
    }

    /**
     * Two devices are equal when their deviceId matches, whatever their subclass. A device with a
     * null deviceId equals only itself.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Device) {
            return this === other || (deviceId != null && deviceId == other.deviceId)
        }
        return super.equals(other)
    }

    /**
     * Equal deviceIds give equal hashes, matching equals; a null deviceId falls back to the
     * identity hash, matching identity equality.
     */
    override fun hashCode(): Int {
        val id = deviceId
        if (id != null) {
            var hash = 0
            for (c in id) {
                // Each step multiplies by 32, adds the char code minus 96 and keeps the remainder,
                // e.g. "ab": 1, then 32+2 = 34; digits add negative amounts ("1" gives -47), so
                // results lie between -11112 and 11112.
                hash = ((hash shl 5) + (c.code - 96)) % 11113
            }
            return hash
        }
        return super.hashCode()
    }

    open fun onCreate() {
        assetMainThread()
        deviceLifeCycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        deviceLifeCycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        deviceLifeCycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    open fun onDestory() {
        assetMainThread()
        // Pending work and coroutines are cancelled before the lifecycle events, so none of it
        // runs during teardown; a later onCreate does not revive the cancelled scope.
        mainHandler.removeCallbacksAndMessages(null)
        deviceScope.cancel()
        deviceLifeCycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        deviceLifeCycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        deviceLifeCycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    open fun unbind() {
        // A null deviceId does nothing.
        deviceId?.let {
            DeviceManage.rmDevice(it)
        }
    }

    /**
     * Posts the same notification the checkOnline setter sends, but without requiring a value
     * change.
     */
    internal fun handOnlineNotify() {
        onlineHandler.post {
            onlineObverse.notifyObservers(deviceId)
        }
    }

    internal fun handOpenNotify() {
        openHandler.post {
            openObverse.notifyObservers(deviceId)
        }
    }

    /**
     * Splits the command into BLE packages using this device's deviceProtocol, which defaults to
     * "01".
     */
    fun reqCmdToBlePkg(cmdOrder: String, dataLen: Int = 34): List<BlePackage> {
        return BlePackage.reqCmdToPkg(cmdOrder, dataLen, deviceProtocol)
    }

    fun respDataToBlePkg(cmdOrder: String): BlePackage {
        return BlePackage.respDataToPkg(cmdOrder)
    }

    abstract val deviceNetType: DeviceNetType

    /**
     * The RSSI value is delivered through the callback, not returned.
     */
    abstract fun getRssi(rssiCallback: (Int) -> Unit)

    fun getToServerKeepHeart(): String {
        // Unlike publish and subscribe, no Config.MESSAGE_TAIL_SEPARATE is appended.
        return "cmd=keep"
    }

    abstract fun letDeviceOff()

    abstract fun letDeviceOn()

    open fun refresh() {}

    @Deprecated("丢弃")
    open fun sendMessage(data: String, sn: String = System.currentTimeMillis().toString()) {}

    abstract fun sendOtaMessage(url: String, fsize: Int, sv: String)

    open fun sendUnBindMessage() {}
}
