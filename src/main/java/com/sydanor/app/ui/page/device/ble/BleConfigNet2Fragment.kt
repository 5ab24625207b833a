/*
 * Provisions a batch of scanned BLE and Wi-Fi+BLE devices and shows each one as a row that either
 * moves from a waiting list to a success list or gets an error tip. onLazyLoad fills the waiting
 * lists, pauses other BLE connections, starts a 180-second CountDownTimer and hands this fragment
 * to StartConfigNetLoop on the IO dispatcher. toConfigNet handles one device: connect, query it
 * with command 0, send the configuration packets, then bind it on the server or queue it as a
 * Wi-Fi device. Connection steps and command-12 status replies go into per-device record maps,
 * which feed the error tips and the failure report sent when the timer ends. onDestroy resumes
 * normal BLE handling.
 */
package com.sydanor.app.ui.page.device.ble

import kotlin.jvm.internal.Ref
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R

import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.mpaas.BleThirdMpaas
import com.sydanor.app.lib.repository.addLocalDevice
import com.sydanor.app.lib.repository.getLocalDevice
import com.sydanor.app.lib.repository.setBleThirdDevice
import com.sydanor.app.lib.repository.cache.BleThirdDeviceCache
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.app.lib.utils.getDeviceNetIcon
import com.sydanor.app.lib.utils.getMpaas
import com.sydanor.app.lib.utils.getSceneMpaasUrl
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CircleLoading3View
import com.sydanor.app.ui.page.alert.ConfigNetBackTipDialog
import com.sydanor.app.ui.page.device.ProductToSearchFragment
import com.sydanor.app.ui.page.device.ThirdDevicePo
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.tryCatch
import com.sydanor.common.utils.toJson
import com.sydanor.common.utils.Lg
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.deviceId
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.pojo.BleCmd0Result
import com.sydanor.net.lan.ble.pojo.BleCmd12Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import com.sydanor.net.lan.ble.pojo.BlePackage
import com.sydanor.net.utils.KeyUtils

import java.net.URI
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Vector
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rxhttp.onErrorReturn

/**
 * The layout holds two sections, waiting and success. Each section has an outer group whose
 * visibility updataConVisible toggles and an inner group that holds one row per device.
 */
@LayoutId(R.layout.fragment_ble_config_net2)
class BleConfigNet2Fragment : BaseVmFragment() {

    /**
     * 待配网设备
     */
    lateinit var configNetDevice: List<BleScanPkgParser>

    /**
     * The outer waiting section. It is hidden once uiAwaitCon has no rows left.
     */
    @BindView(R.id.discovery_await)
    lateinit var uiAwait: ViewGroup

    /**
     * Holds one waiting row per device. Each row's tag is its BleScanPkgParser or ThirdDevicePo,
     * and the rows are found again through that tag.
     */
    @BindView(R.id.discovery_await_con)
    lateinit var uiAwaitCon: ViewGroup

    /**
     * The outer success section. It is shown only while uiSuccessCon has at least one row.
     */
    @BindView(R.id.discovery_device_success)
    lateinit var uiSuccess: ViewGroup

    /**
     * Holds the success rows. The header button's click handler reads the tag of the first row to
     * decide which page to open.
     */
    @BindView(R.id.discovery_device_success_con)
    lateinit var uiSuccessCon: ViewGroup


    /**
     * Used only for Wi-Fi+BLE devices. When it is null, or any of its fields is null, the
     * configuration command is built with empty strings for ssid, pwd and bssid.
     */
    private var wifiInfo: WifiInfo? = null

    /**
     * Chooses where the back-confirm dialog navigates: 1, 2 and 3 have their own branches. The
     * default 99999 takes the plain return to MainActivity.
     */
    private var fromFragmentInt: Int = 99999
    /**
     * This must be declared before countDownTimer, because properties initialise in declaration
     * order and the timer reads this value for its total length (180 * 1000 ms). onTick counts it
     * down, and backCallback stops intercepting back once it reaches 0.
     */
    var currentTickCount = 180

    private val thisfromFragmentInt: Int get() = fromFragmentInt

    /**
     * 配网成功的设备
     */
    @JvmField
    val configNetSuccessDevices: MutableList<BleScanPkgParser> = ArrayList()

    /**
     * 配网中的设备
     */
    @JvmField
    val configNetWaitDevices: MutableList<BleScanPkgParser> = Vector()

    /**
     * 配网中的Wifi设备
     */
    @JvmField
    val configNetWaitWifiDevices: MutableList<BleScanPkgParser> = CopyOnWriteArrayList()

    /**
     * 配网设备信息
     */
    @JvmField
    val configDeviceNetInfos: MutableMap<String, BleCmd0Result> = LinkedHashMap()

    /**
     * Keyed by deviceId. Each entry is "millis:status:data" from a command-12 reply, and readers
     * split on ":" and take index 1 as the status code.
     */
    @JvmField
    val deviceStatusFaqRecords: MutableMap<String, MutableList<String>> = LinkedHashMap()

    /**
     * Keyed by the Android MAC address rather than deviceId. It collects connection and send
     * milestones as well as raw status values for each device.
     */
    @JvmField
    val deviceStatusFaqRecordsForErr2: MutableMap<String, MutableList<DeviceStatusInfoForErrPo>> = LinkedHashMap()

    /**
     * The state field holds "connect null", "connect true"/"connect false", "start send" or a
     * status number as text. updateItemWithErrorShow looks for "true" in it to tell whether the
     * device ever connected.
     */
    data class DeviceStatusInfoForErrPo(
        var timeCompare: Long, val mac: String, var deviceId: String, var state: String
    )

    /**
     * Filled through recordDeviceStatusHttpInfoForErr2 and passed along with the device records in
     * the failure report.
     */
    @JvmField
    val deviceStatusFaqRecordsHttpForErr2: MutableMap<String, MutableList<DeviceStatusHttpInfoForErrPo>> =
        LinkedHashMap()

    data class DeviceStatusHttpInfoForErrPo(
        var timeCompare: Long, val mac: String, var deviceId: String, var state: String
    )

    /**
     * Keyed by deviceId. It stores the Wi-Fi+BLE configuration command that is built without the
     * configuration domain.
     */
    @JvmField
    val configDataRecords: MutableMap<String, String> = LinkedHashMap()

    /**
     * Keyed by deviceId. Entries are appended by recordAppRequestInfo.
     */
    @JvmField
    val appStatusFaqRecords: MutableMap<String, MutableList<String>> = LinkedHashMap()

    /**
     * The time this fragment was constructed, in whole seconds since the epoch.
     */
    @JvmField
    val openFragmentTime = System.currentTimeMillis() / 1000

    @JvmField
    var compareTimes = mutableMapOf<String, Int>()

    /**
     * 等待配网的三方设备
     */
    @JvmField
    val configNetWaitDevicesThird: MutableList<ThirdDevicePo> = Vector()

