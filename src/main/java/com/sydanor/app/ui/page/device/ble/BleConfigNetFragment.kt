/*
 * Provisions a set of scanned Bluetooth devices within a 120-second countdown and then hands off
 * to a success or failure page. onLazyLoad starts the timer and registers a status listener for
 * WIFI_BLE devices, then stops scanning and starts one IO coroutine. That coroutine runs
 * toConfigNet on each waiting device in turn: connect and query cmd 0 info, send the key and
 * config packets, and wait for a cmd 1 acknowledgement. A BLE device is then registered with the
 * cloud or saved locally, and a WIFI_BLE device is queued in configNetWaitWifiDevices. Three
 * LiveData flags drive the step indicators. skipFlag makes the first of fail or success the only
 * navigation.
 */
package com.sydanor.app.ui.page.device.ble

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.sydanor.app.R
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.app.lib.repository.addLocalDevice
import com.sydanor.app.lib.repository.getLocalDevice
import com.sydanor.app.lib.repository.rmSyncBleDeviceOffline
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.setFakeBoldText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CircleLoading2View
import com.sydanor.app.ui.page.alert.ConfigNetBackTipDialog
import com.sydanor.app.ui.page.device.ConfigNetSuccessFragment
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.getResColor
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
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rxhttp.onErrorReturn

/**
 * The constructor takes the selected scan results and optional Wi-Fi credentials. When wifiInfo is
 * null, WIFI_BLE devices are sent empty strings for the SSID, password and BSSID.
 */