    /**
     * 配网成功的三方设备
     */
    @JvmField
    val configNetSuccessDevicesThird: MutableList<ThirdDevicePo> = ArrayList()

    /**
     * Created on the first intercepted back press and reused afterwards, so a single dialog
     * instance serves every back press.
     */
    private var tipDialog: ConfigNetBackTipDialog? = null


    /**
     * Third-party devices to provision alongside the BLE devices. When it is null, no third-party
     * rows are created.
     */
    private var listThirdDevice: List<ThirdDevicePo>? = null
    /**
     * Set once a third-party success row is added. It makes the header button treat the single
     * success row as a third-party device.
     */
    private var isThirdSuccess: Boolean = false

    companion object {
        /**
         * Arguments are assigned straight to fields after construction. configNetDevice is
         * lateinit, so it must be set here before onLazyLoad reads it.
         */
        fun newInstance(
            fromFragmentInt: Int,
            configNetDevice: List<BleScanPkgParser>,
            wifiInfo: WifiInfo? = null,
            listThirdDevice: List<ThirdDevicePo>? = null
        ): BleConfigNet2Fragment =
            BleConfigNet2Fragment().apply {
                this.fromFragmentInt = fromFragmentInt
                this.configNetDevice = configNetDevice
                this.wifiInfo = wifiInfo
                this.listThirdDevice = listThirdDevice
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The order matters here: the waiting lists, listeners and rows are in place before BLE work
     * is paused and the loop starts. The loop is launched last, so it finds every device already
     * queued and every row already present.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()

        setHeadCommonTvHeadEvent(
            getResString(R.string.add_device_fragment_title), null
        ) {
            // The header back button follows the same rule as the system back key: when
            // backCallback does not intercept, the device list is refreshed and the activity
            // closes.
            if (!backCallback()) {
                mainVM.updateUserDeviceList(false)
                activity?.finish()
            }
        }

        //计时180秒
        countDownTimer.start()

        //等待配网设备增加
        configNetWaitDevices.addAll(configNetDevice)
        // Third-party devices only get a waiting list entry and a row here. No status listener is
        // registered for them.
        listThirdDevice?.let { configNetWaitDevicesThird.addAll(it) }

        configNetDevice.forEach { pkg ->
            if (pkg.deviceNetType == DeviceNetType.WIFI_BLE) {
                /** 开启WiFi+蓝牙设备 配网状态回传设备监听 */
                NetApi.addUnBindDeviceCmdResultListener(
                    lifecycle, pkg.deviceMacByAndroid, bleStatusListener
                )
            }
            // Each device is disabled inside tryCatch so that a failure on one does not skip the
            // rest. onDestroy reverses this with ResetBleEnable for the same list.
            tryCatch { DisableBleDevice(pkg)() }
        }

        configNetDevice.forEach { pkg ->
            addAwaitDeviceView(pkg)
        }

        listThirdDevice?.forEach { third ->
            addAwaitThirdDeviceView(third)
        }

        // 在配网的时候暂停连接设备
        BleHelper.startConfigNet(lifecycle)

        val connectedDevices = BleHelper.ble.connectedDevices

        val connectSize = connectedDevices?.size ?: 0

        // Existing connections and new devices together must not exceed 6. For example, 4
        // connected plus 3 to configure is 7, so every current connection is dropped first.
        if (connectSize + configNetDevice.size > 6) {
            //连接设备大于6个时
            BleHelper.ble.disconnectAll()
        }

        //停止扫描
        BleHelper.stopScan()

        //开启配网
        startConfigNet()
    }

    /**
     * Ticks once per second across a 180-second window. Each tick moves every waiting row's
     * progress ring, and onFinish marks whatever is still waiting as timed out.
     */
    private val countDownTimer = object : CountDownTimer(currentTickCount * 1000L, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Progress is (180 - remaining) / 1.8 cast to Int. For example, with 90 seconds left
            // it is 90 / 1.8 = 50, so the ring shows half.
            currentTickCount--

            updateAllProgress(((180 - currentTickCount) / 1.8f).toInt())
        }

        // The report runs only when a BLE or Wi-Fi device is still waiting. Third-party devices
        // still waiting get the timeout tip but are not included in the report.
        override fun onFinish() {
            if (!configNetWaitDevices.isNullOrEmpty() || !configNetWaitWifiDevices.isNullOrEmpty()) {
                // A fresh list is built here, so the report keeps this snapshot even if the
                // waiting lists change afterwards.
                val reportPkgs = mutableListOf<BleScanPkgParser>().apply {
                    addAll(configNetWaitDevices)
                    addAll(configNetWaitWifiDevices)
                }
                reportConfigFailStatus(
                    reportPkgs,
                    deviceStatusFaqRecords,
                    appStatusFaqRecords,
                    configDataRecords,
                    deviceStatusFaqRecordsForErr2,
                    deviceStatusFaqRecordsHttpForErr2
                )
            }
            // Every row still waiting gets the generic timeout tip. updateItemWithErrorShow may
            // then replace that tip with one derived from the recorded status.
            configNetWaitDevices.forEach { configNetScanPkgParser ->
                updateItemWithErrorShow(configNetScanPkgParser, getResString(R.string.app_text40011))
            }
            configNetWaitWifiDevices.forEach { configNetScanPkgParser ->
                updateItemWithErrorShow(
                    configNetScanPkgParser, getResString(R.string.app_text40011)
                )
            }
            configNetWaitDevicesThird.forEach { thirdDevicePo ->
                updateItemWithErrorShowThird(
                    thirdDevicePo, getResString(R.string.app_text40011)
                )
            }
        }
    }

    /**
     * 配网失败的状态码
     */
    val failStatusCode = arrayOf(
        0x0c, 0xd, 0xff, 0xfe, 0xee, 0xed, 0xec, 0xdf, 0xde, 0xdd
    )

    /**
     * Used by statusFailureAction to decide whether a command-12 status ends a device's attempt
     * with an error tip. Unlike failStatusCode, it also contains 0xef.
     */
    val failStatusCode1 = arrayOf(
        0x0c,
        0xd,
        0xff,
        0xfe,
        0xef,
        0xee,
        0xed,
        0xec,
        0xdf,
        0xde,
        0xdd
    )

    /**
     * Registered only for Wi-Fi+BLE devices, keyed by their MAC address. It records every
     * command-12 status and switches to the UI thread for statuses in the failure list.
     */
    private val bleStatusListener =
        { macAddress: Int, result: BleCmdResult, device: Device ->
            if (result.cmd == 12 && result is BleCmd12Result) {
                result.status?.let { status ->
                    val record = "${System.currentTimeMillis()}:${status.toInt()}:${result.data}"
                    Lg.d("蓝牙数据配网状态回传record:$macAddress-->${result.toJson()}-->${status.toInt()}:${result.data}")
                    Lg.d("设备无响应每次记录蓝牙数据配网状态回传record:$macAddress-->${result.toJson()}-->${status.toInt()}:${result.data}")
                    recordDeviceStatusInfo(device.deviceId, record)
                    // The error record is keyed by MAC address. When the device has no MAC or no
                    // deviceId, no record is built, and recordDeviceStatusInfoForErr2 then ignores
                    // the call.
                    recordDeviceStatusInfoForErr2(
                        device.macAddress,
                        device.macAddress?.let { mac ->
                            device.deviceId?.let { id ->
                                DeviceStatusInfoForErrPo(
                                    System.currentTimeMillis(), mac, id, result.status.toString()
                                )
                            }
                        }
                    )
                }
                // These decimals equal 0xEE, 0xEF, 0xED, 0xEC, 0xDF, 0xDE, 0xDD, 0xFF and 0xFE.
                // statusFailureAction checks again against failStatusCode1.
                if (result.status in listOf(238, 239, 237, 236, 223, 222, 221, 255, 254)) {
                    activity?.runOnUiThread {
                        tryCatch { statusFailureAction(device, macAddress, result) }
                    }
                }
            }
        }