@Deprecated("旧配网实现,丢弃")
@LayoutId(R.layout.fragment_ble_config_net)
class BleConfigNetFragment(private val configNetDevice: List<BleScanPkgParser>, private val wifiInfo: WifiInfo? = null) :
    BaseVmFragment() {

    /**
     * Set by fail or success before they navigate. Later calls, such as the timer finishing or a
     * status listener firing, then do nothing.
     */
    private var skipFlag = false
    /**
     * Created on the first back request and reused, so repeated back presses never stack dialogs.
     */
    private var tipDialog: ConfigNetBackTipDialog? = null

    @BindView(R.id.config_loading)
    lateinit var uiConfigLoading: CircleLoading2View

    @BindView(R.id.config_tip_tv)
    lateinit var uiConfigTip: TextView

    @BindView(R.id.discovery_device_count)
    lateinit var uiDeviceCount: TextView

    @BindView(R.id.discovery_device_down_tv)
    lateinit var uiDownTv: TextView

    @BindView(R.id.discovery_device_finish_tv)
    lateinit var uiFinishTv: TextView

    @BindView(R.id.discovery_device_init_check)
    lateinit var uiInitCheck: ImageView

    @BindView(R.id.discovery_device_init_tv)
    lateinit var uiInitTv: TextView

    @BindView(R.id.discovery_device_send_data_check)
    lateinit var uiSendDataCheck: ImageView

    @BindView(R.id.discovery_device_send_data_tv)
    lateinit var uiSendDataTv: TextView


    /**
     * The three step flags are written on the main thread from toConfigNet and restyled by the
     * observers in initObverse.
     */
    internal val sendDataLiveData = MutableLiveData<Boolean>()
    internal val connectLiveData = MutableLiveData<Boolean>()
    internal val finishLiveData = MutableLiveData<Boolean>()

    //配网时长,120秒
    private var currentTickCount = 120
    /**
     * In fail, BLE entries from this list are passed on as succeeded. WIFI_BLE entries pass only
     * if they are not still waiting in configNetWaitWifiDevices.
     */
    internal val configNetSuccessDevices = mutableListOf<BleScanPkgParser>()

    //未完成的配网设备
    internal val configNetWaitDevices = mutableListOf<BleScanPkgParser>()

    //打开此页面时间
    private val openFragmentTime = System.currentTimeMillis() / 1000

    //等待通过wifi获取配网结果的wifi_ble设备
    internal val configNetWaitWifiDevices = CopyOnWriteArrayList<BleScanPkgParser>()

    //配网设备的信息,根据设备id
    internal val configDeviceNetInfos = mutableMapOf<String, BleCmd0Result>()

    //设备状态错误记录,根据设备id
    private val deviceStatusFaqRecords = mutableMapOf<String, MutableList<String>>()

    //下发给设备的配网数据的记录
    private val configDataRecords = mutableMapOf<String, String?>()

    //app请求设备信息的记录
    private val appStatusFaqRecords = mutableMapOf<String, MutableList<String>>()

    internal var compareTimes = mutableMapOf<String, Int>()

    /**
     * The order matters: the LiveData and timer are set up before provisioning starts, and the
     * status listeners are registered before any device is contacted.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        // The header back button leads to the same confirmation dialog as the system back key.
        setHeadCommonTvHeadEvent(null, null) {
            backCallback()
        }


        updateText()
        initObverse()

        // The animation is bound to the fragment lifecycle, and onDestroy also stops it
        // explicitly.
        uiConfigLoading.currentProgress = 80
        uiConfigLoading.startAnim(lifecycle!!)
        countDownTimer.start()

        // Copies the selected devices into the working list that startConfigNet iterates.
        configNetWaitDevices.addAll(configNetDevice)
        //需要监听无法绑定设备状态的设备
        configNetDevice.forEach {
            // Only WIFI_BLE devices get the cmd 12 status listener, which can end the flow early.
            if (it.deviceNetType == DeviceNetType.WIFI_BLE) {
                NetApi.addUnBindDeviceCmdResultListener(lifecycle!!, it.deviceMacByAndroid, bleStatusListener)
            }
        }

        // Switches the helper into provisioning mode; onDestroy reverses this with endConfigNet.
        BleHelper.startConfigNet(lifecycle)

        //已连接设备与待配网设备总数大于6个则断开所有已经连接的设备
        if ((BleHelper.ble.connectedDevices?.size ?: 0) + configNetDevice.size > 6) {
            // For example, 4 already connected plus 3 selected gives 7, which is more than 6, so
            // every existing connection is dropped to free link slots.
            BleHelper.ble.disconnectAll()
        }

        //停止扫描,连接选择好的设备,开始配网
        BleHelper.stopScan()

        // Runs only after stopScan, so the connects in toConnectDevice do not compete with
        // scanning.
        startConfigNet()
    }

    /**
     * Each cmd 12 result with a status is logged as "millis:status:data" under the device id. The
     * log goes into deviceStatusFaqRecords, which fail passes to the failure page.
     */
    private val bleStatusListener = fun(_: Int, it: BleCmdResult, device: Device) {
        if (it.cmd != null) {
            when (it.cmd) {
                12 -> {
                    if (it is BleCmd12Result) {
                        if (it.status != null) {
                            recordDeviceStatusInfo(device.deviceId, "${System.currentTimeMillis()}:${it.status}:${it.data}")
                        }
                        // A failure status ends the flow only when exactly one device is being
                        // provisioned. For example, status 0xFE with one device calls fail(0xFE);
                        // with two devices it is only recorded. fail runs on the UI thread because
                        // it cancels the timer and navigates.
                        if (configNetDevice.size == 1 && failStatusCode.contains(it.status)) {
                            activity?.runOnUiThread {
                                fail(it.status)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * All devices are handled one after another in a single IO coroutine, so a slow device delays
     * the rest. rxLifeScope cancels the work with the fragment lifecycle.
     */
    private fun startConfigNet() {
        rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                configNetWaitDevices.forEach {
                    toConfigNet(it)
                }
            }
        }
    }

    /**
     * 连接设备,发送配网数据,再添加设备
     */
    internal suspend fun toConfigNet(parser: BleScanPkgParser): Int {
        // Stays 0 on the early exits, meaning the device failed to connect or acknowledge. The
        // other results come from toAddWifiBleDevice (3) or toAddSingleBleDevice (1, 2 or 0).
        val code = 0
        val connectDevice = toConnectDevice(parser)
        connectDevice?.isConnected
        if (connectDevice == null) {
            return code
        }
        // Tags the link with the scanned id so later messages can be attributed to the device.
        connectDevice.deviceId = parser.deviceId
        withContext(Dispatchers.Main) {
            connectLiveData.value = true
        }
        // The key format depends on the device type and is sent to the device and later to the
        // cloud or the local cache.
        val deviceKey = if (parser.deviceNetType == DeviceNetType.BLE) {
            KeyUtils.createDeviceKey()
        } else {
            KeyUtils.createWifiBleDeviceKey()
        }
        // Without a cmd 1 acknowledgement the device counts as failed, and only the connect step
        // stays highlighted.
        if (!toSendConfigNetData(deviceKey, parser, connectDevice)) {
            return code
        }
        withContext(Dispatchers.Main) {
            sendDataLiveData.value = true
        }
        // WIFI_BLE devices are not registered here; their result is expected over Wi-Fi instead.
        if (parser.deviceNetType != DeviceNetType.BLE) {
            return toAddWifiBleDevice(deviceKey, parser)
        }
        return toAddSingleBleDevice(deviceKey, parser)
    }

    /**
     * 主动连接设备,需要按照设备协议来主动连接设备对应的蓝牙协议
     */
    private suspend fun toConnectDevice(parser: BleScanPkgParser): BleDevice? {
        // Polls every 500 ms until the link is up or BleConstant.DEVICE_RECONNECT_TIMEOUT elapses.
        if (BleHelper.isConnect(parser.deviceMacByAndroid).not()) {
            BleHelper.ble.connect(parser.deviceMacByAndroid, null)
            val startTime = System.currentTimeMillis()
            while (BleHelper.isConnect(parser.deviceMacByAndroid).not() && System.currentTimeMillis() - startTime < BleConstant.DEVICE_RECONNECT_TIMEOUT) {
                delay(500)
            }
        }

        // Returns null if the link still is not up after the wait.
        val connectDevice = BleHelper.ble.getBleDevice(parser.deviceMacByAndroid)
        if (connectDevice == null || !connectDevice.isConnected) {
            return null
        }
        // A Ref wrapper lets the listener lambda set a flag that the polling loop below reads.
        val requestSend = Ref.BooleanRef()
        // Stores the cmd 0 reply in configDeviceNetInfos, where toAddSingleBleDevice reads
        // softwareVersion.
        val connectDeviceListener = fun(_: Int, result: BleCmdResult, _: Device) {
            if (result is BleCmd0Result) {
                configDeviceNetInfos[parser.deviceId] = result
                requestSend.element = true
            }
        }
        //监听下是否有收到
        NetApi.addUnBindDeviceCmdResultListener(lifecycle!!, parser.deviceMacByAndroid, connectDeviceListener)
        val startTime = System.currentTimeMillis()
        // Resends the cmd 0 query every second for up to 6 seconds, roughly six attempts. The
        // device is returned even without a reply, in which case there is no info entry and
        // softwareVersion is passed as null.
        while (requestSend.element.not() && System.currentTimeMillis() - startTime < 6000) {
            NetApi.bleSender?.sendMessage(
                BleLockMessage(
                    BlePackage.reqCmdToPkg(
                        cmdOrder = SingleBleDevice().getBleToDeviceSearchDeviceInfoCmd0(),
                        version = parser.deviceProtocol
                    ),
                    connectDevice
                )
            )
            delay(1000)
        }
        // Removes the listener so it stops writing configDeviceNetInfos after this step.
        NetApi.rmUnBindDeviceCmdResultListener(parser.deviceMacByAndroid, connectDeviceListener)
        return connectDevice
    }

    /**
     * 发送配网数据,并等待设备确认
     *
     * @param deviceKey 设备密钥
     * @param parser 等待配网的设备信息
     * @param device 已连接的蓝牙设备
     */

    private suspend fun toSendConfigNetData(deviceKey: String, parser: BleScanPkgParser, device: BleDevice): Boolean {
        //配网请求的返回
        val code = Ref.IntRef()
        // Stays -1 until a cmd 1 result arrives; any value other than 0 is treated as failure.
        code.element = -1
        val toSendConfigNetDataListener = fun(_: Int, result: BleCmdResult, _: Device) {
            // Any cmd 1 result from this MAC counts as the acknowledgement; its content is not
            // inspected.
            if (result.cmd == 1) {
                code.element = 0
            }
        }
        NetApi.addUnBindDeviceCmdResultListener(lifecycle!!, parser.deviceMacByAndroid, toSendConfigNetDataListener)
        // Only the first packet of each pair below carries this domain.
        val configDomain = getConfigDomain()
        when (parser.deviceNetType) {
            // Two packets are sent 30 ms apart. The first includes configDomain and the second
            // repeats the data without it. Only the second is recorded in configDataRecords for
            // the failure page.
            DeviceNetType.WIFI_BLE -> {
                val wifiBleDevice = WifiBleDevice()
                //wifi 蓝牙设备,需要单独发送蓝牙配网请求
                val reqConfigNetData = wifiBleDevice.getBleToDeviceSendConfigNetInfoCmd1(
                    AppParams.token,
                    wifiInfo?.ssid ?: "",
                    wifiInfo?.pwd ?: "",
                    wifiInfo?.bssid ?: "",
                    deviceKey = deviceKey,
                    configDomain = configDomain
                )
                val reqConfigNetPkg = wifiBleDevice.reqCmdToBlePkg(reqConfigNetData)
                if (reqConfigNetPkg != null) {
                    NetApi.bleSender?.sendMessage(
                        BleLockMessage(reqConfigNetPkg, device, 1)
                    )
                }
                //间隔30毫秒再发送配网数据
                delay(30)
                //配网请求发送完毕,开始发送数据
                val wifiConfigNetData = wifiBleDevice.getBleToDeviceSendConfigNetInfoCmd1(
                    AppParams.token,
                    wifiInfo?.ssid ?: "",
                    wifiInfo?.pwd ?: "",
                    wifiInfo?.bssid ?: "",
                    deviceKey = deviceKey
                )
                // Keeps the exact payload sent, so fail can report it.
                configDataRecords[parser.deviceId] = wifiConfigNetData
                val wifiConfigNetPkg = wifiBleDevice.reqCmdToBlePkg(wifiConfigNetData)
                if (wifiConfigNetPkg != null) {
                    NetApi.bleSender?.sendMessage(
                        BleLockMessage(wifiConfigNetPkg, device, 1)
                    )
                }
            }
            // Same two-packet sequence as above, with token and key only and no Wi-Fi credentials.
            DeviceNetType.BLE -> {
                val singleBleDevice = SingleBleDevice()
                val reqConfigNetData = singleBleDevice.getBleToDeviceSendConfigNetInfoCmd1(
                    AppParams.token,
                    deviceKey = deviceKey,
                    configDomain = configDomain
                )
                val reqConfigNetPkg = singleBleDevice.reqCmdToBlePkg(reqConfigNetData)
                if (reqConfigNetPkg != null) {
                    NetApi.bleSender?.sendMessage(
                        BleLockMessage(reqConfigNetPkg, device, 1)
                    )
                }
                delay(30)
                val configNetData = singleBleDevice.getBleToDeviceSendConfigNetInfoCmd1(
                    AppParams.token,
                    deviceKey = deviceKey
                )
                val configNetPkg = singleBleDevice.reqCmdToBlePkg(configNetData)
                if (configNetPkg != null) {
                    NetApi.bleSender?.sendMessage(
                        BleLockMessage(configNetPkg, device, 1)
                    )
                }
            }
            else -> {
            }
        }

        //等待设备确认,最多8秒或设备断开连接
        val startTime = System.currentTimeMillis()
        // Ends as soon as the acknowledgement arrives or the link drops, and waits at most 8
        // seconds.
        while (code.element != 0 && device.isConnected && System.currentTimeMillis() - startTime < 8000L) {
            delay(500)
        }
        // Unregisters the listener whether or not the acknowledgement came.
        NetApi.rmUnBindDeviceCmdResultListener(parser.deviceMacByAndroid, toSendConfigNetDataListener)
        return code.element == 0
    }

    /**
     * Returns 1 when the cloud echoes back the same device_id and 2 when a BLE device falls back
     * to the local cache. It returns 0 only if a non-BLE device reaches the failure branch.
     */
    private suspend fun toAddSingleBleDevice(deviceKey: String, parser: BleScanPkgParser): Int {
        var code = 0
        val response = repository.toAddBindDevice(
            parser.deviceId,
            deviceKey,
            parser.productId,
            configDeviceNetInfos[parser.deviceId]?.softwareVersion,
            JSONObject().fluentPut("bt_mac", parser.deviceMacByAndroid.replace(":", ""))
                .fluentPut("adder", "app")
        ).onErrorReturn {
            // A request error becomes an empty object, so getString gives null, the id check
            // fails, and the local fallback runs.
            JSONObject()
        }.await()
        // The echoed device_id must equal the scanned id to count as bound.
        if (response.getString("device_id") == parser.deviceId) {
            //成功添加到云端
            withContext(Dispatchers.Main) {
                finishLiveData.value = true
            }
            code = 1
        } else {
            //添加到云端失败,ble设备需要记录到本地
            if (parser.deviceNetType == DeviceNetType.BLE) {
                // The name is the model name followed by the last four MAC hex digits. For
                // example, "A4:C1:38:12:AB:CD" becomes "A4C13812ABCD", and substring(8).lowercase
                // gives "abcd". The first field is the current time in epoch seconds as an Int.
                val localDevicePo = LocalDevicePo(
                    (System.currentTimeMillis() / 1000).toInt(),
                    parser.deviceId,
                    deviceKey,
                    "${DeviceModelManage.getDeviceModelByPid(parser.productId)?.deviceModelName}${
                        parser.deviceMacByAndroid.replace(
                            ":",
                            ""
                        ).substring(8).lowercase(Locale.getDefault())
                    }",
                    parser.productId, parser.deviceMacByAndroid, DeviceModelManage.getDeviceModelByPid(parser.productId)?.mpass,
                )
                //写入本地缓存
                repository.addLocalDevice(localDevicePo)
                //成功添加到本地缓存后,同步到内存缓存
                repository.getLocalDevice(localDevicePo.deviceId)?.also {
                    // Re-reads the stored record so the in-memory DeviceManage entry matches what
                    // was written.
                    DeviceManage.addLocalDevice(it.toBleDevice())
                }
                code = 2
            }
        }
        return code
    }

    /**
     * Only queues the device and returns 3; its provisioning result is resolved through the Wi-Fi
     * path.
     */
    private suspend fun toAddWifiBleDevice(deviceKey: String, parser: BleScanPkgParser): Int {
        //保存wifi_ble设备,以使用wifi方案来获取设备配网的结果
        configNetWaitWifiDevices.add(parser)
        return 3
    }

    /**
     * Appends to the device's list, creating it on first use; a null id or value is ignored.
     */
    internal fun recordAppRequestInfo(deviceId: String?, value: String?) {
        if (deviceId != null && value != null) {
            appStatusFaqRecords[deviceId] = appStatusFaqRecords[deviceId] ?: mutableListOf()
            appStatusFaqRecords[deviceId]?.add(value)
        }
    }

    /**
     * Same append-or-create pattern for device-reported status lines, fed by bleStatusListener.
     */
    private fun recordDeviceStatusInfo(deviceId: String?, value: String?) {
        if (deviceId != null && value != null) {
            deviceStatusFaqRecords[deviceId] = deviceStatusFaqRecords[deviceId] ?: mutableListOf()
            deviceStatusFaqRecords[deviceId]?.add(value)
        }
    }

    private fun getConfigDomain(): String {
        val uri = URI.create(HttpConfig.DOHOME_DOMAIN)
        val substring = uri.host.substring(0, uri.host.indexOf("."))
        return substring
    }


    /**
     * Resets all flags to false before observing, so every step starts unselected. Observers are
     * tied to the fragment's lifecycle.
     */
    fun initObverse() {
        sendDataLiveData.value = false
        connectLiveData.value = false
        finishLiveData.value = false

        sendDataLiveData.observe(this) {
            if (it) {
                uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                uiSendDataTv.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
                uiSendDataTv.setFakeBoldText(true)
            } else {
                uiSendDataCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                uiSendDataTv.setTextColor(getResColor(R.color.sydanor_theme_black_commontext_757575))
                uiSendDataTv.setFakeBoldText(false)
            }
        }
        connectLiveData.observe(this) {
            if (it) {
                uiInitCheck.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                uiInitTv.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
                uiInitTv.setFakeBoldText(true)
            } else {
                uiInitCheck.setImageResource(R.mipmap.app_check_flag25_unselected)
                uiInitTv.setTextColor(getResColor(R.color.sydanor_theme_black_commontext_757575))
                uiInitTv.setFakeBoldText(false)
            }
        }
        // The finish step has no check icon; only its text style changes.
        finishLiveData.observe(this) {
            if (it) {
                uiFinishTv.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
                uiFinishTv.setFakeBoldText(true)
            } else {
                uiFinishTv.setTextColor(getResColor(R.color.sydanor_theme_black_commontext_757575))
                uiFinishTv.setFakeBoldText(false)
            }
        }
    }

    /**
     * Runs at most once. It refreshes the cloud device list, stops the timer, and passes succeeded
     * devices, remaining devices and the collected logs to the failure page.
     */
    private fun fail(code: Int? = null) {
        if (skipFlag.not()) {
            skipFlag = true
            //更新一下云端设备列表
            mainVM.updateUserDeviceList {
            }
            countDownTimer.cancel()
            skipToFragment(
                BleConfigNetFail2Fragment(
                    //去除等待wifi配网结果的wifi_ble设备
                    configNetSuccessDevices.filter { it.deviceNetType == DeviceNetType.BLE || !configNetWaitWifiDevices.contains(
                            it
                        ) }.toMutableList(),
                    mutableListOf<BleScanPkgParser>().apply {
                        // Unfinished devices are the remaining selected devices plus WIFI_BLE
                        // devices still waiting for a Wi-Fi result.
                        addAll(configNetWaitDevices)
                        addAll(configNetWaitWifiDevices)
                    },
                    wifiInfo,
                    deviceStatusFaqRecords,
                    appStatusFaqRecords,
                    configDataRecords,
                    openFragmentTime * 1000,
                    code
                ), MainActivity::class.java
            )
        }
    }

    /**
     * Runs at most once. It stops the timer and deletes the device's offline-sync record before
     * opening the success page.
     */
    internal fun success(deviceInfoPo: DeviceInfoPo) {
        if (skipFlag.not()) {
            skipFlag = true
            countDownTimer.cancel()
            //删除离线同步记录
            repository.rmSyncBleDeviceOffline(deviceInfoPo.deviceId)
            skipToFragment(
                ConfigNetSuccessFragment(deviceInfoPo),
                MainActivity::class.java
            )
        }
    }


    /**
     * Runs for 120,000 ms, ticking every second; this field is built after currentTickCount, so
     * the count is already 120. On finish it shows 00:00 and fails with no status code.
     */
    private val countDownTimer = object : CountDownTimer(currentTickCount * 1000L, 1000) {
        override fun onFinish() {
            uiDownTv.text = "00:00"
            fail()
        }

        // Each tick decrements the count; once 80 or fewer seconds remain, that is after about 40
        // seconds, the extra tip becomes visible.
        override fun onTick(millisUntilFinished: Long) {
            currentTickCount--
            if (currentTickCount <= 80) {
                uiConfigTip.visibility = View.VISIBLE
            }
            updateText()
        }
    }

    /**
     * Formats the remaining seconds as mm:ss; for example, 75 becomes 01:15.
     */
    private fun updateText() {
        val minute: Int = currentTickCount / 60
        val second: Int = currentTickCount % 60
        val timeFormat = String.format("%02d:%02d", minute, second)
        uiDownTv.text = timeFormat
    }

    /**
     * Disconnects unfinished non-BLE devices and cancels the timer. It then leaves provisioning
     * mode and reconnects known devices.
     */
    override fun onDestroy() {
        super.onDestroy()
        //取消动画
        uiConfigLoading.stopAnim()
        //断开未完成配网的非ble设备
        configNetWaitDevices.forEach {
            if (it.deviceNetType != DeviceNetType.BLE) {
                BleHelper.ble.disconnect(BleHelper.ble.getBleDevice(it.deviceMacByAndroid))
            }
        }
        countDownTimer.cancel()
        //切换非配网扫描
        BleHelper.endConfigNet()
        BleHelper.tryConnectAllDevice()
    }

    /**
     * Returning true consumes the back press, so leaving always goes through the confirmation
     * dialog.
     */
    override fun onBackPressed(): Boolean {
        backCallback()
        return true
    }

    /**
     * In the dialog, confirming finishes the whole activity and cancelling only dismisses it.
     */
    private fun backCallback() {
        if (tipDialog == null) {
            tipDialog = ConfigNetBackTipDialog(
                context, {
                    activity?.finish()
                }, {
                    tipDialog?.dismiss()
                }
            )
        }

        // Prevents showing the popup again while it is already open.
        if (tipDialog!!.isShowing.not()) {
            tipDialog!!.showPopupWindow()
        }
    }

    @OnClick(
        R.id.pop_btn_cancel,
    )
    /**
     * The cancel button uses the same confirmation flow as the back key.
     */
    fun onClickCancel() {
        backCallback()
    }


    //配网失败的设备状态码
    val failStatusCode = arrayOf(12, 13, 0xFF, 0xFE, 0xEE, 0xED, 0xEC, 0xDF, 0xDE, 0xDD)


}