    /**
     * 开启三方配网
     */
    private fun startConfigNetThird() {
        // Runs the third-party loop on the IO dispatcher inside rxLifeScope, so it is cancelled
        // along with the fragment's lifecycle.
        rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                StartConfigNetThirdLoop(this@BleConfigNet2Fragment).run()
            }
        }
    }

    /**
     * Returns 2 when the third-party device is connected after toConnectThirdDevice, and 0
     * otherwise.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun toConfigNetThird(parse: ThirdDevicePo): Int {
        //匹配mpass
        val getMpass = DeviceModelManage.getDeviceModelByThirdBleName(parse.bleName)
        getMpass?.let {
            parse.toBleThirdDevice(it).macAddress.toString()
            parse.toBleThirdDevice(it).deviceId
        }
        val bleDevice = toConnectThirdDevice(parse)
        return if (bleDevice != null && bleDevice.isConnected) {
            2
        } else {
            0
        }

    }

    /**
     * 开始配网
     */
    private fun startConfigNet() {
        // Like the third-party loop, this runs on IO under rxLifeScope. The loop receives this
        // fragment, so it can reach the internal helpers and lists.
        rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                StartConfigNetLoop(this@BleConfigNet2Fragment).run()
            }
        }
    }

    /**
     * 单个设备配网
     *
     * @param parse 配网设备
     *
     * @return 配网结果状态
     */
    @SuppressLint("MissingPermission")
    internal suspend fun toConfigNet(parse: BleScanPkgParser): Int {
        //连接蓝牙设备
        val bleDevice = toConnectDevice(parse)
        parse.deviceMacByAndroid
        // A failed connection is still recorded, with state "connect null", so the error tip can
        // later show that the device never connected.
        if (bleDevice == null) {
            val po = DeviceStatusInfoForErrPo(
                System.currentTimeMillis(),
                parse.deviceMacByAndroid,
                parse.deviceId,
                "connect null"
            )
            recordDeviceStatusInfoForErr2(parse.deviceMacByAndroid, po)
            return 0
        }

        //设置Device的设备ID
        bleDevice.deviceId = parse.deviceId

        // Recorded whether or not the device is connected. Only the "connect true" form counts as
        // connected in updateItemWithErrorShow.
        val po = DeviceStatusInfoForErrPo(
            System.currentTimeMillis(),
            parse.deviceMacByAndroid,
            parse.deviceId,
            "connect ${bleDevice.isConnected}"
        )
        recordDeviceStatusInfoForErr2(parse.deviceMacByAndroid, po)
        //已连接更新UI
        withContext(Dispatchers.Main, ToConfigNetBlock6())

        //拼装DeviceKey
        val deviceKey = if (parse.deviceNetType == DeviceNetType.BLE) {
            // The key type depends on the network type: BLE-only devices get a device key, and
            // every other type gets a Wi-Fi+BLE key. The same key is sent to the device and later
            // bound on the server.
            KeyUtils.createDeviceKey()
        }
        else {
            KeyUtils.createWifiBleDeviceKey()
        }

        //发送配网数据
        val sentState = toSendConfigNetData(deviceKey, parse, bleDevice)
        //如果失败直接结束
        if (!sentState) {
            // Returns 0 unless the send listener set the status to 0 within the 8-second wait.
            return 0
        }

        //配网指令已发送，UI更新
        withContext(Dispatchers.Main, ToConfigNetBlock9())

        //等待配网成功
        var isSuccess: Int
        // The final result comes from the binding step: toAddSingleBleDevice for BLE-only devices,
        // and toAddWifiBleDevice, which always returns 3, for every other type.
        when (parse.deviceNetType) {
            DeviceNetType.BLE -> {
                isSuccess = toAddSingleBleDevice(deviceKey, parse)
            }

            else -> {
                isSuccess = toAddWifiBleDevice(deviceKey, parse)
            }
        }
        return isSuccess
    }

    /**
     * 连接第三方的蓝牙设备
     */
    @SuppressLint("MissingPermission")
    private suspend fun toConnectThirdDevice(parse: ThirdDevicePo): BleDevice? {
        //匹配mpass
        val getMpass = DeviceModelManage.getDeviceModelByThirdBleName(parse.bleName)
        // The MAC comes from the device model matched by the advertised BLE name. When no model
        // matches, mpass stays null.
        val mpass = getMpass?.let {
            val deviceMac = parse.toBleThirdDevice(it).macAddress.toString()
            val deviceId = parse.toBleThirdDevice(it).deviceId
            Lg.d("蓝牙回调---->toConnectThirdDevice   MAC-----:$deviceMac---------deviceId:---$deviceId")
            deviceMac
        }

        //等待连接
        val connect = BleHelper.isConnect(mpass)
        // Connection polling: if the device is not connected yet, connect is requested once and
        // then checked every 500 ms. The wait ends on success or once DEVICE_RECONNECT_TIMEOUT has
        // passed.
        if (!connect) {
            BleHelper.ble.connect(mpass, null)

            val start = System.currentTimeMillis()
            while (true) {
                val connect = BleHelper.isConnect(mpass)
                if (connect) {
                    break
                } else {
                    //等待超时
                    if (System.currentTimeMillis() - start < BleConstant.DEVICE_RECONNECT_TIMEOUT
                    ) {
                        // 继续等待

                        delay(500)
                    } else {
                        //停止等待
                        break
                    }
                }
            }
        }

        // The connection state is read again after the wait, so a device that connected and then
        // dropped also gives null.
        val bleDevice = BleHelper.ble.getBleDevice(mpass)

        return if (bleDevice == null || !bleDevice.isConnected) {
            null
        } else {
            Lg.d("蓝牙回调---->bledevice连接:isConnect:${bleDevice.isConnected}")
            bleDevice
        }
    }

    /**
     * 加入等待中的Wifi蓝牙设备
     */
    private suspend fun toAddWifiBleDevice(deviceKey: String, parse: BleScanPkgParser): Int {
        // Wi-Fi+BLE devices are not bound here. They move to configNetWaitWifiDevices, and 3 marks
        // them as pending rather than finished.
        configNetWaitWifiDevices.add(parse)

        return 3

    }

    /**
     * 单蓝牙设备等待添加
     *
     * @return 配网结果状态
     */
    @SuppressLint("MissingPermission")
    private suspend fun toAddSingleBleDevice(deviceKey: String, parse: BleScanPkgParser): Int {
        /**
         * add 添加说明
         *
         * 与服务器交互，需要告知服务器
         */
        val responseJson = repository.toAddBindDevice(
            parse.deviceId,
            deviceKey,
            parse.productId,
            configDeviceNetInfos[parse.deviceId]?.softwareVersion,
            JSONObject()
                .fluentPut("bt_mac", parse.deviceMacByAndroid.replace(":", ""))
                .fluentPut("adder", "app")
        ).onErrorReturn { JSONObject() }.await()

        return if (responseJson.getString("device_id") != parse.deviceId) {
            if (parse.deviceNetType == DeviceNetType.BLE) {
                /**
                 * 成功！
                 */
                val localDevice = LocalDevicePo(
                    (System.currentTimeMillis() / 1000).toInt(),
                    parse.deviceId,
                    deviceKey,
                    DeviceModelManage.getDeviceModelByPid(parse.productId)?.deviceModelName + parse.deviceMacByAndroid
                        .replace(":", "").substring(8).lowercase(),
                    parse.productId,
                    parse.deviceMacByAndroid,
                    DeviceModelManage.getDeviceModelByPid(parse.productId)?.mpass
                )

                // The LocalDevicePo name is the model name plus the MAC address without colons
                // from index 8 onward, in lower case. For example, AA:BB:CC:DD:EE:FF gives "eeff".
                // The timestamp is in whole seconds.
                repository.addLocalDevice(localDevice)

                // The device is read back from the repository and converted with toBleDevice
                // before it is registered in DeviceManage. If the read returns null, nothing is
                // registered.
                val device = repository.getLocalDevice(localDevice.deviceId)?.toBleDevice()
                device?.let { DeviceManage.addLocalDevice(it) }
                2
            } else {
                0
            }
        } else {
            //服务器返回的设备ID与本设备一致
            withContext(Dispatchers.Main) {
                // Runs on Main because the completion step may touch views. This branch returns 1.
                toAddSingleBleDeviceDone()
            }

            1
        }
    }

    /**
     * 发送配网数据
     *
     * @return true:成功 false:失败
     */
    @SuppressLint("MissingPermission")
    private suspend fun toSendConfigNetData(
        deviceKey: String, parse: BleScanPkgParser, bleDevice: BleDevice
    ): Boolean {
        //监听发送状态记录状态（0:成功 -1:失败）
        val sendStatus = Ref.IntRef().apply { element = -1 }

        // The listener receives the shared IntRef. The send counts as successful only if the ref
        // holds 0 when the wait below ends.
        val listener = SendConfigNetDataListener(sendStatus)

        //添加监听
        NetApi.addUnBindDeviceCmdResultListener(lifecycle, parse.deviceMacByAndroid, listener)

        // The configuration domain is the first label of the configured host name. It goes only
        // into the first of the two packets.
        val configDomain = getConfigDomain()
        when (parse.deviceNetType) {
            DeviceNetType.WIFI_BLE -> {
                //Wifi+BLE设备
                val device = WifiBleDevice().apply {
                    this.deviceProtocol = parse.deviceProtocol
                }

                // The token and Wi-Fi credentials are built into the command string, which is then
                // packed for the device's protocol version.
                val token = AppParams.token
                val ssid = wifiInfo?.ssid ?: ""
                val password = wifiInfo?.pwd ?: ""
                val bssid = wifiInfo?.bssid ?: ""
                //发送带配网域名的配网数据
                device.reqCmdToBlePkg(
                    device.getBleToDeviceSendConfigNetInfoCmd1(
                        token, ssid, password, bssid, deviceKey = deviceKey, configDomain = configDomain
                    )
                )?.let { pkg ->
                    NetApi.getBleSender()
                        ?.sendMessage(BleLockMessage(pkg, bleDevice))

                    // "start send" is recorded only when reqCmdToBlePkg returned a packet.
                    val po = DeviceStatusInfoForErrPo(
                        System.currentTimeMillis(),
                        parse.deviceMacByAndroid,
                        parse.deviceId,
                        "start send"
                    )
                    recordDeviceStatusInfoForErr2(parse.deviceMacByAndroid, po)
                }


                //App记录信息
                delay(30)
                // The second command carries the same data without configDomain. Its string form
                // is kept in configDataRecords for the failure report, then sent 30 ms after the
                // first.
                val rightConfigNetStr = device.getBleToDeviceSendConfigNetInfoCmd1(
                    token, ssid, password, bssid, deviceKey = deviceKey
                )
                configDataRecords[parse.deviceId] = rightConfigNetStr
                device.reqCmdToBlePkg(rightConfigNetStr)?.let { pkg ->
                    NetApi.getBleSender()
                        ?.sendMessage(BleLockMessage(pkg, bleDevice))
                }


            }

            DeviceNetType.BLE -> {
                //BLE单设备
                val device = SingleBleDevice().apply {
                    this.deviceProtocol = parse.deviceProtocol
                }

                //发送带配网域名的配网数据
                device.reqCmdToBlePkg(
                    device.getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token, deviceKey = deviceKey, configDomain = configDomain
                    )
                )?.let { pkg ->
                    NetApi.getBleSender()
                        ?.sendMessage(BleLockMessage(pkg, bleDevice))

                    val po = DeviceStatusInfoForErrPo(
                        System.currentTimeMillis(),
                        parse.deviceMacByAndroid,
                        parse.deviceId,
                        "start send"
                    )
                    recordDeviceStatusInfoForErr2(parse.deviceMacByAndroid, po)
                }

                // As in the Wi-Fi branch, the domain-free command follows 30 ms after the first
                // one. For BLE-only devices it is not recorded. Other network types send nothing
                // and only wait.
                delay(30)
                //发送
                device.reqCmdToBlePkg(
                    device.getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token, deviceKey = deviceKey
                    )
                )?.let { pkg ->
                    NetApi.getBleSender()
                        ?.sendMessage(BleLockMessage(pkg, bleDevice))
                }
            }

            else -> {

            }
        }
        //等待发送状态更新，最大等待8秒
        val start = System.currentTimeMillis()
        // Checks every 500 ms for up to 8 seconds. The wait ends early when the status becomes 0
        // or the device disconnects.
        while (sendStatus.element != 0 && bleDevice.isConnected && System.currentTimeMillis() - start < 1000 * 8) {
            delay(500)
        }

        // The listener is removed on every path out of the wait, so the next attempt on the same
        // MAC does not receive a stale IntRef.
        NetApi.rmUnBindDeviceCmdResultListener(parse.deviceMacByAndroid, listener)

        // Only status 0 counts as success. The initial -1, or anything else the listener stored,
        // returns false.
        return sendStatus.element == 0
    }

    /**
     * @return 已连接的设备，连接失败为null
     */
    @SuppressLint("MissingPermission")
    private suspend fun toConnectDevice(parse: BleScanPkgParser): BleDevice? {
        // Uses the same connect-then-poll pattern as toConnectThirdDevice, with the scanned
        // Android MAC address as the key.
        val connect = BleHelper.isConnect(parse.deviceMacByAndroid)
        if (!connect) {
            BleHelper.ble.connect(parse.deviceMacByAndroid, null)

            val start = System.currentTimeMillis()
            while (true) {
                val connect = BleHelper.isConnect(parse.deviceMacByAndroid)

                if (connect) {
                    break
                } else {
                    //等待超时
                    if (System.currentTimeMillis() - start < BleConstant.DEVICE_RECONNECT_TIMEOUT) {
                        // 继续等待

                        delay(500)
                    } else {
                        //停止等待
                        break
                    }
                }
            }
        }
        val bleDevice = BleHelper.ble.getBleDevice(parse.deviceMacByAndroid)
        return if (bleDevice == null || !bleDevice.isConnected) {
            null
        } else {
            // Command 0 is built once as a device-information query for this device's protocol
            // version. It is sent again every second below.
            val toBytes =
                BlePackage.reqCmdToPkg(
                    SingleBleDevice().getBleToDeviceSearchDeviceInfoCmd0(), version = parse.deviceProtocol
                )
            //收到设备信息回传即视为通讯成功
            var isSuccess = false
            // Any BleCmd0Result for this MAC is stored in configDeviceNetInfos.
            // toAddSingleBleDevice later reads its softwareVersion from there.
            val listener = { _: Int, result: BleCmdResult, _: Device ->
                if (result is BleCmd0Result) {
                    configDeviceNetInfos[parse.deviceId] = result
                    isSuccess = true
                }
            }
            NetApi.addUnBindDeviceCmdResultListener(
                lifecycle, parse.deviceMacByAndroid, listener
            )
            val start = System.currentTimeMillis()
            // The query is sent at most about 6 times, one second apart, and stops once a reply
            // arrives. The device is returned whether or not a reply came.
            while (!isSuccess && System.currentTimeMillis() - start < 1000 * 6) {
                val sender = NetApi.getBleSender()
                val message = BleLockMessage(
                    toBytes, bleDevice
                )
                sender?.sendMessage(message)
                delay(1000L)
            }
            NetApi.rmUnBindDeviceCmdResultListener(parse.deviceMacByAndroid, listener)
            bleDevice
        }
    }

    /**
     * 状态更新失败回调
     */
    private fun statusFailureAction(
        device: Device,
        macAddress: Int,
        bleResult: BleCmdResult
    ) {
        (bleResult as? BleCmd12Result)?.status?.let {
            // Statuses outside failStatusCode1 are ignored, so a reply that is not a failure
            // leaves the row unchanged.
            if (it.toInt() !in failStatusCode1) {
                return
            }
            // Only configNetWaitDevices is searched, matching by deviceId. A device already
            // removed from that list gets no tip.
            configNetWaitDevices.find { pkg -> pkg.deviceId == device.deviceId }?.let { pkg ->
                updateItemWithErrorShow(pkg, getFailTip(it.toInt()))
            }
        }
    }

    /**
     * Appends to a per-device list, creating it on first use. A null deviceId or value is dropped
     * silently.
     */
    internal fun recordAppRequestInfo(deviceId: String?, value: String?) {
        if (deviceId != null && value != null) {
            if (appStatusFaqRecords[deviceId] == null) {
                appStatusFaqRecords[deviceId] = ArrayList()
            }
            appStatusFaqRecords[deviceId]!!.add(value)
        }
    }


    /**
     * Same append-or-create pattern, keyed by deviceId and holding the "millis:status:data"
     * strings.
     */
    private fun recordDeviceStatusInfo(deviceId: String?, value: String?) {
        if (deviceId != null && value != null) {
            if (deviceStatusFaqRecords[deviceId] == null) {
                deviceStatusFaqRecords[deviceId] = ArrayList()
            }

            deviceStatusFaqRecords[deviceId]?.add(value)

        }
    }

    /**
     * 每次记录设备动态信息
     */
    private fun recordDeviceStatusInfoForErr2(
        deviceId: String?,
        value: DeviceStatusInfoForErrPo?
    ) {
        // Keyed by whatever the caller passes; the callers here pass the device's MAC address. A
        // null key or value is ignored.
        if (deviceId != null && value != null) {
            if (deviceStatusFaqRecordsForErr2[deviceId] == null) {
                deviceStatusFaqRecordsForErr2[deviceId] = ArrayList()
            }

            deviceStatusFaqRecordsForErr2[deviceId]?.add(value)

        }
    }

    /**
     * 每次记录设备动态信息
     */
    internal fun recordDeviceStatusHttpInfoForErr2(
        deviceId: String?,
        value: DeviceStatusHttpInfoForErrPo?
    ) {
        // Same append-or-create pattern for the HTTP-side records. Nothing is stored when either
        // argument is null.
        if (deviceId != null && value != null) {
            if (deviceStatusFaqRecordsHttpForErr2[deviceId] == null) {
                deviceStatusFaqRecordsHttpForErr2[deviceId] = ArrayList()
            }

            deviceStatusFaqRecordsHttpForErr2[deviceId]?.add(value)

        }
    }


    /**
     * 获取配网域名，即主机名中第一个点之前的部分
     */
    private fun getConfigDomain() = URI.create(HttpConfig.DOHOME_DOMAIN).host.run {
        // Cuts the host at its first dot. For example, a host of "api.example.com" gives "api".
        substring(0, indexOf("."))
    }


    /**
     * Undoes what onLazyLoad set up. Waiting non-BLE devices are disconnected, the timer stops,
     * configuration mode ends and all known devices are reconnected.
     */
    override fun onDestroy() {
        super.onDestroy()

        // BLE-only devices still waiting keep their connection, and only other network types are
        // disconnected here.
        configNetWaitDevices.forEach { scanParse ->
            if (scanParse.deviceNetType != DeviceNetType.BLE) {
                BleHelper.ble.disconnect(BleHelper.ble.getBleDevice(scanParse.deviceMacByAndroid))
            }
        }
        countDownTimer.cancel()


        //结束配网(继续之前连接断开等操作)
        BleHelper.endConfigNet()
        //尝试连接设备
        BleHelper.tryConnectAllDevice()

        // Re-enables every device that onLazyLoad disabled, whatever its outcome. Each call is
        // wrapped in tryCatch.
        configNetDevice.forEach { pkg ->
            tryCatch { ResetBleEnable(pkg)() }
        }
    }

    /**
     * Returning true means the dialog took over the back press. Otherwise the device list is
     * refreshed and back proceeds.
     */
    override fun onBackPressed(): Boolean {
        //拦截会返回true
        return if (!backCallback()) {
            mainVM.updateUserDeviceList(false)
            false
        } else {
            true
        }
    }

    private fun backCallback(): Boolean {
        // && binds tighter than ||. Back is let through when both waiting lists are empty, or
        // whenever the countdown has reached 0.
        if (configNetWaitDevices.size <= 0 && configNetWaitWifiDevices.size <= 0 || currentTickCount <= 0) {
            return false
        }

        // The two lambdas are the confirm and cancel actions. Confirm always cancels the timer,
        // refreshes the device list and returns to MainActivity.
        if (tipDialog == null) {
            tipDialog = ConfigNetBackTipDialog(context, {
                // Origin 2 then reopens ProductToSearchFragment and origin 3 reopens
                // BleDeviceSearchFragment. Any other origin only returns to MainActivity.
                if (thisfromFragmentInt == 1) {
                    countDownTimer.cancel()
                    mainVM.updateUserDeviceList(false)
                    finishToActivity(MainActivity::class.java)
                } else if (thisfromFragmentInt == 2) {
                    countDownTimer.cancel()
                    mainVM.updateUserDeviceList(false)
                    finishToActivity(MainActivity::class.java)
                    skipToFragment(ProductToSearchFragment())
                } else if (thisfromFragmentInt == 3) {
                    countDownTimer.cancel()
                    mainVM.updateUserDeviceList(false)
                    finishToActivity(MainActivity::class.java)
                    skipToFragment(BleDeviceSearchFragment())
                } else {
                    countDownTimer.cancel()
                    mainVM.updateUserDeviceList(false)
                    finishToActivity(MainActivity::class.java)
                }

            }, {
                tipDialog?.dismiss()
            })
        }


        // Showing the dialog only when it is hidden keeps repeated back presses from stacking
        // popups.
        if (!tipDialog!!.isShowing) {
            tipDialog!!.showPopupWindow()
        }

        return true

    }

    /**
     * 全部进度更新
     */
    private fun updateAllProgress(num: Int) {
        (0 until uiAwaitCon.childCount).forEach { index ->
            uiAwaitCon.getChildAt(index)
                .findViewById<CircleLoading3View>(R.id.discovery_device_list_switch_load).apply {
                    // Every waiting row's loader is made visible and set to the same percentage,
                    // so all devices show the shared timer rather than their own progress.
                    visibility = View.VISIBLE
                    currentProgress = num
                }
        }
    }

    /**
     * 创建等待Item
     */
    private fun addAwaitDeviceView(parse: BleScanPkgParser) {
        // The row is inflated against uiAwaitCon for layout params only and attached by addView
        // below.
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)

        val type = inflate.findViewById<ImageView>(R.id.discovery_device_list_type)
        val icon = inflate.findViewById<ImageView>(R.id.discovery_device_list_icon)
        val name = inflate.findViewById<TextView>(R.id.discovery_device_list_name)
        val ico_switch = inflate.findViewById<ImageView>(R.id.discovery_device_list_switch)
        val proBar = inflate.findViewById<View>(R.id.discovery_device_list_switch_load_con)
        proBar.visibility = View.VISIBLE

        type.setImageResource(parse.deviceNetType.getDeviceNetIcon())
        val deviceModelPo = DeviceModelManage.getDeviceModelByPid(parse.productId)

        deviceModelPo?.let {
            name.text = it.deviceModelName
            GlideApp.with(this).load(it.icon).into(icon)
        }
        // The tag is how findViewWithTag and removeAwaitDeviceView locate this row again.
        // findViewWithTag matches by equals on the tag.
        inflate.tag = parse

        uiAwaitCon.addView(inflate)

        // Called after every add or remove, so the sections and header button track the row
        // counts.
        updataConVisible()

    }

    private fun addAwaitThirdDeviceView(parse: ThirdDevicePo) {
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)

        val type = inflate.findViewById<ImageView>(R.id.discovery_device_list_type)
        val icon = inflate.findViewById<ImageView>(R.id.discovery_device_list_icon)
        val name = inflate.findViewById<TextView>(R.id.discovery_device_list_name)
        val ico_switch = inflate.findViewById<ImageView>(R.id.discovery_device_list_switch)
        val proBar = inflate.findViewById<View>(R.id.discovery_device_list_switch_load_con)
        proBar.visibility = View.VISIBLE
        // The type icon and product picture need a model matched by BLE name. Without one, the row
        // shows only parse.name.
        val deviceModelPo = DeviceModelManage.getDeviceModelByThirdBleName(parse.bleName)
        deviceModelPo?.let { base ->
            parse.toBleThirdDevice(base).getDeviceNetIcon()?.let { icon ->
                type.setImageResource(icon)
            }
        }

        name.text = parse.name

        deviceModelPo?.let { base ->
            parse.toBleThirdDevice(base).produceId?.let { pid ->
                DeviceModelManage.getDeviceModelByPid(pid)?.let { product ->
                    GlideApp.with(this).load(product.icon).into(icon)
                }
            }
        }

        // Tagged with the ThirdDevicePo, so removeAwaitDeviceViewThird and
        // updateItemWithErrorShowThird can find this row.
        inflate.tag = parse

        uiAwaitCon.addView(inflate)

        updataConVisible()

    }

    /**
     * 等待项更新错误显示
     *
     * @param parse 匹配的Item的Parser
     * @param tip 错误提示
     */
    internal fun updateItemWithErrorShow(
        parse: BleScanPkgParser,
        tip: String
    ) {
        // The row is looked up by the parser's equality. The tip text then goes through up to
        // three steps, and the last applicable one wins.
        val itemView = uiAwaitCon.findViewWithTag<ViewGroup>(parse)
        itemView.findViewById<TextView>(R.id.discovery_device_error_tip).apply {
            this.text = tip
            visibility = View.VISIBLE
            // The last recorded status code picks the tip through getFailTip. If there is no
            // record, -1 is used; if that tip contains "-1", the timeout text passed in is kept.
            val record = deviceStatusFaqRecords[parse.deviceId]?.last()
            text = if (getFailTip(
                    record?.split(":")?.get(1)?.toInt() ?: -1
                ).contains("-1")
            ) {
                tip
            } else {
                getFailTip(record?.split(":")?.get(1)?.toInt() ?: -1)
            }

            //所有状态返回码
            val statusCodeList = mutableListOf<Int>()

            // If the MAC has error records and none of them contains "true", the device never
            // reported "connect true", and app_text40044 replaces the tip.
            deviceStatusFaqRecordsForErr2[parse.deviceMacByAndroid]!!.let { its ->
                if (its.size > 0) {
                    var successStatus = false
                    its.onEach {
                        if (it.state.contains("true")) {
                            successStatus = true
                        }
                    }
                    if (!successStatus) {
                        text = getResString(R.string.app_text40044)
                    }

                }
            }
        }

        itemView.findViewById<ImageView>(R.id.discovery_device_list_switch).apply {
            GlideApp.with(this).load(R.mipmap.scene_delete_errimg).into(this)
            //详细配网失败原因按钮点击
            this.setOnClickListener {
                // The record is read again at click time, so the help page gets the latest status
                // code, or "-1" when none was recorded.
                val record = deviceStatusFaqRecords[parse.deviceId]?.last()

                SkipUtils.skipToWebview(
                    HttpConfig.getHelpUrl(
                        "bind_device",
                        record?.split(":")?.get(1) ?: "-1",
                        parse.productId
                    )
                )
            }
        }
    }

    /**
     * 等待项更新错误显示
     *
     * @param parse 匹配的Item的Parser
     * @param tip 错误提示
     */
    private fun updateItemWithErrorShowThird(
        parse: ThirdDevicePo,
        tip: String
    ) {
        val itemView = uiAwaitCon.findViewWithTag<ViewGroup>(parse)
        itemView.findViewById<TextView>(R.id.discovery_device_error_tip).apply {
            this.text = tip
            visibility = View.VISIBLE
        }

        itemView.findViewById<ImageView>(R.id.discovery_device_list_switch).apply {
            GlideApp.with(this).load(R.mipmap.scene_delete_errimg).into(this)
        }
    }


    /**
     * 移除等待项
     */
    internal fun removeAwaitDeviceView(parse: BleScanPkgParser?) {
        // Rows whose tag is not a BleScanPkgParser are skipped. The loop returns right after
        // removing a row, so it does not index past the shrunken child count.
        for (i in 0 until uiAwaitCon.childCount) {
            (uiAwaitCon.getChildAt(i).tag as? BleScanPkgParser)?.let {
                // Rows are compared with equals. Only the first matching row is removed, and the
                // method returns straight after.
                if (it == parse) {
                    uiAwaitCon.removeView(uiAwaitCon.getChildAt(i))
                    updataConVisible()
                    return
                }
            }
        }
    }

    /**
     * 移除等待项
     */
    internal fun removeAwaitDeviceViewThird(parse: ThirdDevicePo?) {
        // Rows whose tag is not a ThirdDevicePo are skipped.
        for (i in 0 until uiAwaitCon.childCount) {
            (uiAwaitCon.getChildAt(i).tag as? ThirdDevicePo)?.let {
                if (it == parse) {
                    uiAwaitCon.removeView(uiAwaitCon.getChildAt(i))
                    updataConVisible()
                    return
                }
            }
        }
    }

    /**
     * 增加达成View
     */
    internal fun addSuccessDeviceView(parse: BleScanPkgParser) {
        // Success rows hide the loader and show the selected mark. They are added to uiSuccessCon,
        // while uiAwaitCon is used only for inflation params.
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)

        val type = inflate.findViewById<ImageView>(R.id.discovery_device_list_type)
        val icon = inflate.findViewById<ImageView>(R.id.discovery_device_list_icon)
        val name = inflate.findViewById<TextView>(R.id.discovery_device_list_name)
        val ico_switch = inflate.findViewById<ImageView>(R.id.discovery_device_list_switch)
        val proBar = inflate.findViewById<View>(R.id.discovery_device_list_switch_load_con)
        proBar.visibility = View.GONE

        type.setImageResource(parse.deviceNetType.getDeviceNetIcon())
        val deviceModelByPid = DeviceModelManage.getDeviceModelByPid(parse.productId)

        deviceModelByPid?.let {
            name.text = it.deviceModelName
            GlideApp.with(this).load(it.icon).into(icon)
        }

        // The same row layout serves both lists; in this list the switch image shows the selected
        // mark instead of the error image.
        GlideApp.with(this).load(R.mipmap.ui4_selected).into(ico_switch)

        inflate.tag = parse

        uiSuccessCon.addView(inflate)

        updataConVisible()

    }

    /**
     * 增加达成View
     */
    internal fun addSuccessThirdDeviceView(parse: ThirdDevicePo) {
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)

        val type = inflate.findViewById<ImageView>(R.id.discovery_device_list_type)
        val icon = inflate.findViewById<ImageView>(R.id.discovery_device_list_icon)
        val name = inflate.findViewById<TextView>(R.id.discovery_device_list_name)
        val ico_switch = inflate.findViewById<ImageView>(R.id.discovery_device_list_switch)
        val proBar = inflate.findViewById<View>(R.id.discovery_device_list_switch_load_con)
        proBar.visibility = View.GONE
        val getThirdData = DeviceModelManage.getDeviceModelByThirdBleName(parse.bleName)
        getThirdData?.let { base ->
            parse.toBleThirdDevice(base).getDeviceNetIcon()?.let { icon ->
                type.setImageResource(icon)
            }
        }
        name.text = parse.name
        getThirdData?.let { base ->
            parse.toBleThirdDevice(base).produceId?.let { pid ->
                DeviceModelManage.getDeviceModelByPid(pid)?.let { product ->
                    GlideApp.with(this).load(product.icon).into(icon)
                }
            }
        }
        GlideApp.with(this).load(R.mipmap.ui4_selected).into(ico_switch)

        inflate.tag = parse

        uiSuccessCon.addView(inflate)

        // The third-party device is persisted from the JSON built by toJsonto and stamped with the
        // current user id. Nothing is saved when createDevice returns null.
        BleThirdDeviceCache.createDevice(toJsonto(parse).toString())?.let {
            it.userId = AppParams.userId
            repository.setBleThirdDevice(it)
        }
        // Set before updataConVisible runs, so the header click handler already treats the single
        // success row as a third-party device.
        isThirdSuccess = true
        updataConVisible()

    }

    fun toJsonto(parse: ThirdDevicePo): JSONObject {
        var mac: String? = null
        var deviceId: String? = null
        var deviceName: String? = null
        var bindTimestamp: Int? = null
        var pid: String? = null
        var mpaas: String? = null
        var deviceProductId: String? = null
        var model: String? = null
        var toString: String? = null

        //取设备ID末尾12位，按字节倒序拼接
        fun getDeviceId(): String? {
            val id = deviceId ?: return null
            if (id.length < 12) return null
            val deviceIdPart = StringBuilder("")
            // Takes the last 12 characters in two-character steps from the end. For example,
            // "AABBCCDDEEFF00112233" gives 33, 22, 11, 00, FF, EE, which becomes "33221100ffee".
            // IDs shorter than 12 give null.
            for (i in (id.length - 1) downTo id.length - 12 step 2) {
                deviceIdPart.append("" + id[i - 1] + id[i])
            }
            return deviceIdPart.toString().lowercase()
        }

        val getMpass = DeviceModelManage.getDeviceModelByThirdBleName(parse.bleName)
        getMpass?.let {
            mac = parse.toBleThirdDevice(it).macAddress.toString()
            deviceId = parse.toBleThirdDevice(it).deviceId
            deviceName = parse.toBleThirdDevice(it).deviceName
            bindTimestamp = parse.toBleThirdDevice(it).bindTimestamp
            pid = parse.toBleThirdDevice(it).produceId
            mpaas = parse.toBleThirdDevice(it).getSceneMpaasUrl()
            deviceProductId = parse.toBleThirdDevice(it).deviceProductId
            model = parse.name
            toString = parse.toBleThirdDevice(it).toString()
        }
        val boot = JSONObject()
        boot.put("mpaasUrl", mpaas)
        boot.put("pid", pid)
        boot.put("bindTimestamp", bindTimestamp)
        boot.put("deviceName", deviceName)
        // The stored deviceId is the device name followed by the reordered tail of its id.
        boot.put("deviceId", "${deviceName}${getDeviceId()}")
        boot.put("mac", mac)
        return boot
    }

    /**
     * 整体可视逻辑更新
     */
    private fun updataConVisible() {
        // Each section is visible only while its inner group has rows.
        if (uiSuccessCon.childCount > 0) {
            uiSuccess.visibility = View.VISIBLE
        } else {
            uiSuccess.visibility = View.GONE
        }

        if (uiAwaitCon.childCount > 0) {
            uiAwait.visibility = View.VISIBLE
        } else {
            uiAwait.visibility = View.GONE

            // Once no device is waiting, the header's right text becomes the finish button. Each
            // time the waiting list empties, a new click handler replaces the previous one.
            view?.findViewById<TextView>(R.id.head_right_text)?.apply {
                text = getResString(R.string.app_text114)
                visibility = View.VISIBLE

                setOnClickListener {
                    // With exactly one success row, the app opens that device's page directly.
                    // With any other count, it refreshes the device list and returns to the main
                    // screen.
                    if (uiSuccessCon.childCount == 1) {
                        // The single row is treated as a BLE device unless this session had
                        // exactly one third-party device or a third-party device succeeded.
                        if ((listThirdDevice == null || listThirdDevice?.size != 1) && !isThirdSuccess) {
                            val pkgParse: BleScanPkgParser =
                                uiSuccessCon.getChildAt(0).tag as BleScanPkgParser
                            val deviceId = pkgParse.deviceId

                            // If DeviceManage already knows the device, its page opens at once.
                            // Otherwise the device list is refreshed first, and
                            // OpenMpaasAndFinishAction handles the rest.
                            DeviceManage.findDeviceById(deviceId)?.let {
                                it.getMpaas()?.open()
                                activity?.let { ac ->
                                    ac.finish()
                                }
                            } ?: run {
                                showLoadingDialog()
                                mainVM.updateUserDeviceList(
                                    false, OpenMpaasAndFinishAction(this@BleConfigNet2Fragment, deviceId)
                                )
                            }
                        } else {
                            val thirdDevicePo: ThirdDevicePo =
                                uiSuccessCon.getChildAt(0).tag as ThirdDevicePo
                            val getScanData =
                                DeviceModelManage.getDeviceModelByThirdBleName(thirdDevicePo.bleName)
                            // The third-party page opens only when a model matches the BLE name
                            // and its mpass list is not empty. The app then returns to
                            // MainActivity.
                            if (getScanData != null) {
                                getScanData.mpass?.let {
                                    if (it.size > 0) {
                                        val sceneThirdDetailMpass =
                                            BleThirdMpaas(
                                                (uiSuccessCon.getChildAt(0).tag as ThirdDevicePo).toBleThirdDevice(
                                                    getScanData
                                                )
                                            )
                                        sceneThirdDetailMpass.open(
                                            (uiSuccessCon.getChildAt(0).tag as ThirdDevicePo).toBleThirdDevice(
                                                getScanData
                                            ).getSceneMpaasUrl()
                                        )

                                        finishToActivity(MainActivity::class.java, true)
                                    }
                                }
                            }
                        }
                    } else {
                        // The loading dialog stays up while the list refreshes. FinishToMainAction
                        // receives this fragment to act once the refresh completes.
                        showLoadingDialog()
                        mainVM.updateUserDeviceList(
                            false, FinishToMainAction(this@BleConfigNet2Fragment)
                        )
                    }
                }
            }
        }
    }

    /**
     * 根据配网状态码获取失败提示
     */
    internal fun getFailTip(code: Int?): String {
        // Maps a status to a tip. For example, 0xEE (238) gives app_text40020_EE. Null, -1 and any
        // code not listed give the default tip.
        if (code == null) {
            return getResString(R.string.app_text40026_DEFAULT)
        }
        return when (code) {
            0xFE -> getResString(R.string.app_text40018_FE)

            0xFF -> getResString(R.string.app_text40017_FF)

            0xDD -> getResString(R.string.app_text40025_DD)

            0xDE -> getResString(R.string.app_text40024_DE)

            0xDF -> getResString(R.string.app_text40023_DF)

            0xEC -> getResString(R.string.app_text40022_EC)

            0xED -> getResString(R.string.app_text40021_ED)

            0xEE -> getResString(R.string.app_text40020_EE)

            0xEF -> getResString(R.string.app_text40019_EF)

            else -> getResString(R.string.app_text40026_DEFAULT)
        }
    }


    /**
     * 上传配网失败状态
     */
    internal fun reportConfigFailStatus(
        failList: MutableList<BleScanPkgParser>,
        deviceRecords: Map<String, List<String>>,
        appRecords: Map<String, List<String>>,
        configDataRecords: Map<String, String>,
        recordDeviceStatusInfoForErr2: MutableMap<String, MutableList<DeviceStatusInfoForErrPo>>,
        recordHttpInfoForErr2: MutableMap<String, MutableList<DeviceStatusHttpInfoForErrPo>>
    ) {
        // Runs in GlobalScope on IO, so the upload is not tied to this fragment's lifecycle. Only
        // the failed list and the two error-record maps are passed on.
        GlobalScope.launch(Dispatchers.IO) {
            reportConfigFailStatusRecords(failList, recordDeviceStatusInfoForErr2, recordHttpInfoForErr2)
        }
    }


    private fun reportConfigFailStatus2(
        failList: List<BleScanPkgParser>,
        deviceRecords: Map<String, List<String>>,
        appRecords: Map<String, List<String>>,
        configDataRecords: Map<String, String>,
        recordDeviceStatusInfoForErr2: Map<String, List<DeviceStatusInfoForErrPo>>,
        recordHttpInfoForErr2: Map<String, List<DeviceStatusHttpInfoForErrPo>>
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            reportConfigFailStatusHidePoint(this@BleConfigNet2Fragment, failList.toMutableList(),
                deviceStatusFaqRecords, this@BleConfigNet2Fragment.configDataRecords, appStatusFaqRecords)
        }
    }

}
