/*
 * Runs Bluetooth network setup for a list of scanned devices and shows each device as a waiting,
 * failed or finished row. onLazyLoad starts a 120-second countdown, fills the wait list and
 * launches a loop on the IO dispatcher. Every 800 ms that loop connects to each waiting device,
 * reads its network info and sends it a new key with config data, then binds it on the server,
 * saves it locally, or moves it to a second list where Wi-Fi devices wait for a status. The two
 * wait lists and the per-device record maps are shared by the IO loop, the status listener, the
 * countdown and the back handling. onDestroy ends setup mode, reconnects devices and re-enables
 * each device that was disabled at start.
 */
package com.sydanor.app.ui.page.device.ble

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
import com.sydanor.app.lib.repository.addLocalDevice
import com.sydanor.app.lib.repository.cache.LocalDevicePo
import com.sydanor.app.lib.repository.getLocalDevice
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.getDeviceNetIcon
import com.sydanor.app.lib.utils.getMpaas
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CircleLoading3View
import com.sydanor.app.ui.page.alert.ConfigNetBackTipDialog
import com.sydanor.app.ui.page.device.ThirdDevicePo
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.tryCatch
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
import java.util.Vector
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rxhttp.onErrorReturn

/**
 * Takes the scanned devices to set up and optional Wi-Fi credentials; when wifiInfo is null, Wi-Fi
 * devices are sent empty strings for SSID, password and BSSID.
 */
@Deprecated("")
@LayoutId(R.layout.fragment_ble_config_net2)
class BleConfigNet3Fragment(
    private val configNetDevice: List<BleScanPkgParser>,
    private val wifiInfo: WifiInfo? = null,
    private val listThird: List<ThirdDevicePo>? = null
) : BaseVmFragment() {

    /**
     * Created on the first back press that needs it and then reused; it is shown again only when
     * not already showing, so repeated presses do not stack dialogs.
     */
    private var tipDialog: ConfigNetBackTipDialog? = null

    /**
     * Section that wraps uiAwaitCon; updataConVisible hides it once no waiting rows are left.
     */
    @BindView(R.id.discovery_await)
    lateinit var uiAwait: ViewGroup

    @BindView(R.id.discovery_await_con)
    lateinit var uiAwaitCon: ViewGroup

    /**
     * Section that wraps uiSuccessCon; it is visible only while uiSuccessCon has at least one row.
     */
    @BindView(R.id.discovery_device_success)
    lateinit var uiSuccess: ViewGroup

    @BindView(R.id.discovery_device_success_con)
    lateinit var uiSuccessCon: ViewGroup

    /**
     * Holds devices that reached state 1 or 2 in toConfigNet. Only the IO loop changes it, and
     * after each pass the loop subtracts it from configNetWaitDevices.
     */
    internal val configNetSuccessDevices = mutableListOf<BleScanPkgParser>()
    /**
     * Devices still to be connected and configured. The IO loop, the countdown and the main-thread
     * status listener all read it or remove from it.
     */
    internal val configNetWaitDevices = Vector<BleScanPkgParser>()

    /**
     * Wi-Fi devices that accepted the config data and now wait only for a cmd 12 status. They
     * leave this list only when bleStatusListener sees a fail status. Any still here when the
     * countdown ends are reported as failed.
     */
    internal val configNetWaitWifiDevices = CopyOnWriteArrayList<BleScanPkgParser>()

    //设备网络信息
    internal val configDeviceNetInfos = mutableMapOf<String, BleCmd0Result>()

    /**
     * 设备反馈的状态信息
     */
    private val deviceStatusFaqRecords = mutableMapOf<String, MutableList<String>>()

    /**
     * 下发的配网数据
     */
    private val configDataRecords = mutableMapOf<String, String>()

    /**
     *App请求的相关指令+时间
     */
    private val appStatusFaqRecords = mutableMapOf<String, MutableList<String>>()

    /**
     * Epoch seconds at fragment creation; compareTimes measures from this point.
     */
    internal val openFragmentTime: Long = System.currentTimeMillis() / 1000

    //耗时统计
    internal var compareTimes = mutableMapOf<String, Int>()

    //倒计时
    internal var currentTickCount = 120;
    /**
     * Built once from the starting value of currentTickCount, so it runs 120 s with one tick per
     * second. onTick counts currentTickCount down, and the IO loop and backCallback also read that
     * counter.
     */
    private val countDownTimer = object : CountDownTimer(currentTickCount * 1000L, 1000) {
        override fun onFinish() {
            // Every device still in either wait list when time runs out is reported in a single
            // batch and then marked with the timeout text.
            val faileList = mutableListOf<BleScanPkgParser>()
            faileList.addAll(configNetWaitDevices)
            faileList.addAll(configNetWaitWifiDevices)
            if (configNetWaitDevices.isNotEmpty() || configNetWaitWifiDevices.isNotEmpty()) {
                reportConfigFailStatus(
                    faileList,
                    deviceStatusFaqRecords,
                    appStatusFaqRecords,
                    configDataRecords
                )
            }
            // Wi-Fi devices that moved to configNetWaitWifiDevices keep their waiting row, so they
            // get the same error tip in the loop below.
            configNetWaitDevices.forEach {
                updateItemWithErrorShow(it, getResString(R.string.app_text718))
            }
            configNetWaitWifiDevices.forEach {
                updateItemWithErrorShow(it, getResString(R.string.app_text718))
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Progress is the elapsed share of the 120 ticks as a percentage. At currentTickCount
            // 60 it is (120 - 60) / 1.2 = 50, and at 0 it reaches 100.
            currentTickCount--
            updateAllProgress(((120 - currentTickCount) / 1.2f).toInt())
        }
    }

    /**
     * Cmd 12 status values that end setup for that device at once. getFailTip has its own text for
     * 0xec, 0xed, 0xee, 0xdd, 0xde and 0xdf; the other values fall through to its unknown-code
     * text.
     */
    val failStatusCode = arrayOf(
        0x0c, 0x0d, 0xff,
        0xfe,
        0xee, 0xed,
        0xec, 0xdf, 0xde, 0xdd
    )

    /**
     * onLazyLoad registers this per MAC address, and only for WIFI_BLE devices. It acts only on
     * cmd 12 replies and ignores the what code.
     */
    private val bleStatusListener = { what: Int, result: BleCmdResult, device: Device ->
        if (result.cmd == 12) {
            (result as? BleCmd12Result)?.run cmd12@{
                // Each status is stored as "millis:status:data". reportConfigFailStatus and the
                // help links split on ':' to read the status back.
                this.status?.run {
                    recordDeviceStatusInfo(device.deviceId, "${System.currentTimeMillis()}:$this:${this@cmd12.data}")
                }
                // A status in failStatusCode ends the attempt at once: the device leaves the wait
                // lists, a report is sent and the row shows the error tip. This happens only while
                // the device is still in one of the wait lists.
                if (failStatusCode.contains(status)) {
                    // The row update touches views, so the list removal, the report and the row
                    // change are all posted to the UI thread together.
                    activity?.runOnUiThread {
                        tryCatch {
                            (configNetWaitDevices.firstOrNull { it.deviceId == device.deviceId }
                                ?: configNetWaitWifiDevices.firstOrNull { it.deviceId == device.deviceId })?.let { parse ->
                                configNetWaitDevices.remove(parse)
                                // The device may be in either list, so it is removed from both.
                                // Because of the lookup above, a second fail status for the same
                                // device finds nothing and does nothing.
                                configNetWaitWifiDevices.remove(parse)
                                val faileList = mutableListOf(parse)
                                reportConfigFailStatus(
                                    faileList,
                                    deviceStatusFaqRecords,
                                    appStatusFaqRecords,
                                    configDataRecords
                                )
                                // The tip comes from this reply's status; for example, 0xed gives
                                // app_text716.
                                updateItemWithErrorShow(parse, getFailTip(this@cmd12.status))
                            }
                        }
                    }
                }
            }
        }

    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The header back button and the system back key both go through backCallback. The device
        // list is refreshed and the activity closed only when backCallback does not hold the user
        // back.
        setHeadCommonTvHeadEvent(getResString(R.string.add_device_fragment_title), null) {
            if (!backCallback()) {
                mainVM.updateUserDeviceList(false);
                activity?.finish()
            }
        }
        // The timer starts before the wait list is filled and before the loop is launched. Each
        // tick updates whatever waiting rows exist at that moment.
        countDownTimer.start()
        // The constructor list is copied into the wait list and is itself never changed.
        configNetWaitDevices.addAll(configNetDevice)
        configNetDevice.forEach {
            // Only WIFI_BLE devices get the persistent status listener, so pure BLE devices are
            // never ended early by a fail status.
            if (it.deviceNetType == DeviceNetType.WIFI_BLE) {
                NetApi.addUnBindDeviceCmdResultListener(lifecycle, it.deviceMacByAndroid, bleStatusListener)
            }
            // Each device passed here is passed to EnableBleDeviceLambda again in onDestroy.
            tryCatch { DisableBleDeviceLambda(it)() }
        }
        configNetDevice.forEach {
            addAwaitDeviceView(it)
        }

        BleHelper.startConfigNet(lifecycle)
        // Existing connections plus the new devices are capped at 6. For example, 4 connected plus
        // 3 to set up gives 7, so every current connection is dropped first.
        if ((BleHelper.ble.connectedDevices?.size ?: 0) + configNetDevice.size > 6) {
            BleHelper.ble.disconnectAll()
        }
        BleHelper.stopScan()
        startConfigNet()
    }

    /**
     * Repeats passes over configNetWaitDevices until the list is empty or the countdown reaches
     * zero. Each pass handles devices one at a time, so a slow device delays the rest of that
     * pass.
     */
    private fun startConfigNet() {
        rxLifeScope.launch {
            withContext(Dispatchers.IO) {
                while (true) {
                    var isEmpty = configNetWaitDevices.isEmpty()
                    val handedDevices = mutableListOf<BleScanPkgParser>()
                    // The pass iterates over a copy, so removals made by the status listener or
                    // the timer during the pass do not disturb it.
                    configNetWaitDevices.toList().forEach {
                        val state = toConfigNet(it)
                        // A failed result keeps the device waiting, so it is tried again on the
                        // next pass 800 ms later. A device handed to the Wi-Fi wait list leaves
                        // this list without a success row.
                        if (state == 0) {
                            isEmpty = false
                        } else if (state == 3) {
                            // State 3 drops the device from this list without a success row; it
                            // goes on waiting in configNetWaitWifiDevices.
                            handedDevices.add(it)
                        } else {
                            // Seconds from fragment creation to success; a fragment opened at 1000
                            // that succeeds at 1037 records 37.
                            compareTimes[it.deviceId] = (System.currentTimeMillis() / 1000 - openFragmentTime).toInt()
                            // States 1 and 2 both count as success, and the row swap must run on
                            // the main thread.
                            withContext(Dispatchers.Main) {
                                removeAwaitDeviceView(it)
                                addSuccessDeviceView(it)
                            }
                            configNetSuccessDevices.add(it)
                        }
                    }
                    // Removal waits until the pass ends, so the list is not changed by this loop
                    // while the copy is still being walked.
                    configNetWaitDevices.removeAll(configNetSuccessDevices)
                    configNetWaitDevices.removeAll(handedDevices)
                    // No new pass starts once the timer has counted to zero, but a pass already
                    // running still finishes.
                    if (isEmpty || currentTickCount <= 0) {
                        break
                    }
                    delay(800)
                }
            }
        }
    }

    /**
     * 连接、配网、绑定
     * 0 失败 1 已添加 2 当前配网 3 wifi设备配网
     */
    internal suspend fun toConfigNet(parse: BleScanPkgParser): Int {
        // Each step returns 0 on failure. The device then stays waiting, and the next pass repeats
        // the whole sequence from the connection onward.
        val device = toConnectDevice(parse)
        device?.isConnected() ?: return 0
        device.deviceId = parse.deviceId
        withContext(Dispatchers.Main, ToConfigNetLambda5())

        // The key generator depends on the transport: pure BLE devices use createDeviceKey and all
        // others use createWifiBleDeviceKey. The same key goes to the device and to the binding
        // step.
        val deviceKey = if (parse.deviceNetType == DeviceNetType.BLE) KeyUtils.createDeviceKey() else KeyUtils.createWifiBleDeviceKey()
        if (!toSendConfigNetData(deviceKey, parse, device)) {
            return 0
        }
        withContext(Dispatchers.Main, ToConfigNetLambda8())
        // Any type other than BLE, including WIFI_BLE, takes the Wi-Fi path and returns 3.
        return if (parse.deviceNetType != DeviceNetType.BLE) {
            toAddWifiBleDevice(deviceKey, parse)
        } else {
            toAddSingleBleDevice(deviceKey, parse)
        }
    }

    /**
     * 把wifiBle设备加入等待集合
     */
    private suspend fun toAddWifiBleDevice(deviceKey: String, parse: BleScanPkgParser): Int {
        // Returning 3 makes the IO loop drop the device from configNetWaitDevices. It stays in
        // this list until a fail status arrives or the countdown ends.
        configNetWaitWifiDevices.add(parse)
        return 3
    }

    /**
     * 蓝牙直连的单品直接向服务器发送添加设备请求
     */
    private suspend fun toAddSingleBleDevice(deviceKey: String, parse: BleScanPkgParser): Int {
        var state = 0
        val deviceCmd0Result = configDeviceNetInfos[parse.deviceId]
        // A request error becomes an empty JSON object, so a failed request falls through to the
        // local save below instead of throwing. The software version comes from the cmd 0 reply
        // stored by toConnectDevice and is null when none arrived.
        val json = repository.toAddBindDevice(
            parse.deviceId,
            deviceKey,
            parse.productId,
            deviceCmd0Result?.softwareVersion,
            JSONObject()
                .fluentPut("bt_mac", parse.deviceMacByAndroid.replace(":", ""))
                .fluentPut("adder", "app")
        ).onErrorReturn { JSONObject() }.await()
        // The bind counts as done only when the server echoes the same device id.
        if (json.getString("device_id") == parse.deviceId) {//绑定成功
            state = 1
            withContext(Dispatchers.Main, ToAddSingleBleDeviceBlock3())
        } else {
            if (parse.deviceNetType == DeviceNetType.BLE) {//纯蓝牙，直接完成绑定
                val deviceModelPo = DeviceModelManage.getDeviceModelByPid(parse.productId)
                // The name is the model name plus the last four MAC digits. For example,
                // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" without colons, substring(8) leaves
                // "EEFF", and lowercasing gives "eeff".
                val localDevicePo = LocalDevicePo(
                    (System.currentTimeMillis() / 1000).toInt(),
                    parse.deviceId,
                    deviceKey,
                    deviceModelPo?.deviceModelName + parse.deviceMacByAndroid.replace(":", "").substring(8).lowercase(),
                    parse.productId,
                    parse.deviceMacByAndroid,
                    DeviceModelManage.getDeviceModelByPid(parse.productId)?.mpass
                )
                repository.addLocalDevice(localDevicePo)
                // The saved device is added to DeviceManage only if reading it back from the
                // repository finds it.
                repository.getLocalDevice(localDevicePo.deviceId)?.run {
                    DeviceManage.addLocalDevice(toBleDevice())
                }
                // State 2 marks a device kept only locally; startConfigNet treats it the same as
                // state 1.
                state = 2
            }
        }

        return state
    }


    /**
     * 下发配网信息
     */
    private suspend fun toSendConfigNetData(deviceKey: String, parse: BleScanPkgParser, device: BleDevice): Boolean {
        // Stays -1 until a reply arrives. A cmd 12 reply with status 0 sets it to 0, any other
        // reply sets it to 1, and the latest reply wins.
        var currentResult = -1
        val sendConfigNetListener = { what: Int, result: BleCmdResult, device: Device ->
            if (result is BleCmd12Result && result.status == 0) {
                currentResult = 0
            } else {
                currentResult = 1
            }
        }

        // The listener is added before anything is sent so an early reply is not missed. It is
        // removed once the wait below ends.
        NetApi.addUnBindDeviceCmdResultListener(lifecycle, parse.deviceMacByAndroid, sendConfigNetListener)

        val domain = getConfigDomain()

        when (parse.deviceNetType) {
            DeviceNetType.WIFI_BLE -> {
                // Two packets are sent: the first is built with the domain argument, and the
                // second goes 30 ms later without it. Only the second one's text is kept in
                // configDataRecords for the failure report.
                WifiBleDevice().apply {
                    deviceProtocol = parse.deviceProtocol
                    val build = getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token,
                        wifiInfo?.ssid ?: "",
                        wifiInfo?.pwd ?: "",
                        wifiInfo?.bssid ?: "",
                        0, 0, deviceKey, domain
                    )
                    // If the package or the sender is null, nothing is sent and no error is
                    // raised; the wait below then runs until it times out.
                    reqCmdToBlePkg(build)?.run {
                        NetApi.bleSender?.sendMessage(BleLockMessage(this, device, 1))
                    }
                    delay(30)
                    getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token,
                        wifiInfo?.ssid ?: "",
                        wifiInfo?.pwd ?: "",
                        wifiInfo?.bssid ?: "",
                        0, 0, deviceKey
                    )?.apply {
                        // Only WIFI_BLE devices are recorded here, so config_data_sent in a report
                        // is false for pure BLE devices.
                        configDataRecords[parse.deviceId] = this
                        reqCmdToBlePkg(this)?.run {
                            NetApi.bleSender?.sendMessage(BleLockMessage(this, device, 1))
                        }
                    }
                }
            }
            DeviceNetType.BLE -> {
                // Sends the same two-packet sequence with empty Wi-Fi fields and records nothing.
                SingleBleDevice().apply {
                    deviceProtocol = parse.deviceProtocol
                    val build = getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token,
                        "", "", "",
                        0, 0, deviceKey, domain
                    )
                    reqCmdToBlePkg(build)?.run {
                        NetApi.bleSender?.sendMessage(BleLockMessage(this, device, 1))
                    }
                    delay(30)
                    getBleToDeviceSendConfigNetInfoCmd1(
                        AppParams.token,
                        "", "", "",
                        0, 0, deviceKey
                    )?.run {
                        reqCmdToBlePkg(this)?.run {
                            NetApi.bleSender?.sendMessage(BleLockMessage(this, device, 1))
                        }
                    }
                }
            }
            else -> {}
        }

        // Polls every 500 ms for up to 8 s. A reply other than status 0 does not end the wait
        // early, but a dropped connection does.
        val timeout = 8000L
        val now = System.currentTimeMillis()
        while (currentResult != 0 && device.isConnected && System.currentTimeMillis() - now < timeout) {
            delay(500)
        }
        NetApi.rmUnBindDeviceCmdResultListener(parse.deviceMacByAndroid, sendConfigNetListener)
        return currentResult == 0
    }

    /**
     * 连接设备
     */
    private suspend fun toConnectDevice(parse: BleScanPkgParser): BleDevice? {
        // Makes one connect call, then polls the connection every 500 ms for up to
        // DEVICE_RECONNECT_TIMEOUT.
        if (!BleHelper.isConnect(parse.deviceMacByAndroid)) {
            BleHelper.ble.connect(parse.deviceMacByAndroid, null)
            val timeout = BleConstant.DEVICE_RECONNECT_TIMEOUT
            val now = System.currentTimeMillis()
            while (!BleHelper.isConnect(parse.deviceMacByAndroid) && System.currentTimeMillis() - now < timeout) {
                delay(500)
            }
        }
        val device = BleHelper.ble.getBleDevice(parse.deviceMacByAndroid)
        if (device?.isConnected != true) {
            return null
        }
        // Once the link is up, a cmd 0 query is sent once a second for up to 6 s until a
        // BleCmd0Result arrives. That result is stored in configDeviceNetInfos and supplies the
        // software version used when binding.
        var deviceIsTrueConnected = false
        val listener = { what: Int, result: BleCmdResult, _: Device ->
            if (result is BleCmd0Result) {
                configDeviceNetInfos[parse.deviceId] = result
                deviceIsTrueConnected = true
            }
        }
        NetApi.addUnBindDeviceCmdResultListener(lifecycle, parse.deviceMacByAndroid, listener)
        val now = System.currentTimeMillis()
        while (!deviceIsTrueConnected && System.currentTimeMillis() - now < 6000L) {
            NetApi.bleSender?.sendMessage(
                BleLockMessage(
                    BlePackage.reqCmdToPkg(SingleBleDevice().getBleToDeviceSearchDeviceInfoCmd0(), 0, parse.deviceProtocol),
                    device
                )
            )
            delay(1000)
        }

        // The device is returned once it is connected, whether or not a cmd 0 reply came within
        // the 6 s.
        NetApi.rmUnBindDeviceCmdResultListener(parse.deviceMacByAndroid, listener)
        return device
    }

    /**
     * Appends the value to the per-device list and creates the list on first use; a null id or
     * value is dropped. The lock matters because reportConfigFailStatus calls this from an IO
     * coroutine.
     */
    fun recordAppRequestInfo(deviceId: String?, value: String?) {
        if (deviceId == null || value == null) {
            return
        }
        synchronized(appStatusFaqRecords) {
            appStatusFaqRecords[deviceId] = appStatusFaqRecords[deviceId] ?: mutableListOf()
            appStatusFaqRecords[deviceId]?.add(value)
        }
    }

    /**
     * Works like recordAppRequestInfo but keeps device status lines; bleStatusListener is the
     * caller.
     */
    private fun recordDeviceStatusInfo(deviceId: String?, value: String?) {
        if (deviceId == null || value == null) {
            return
        }
        synchronized(deviceStatusFaqRecords) {
            deviceStatusFaqRecords[deviceId] = deviceStatusFaqRecords[deviceId] ?: mutableListOf()
            deviceStatusFaqRecords[deviceId]?.add(value)
        }
    }

    /**
     * Returns the first label of the API host; for example, "api.example.com" gives "api". This
     * value is sent as the domain argument in the first config packet.
     */
    private fun getConfigDomain(): String {
        val uri = URI.create(HttpConfig.DOHOME_DOMAIN)
        val host = uri.host
        return host.substring(0, host.indexOf("."))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only non-BLE devices still in configNetWaitDevices are disconnected here. Wi-Fi devices
        // already moved to configNetWaitWifiDevices, and pure BLE devices, are not disconnected.
        configNetWaitDevices.forEach {
            if (it.deviceNetType != DeviceNetType.BLE) {
                BleHelper.ble.disconnect(BleHelper.ble.getBleDevice(it.deviceMacByAndroid))
            }
        }
        // Cancelling the timer keeps onFinish from running after the views are gone.
        countDownTimer.cancel()
        BleHelper.endConfigNet()
        BleHelper.tryConnectAllDevice()
        configNetDevice.forEach {
            tryCatch {
                EnableBleDeviceLambda(it)()
            }
        }
    }

    /**
     * Returns true to keep the user on this screen while setup runs. Otherwise it refreshes the
     * device list and returns false so the back press continues.
     */
    override fun onBackPressed(): Boolean {
        if (!backCallback()) {
            mainVM.updateUserDeviceList(false);
            return false
        }
        return true
    }

    private fun backCallback(): Boolean {
        // The user is held back only while some device is waiting and time remains. After the
        // countdown ends, or once every device is settled, back leaves at once.
        if ((configNetWaitDevices.size > 0 || configNetWaitWifiDevices.size > 0) && currentTickCount > 0) {
            // Confirm cancels the timer, refreshes the device list and returns to MainActivity;
            // cancel only closes the dialog.
            if (tipDialog == null) {
                tipDialog = ConfigNetBackTipDialog(context, {
                    countDownTimer.cancel()
                    mainVM.updateUserDeviceList(false);
                    finishToActivity(MainActivity::class.java)
                }, {
                    tipDialog?.dismiss()
                })
            }
            if (!tipDialog!!.isShowing) {
                tipDialog!!.showPopupWindow()
            }
            return true
        }
        return false
    }

    /**
     * Shows the loading view on every waiting row and gives each the same progress, so all rows
     * advance together.
     */
    private fun updateAllProgress(progress: Int) {
        val childCount = uiAwaitCon.childCount
        for (i in 0 until childCount) {
            uiAwaitCon.getChildAt(i).findViewById<CircleLoading3View>(R.id.discovery_device_list_switch_load).run {
                visibility = View.VISIBLE
                currentProgress = progress
            }
        }

    }

    /**
     * The row is tagged with its parser so removeAwaitDeviceView and updateItemWithErrorShow can
     * find it again. It shows the loading container that updateAllProgress fills.
     */
    private fun addAwaitDeviceView(parse: BleScanPkgParser) {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)
        val favorite: ImageView = itemView.findViewById(R.id.discovery_device_list_type)
        val img: ImageView = itemView.findViewById(R.id.discovery_device_list_icon)
        val title: TextView = itemView.findViewById(R.id.discovery_device_list_name)
        val status: ImageView = itemView.findViewById(R.id.discovery_device_list_switch)//状态
        itemView.findViewById<View>(R.id.discovery_device_list_switch_load_con).visibility = View.VISIBLE

        favorite.setImageResource(parse.deviceNetType.getDeviceNetIcon())
        DeviceModelManage.getDeviceModelByPid(parse.productId)?.run {
            title.text = deviceModelName
            GlideApp.with(this@BleConfigNet3Fragment).load(icon).into(img)
        }
        itemView.tag = parse
        uiAwaitCon.addView(itemView)
        updataConVisible()
    }

    /**
     * 更新View 告知用户失败提示
     */
    fun updateItemWithErrorShow(parse: BleScanPkgParser, tip: String?) {
        // Finds the waiting row by its tag. Both the tip and the status icon open the same help
        // page, built from the device's last recorded status.
        val itemView = uiAwaitCon.findViewWithTag<ViewGroup>(parse)
        itemView.findViewById<TextView>(R.id.discovery_device_error_tip).run {
            text = tip
            visibility = View.VISIBLE
            setOnClickListener {
                // The status is the second ':' field of the last device status line; for example,
                // "<millis>:237:<data>" gives "237". With no record, "-1" is used.
                val failInfo = deviceStatusFaqRecords[parse.deviceId]?.last()
                SkipUtils.skipToWebview(
                    HttpConfig.getHelpUrl(
                        "bind_device",
                        failInfo?.split(":")?.get(1)?: "-1",
                        parse.productId
                    )
                )
            }
        }
        // Replaces the status icon with scene_delete to mark the row as failed.
        itemView.findViewById<ImageView>(R.id.discovery_device_list_switch).run {
            GlideApp.with(this).load(R.mipmap.scene_delete).into(this)
            setOnClickListener {
                val failInfo = deviceStatusFaqRecords[parse.deviceId]?.last()
                SkipUtils.skipToWebview(
                    HttpConfig.getHelpUrl(
                        "bind_device",
                        failInfo?.split(":")?.get(1)?: "-1",
                        parse.productId
                    )
                )
            }
        }
    }

    /**
     * Compares each row's tag with equals, removes only the first match, and then refreshes
     * section visibility.
     */
    fun removeAwaitDeviceView(parse: BleScanPkgParser) {
        for (i in 0 until uiAwaitCon.childCount) {
            val tag = uiAwaitCon.getChildAt(i).tag as BleScanPkgParser
            if (tag == parse) {
                uiAwaitCon.removeView(uiAwaitCon.getChildAt(i))
                updataConVisible()
                break
            }
        }
    }

    /**
     * Inflates against uiAwaitCon only to get layout params. The row is added to uiSuccessCon with
     * its loading container hidden and the ui4_selected icon shown.
     */
    fun addSuccessDeviceView(parse: BleScanPkgParser) {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_config_net_list, uiAwaitCon, false)
        val favorite: ImageView = itemView.findViewById(R.id.discovery_device_list_type)
        val img: ImageView = itemView.findViewById(R.id.discovery_device_list_icon)
        val title: TextView = itemView.findViewById(R.id.discovery_device_list_name)
        val status: ImageView = itemView.findViewById(R.id.discovery_device_list_switch)
        itemView.findViewById<View>(R.id.discovery_device_list_switch_load_con).visibility = View.GONE

        favorite.setImageResource(parse.deviceNetType.getDeviceNetIcon())
        DeviceModelManage.getDeviceModelByPid(parse.productId)?.run {
            title.text = deviceModelName
            GlideApp.with(this@BleConfigNet3Fragment).load(icon).into(img)
        }

        GlideApp.with(this).load(R.mipmap.ui4_selected).into(status)
        itemView.tag = parse
        uiSuccessCon.addView(itemView)
        updataConVisible()
    }

    /**
     * 更新控件显示
     */
    private fun updataConVisible() {
        if (uiSuccessCon.childCount > 0) {
            uiSuccess.visibility = View.VISIBLE
        } else {
            uiSuccess.visibility = View.GONE
        }
        // When the last waiting row is removed, the header's right text turns into a finish
        // button.
        if (uiAwaitCon.childCount > 0) {
            uiAwait.visibility = View.VISIBLE
        } else {
            uiAwait.visibility = View.GONE
            view?.findViewById<TextView>(R.id.head_right_text)?.also {
                it.text = getResString(R.string.app_text114)
                it.visibility = View.VISIBLE
                it.setOnClickListener {
                    // With exactly one success, the button opens that device directly; if
                    // DeviceManage does not know it yet, the device list is refreshed first and
                    // the lookup is retried. With zero or several successes, it refreshes the list
                    // and closes.
                    if (uiSuccessCon.childCount == 1) {
                        val deviceId = (uiSuccessCon.getChildAt(0).tag as BleScanPkgParser).deviceId
                        DeviceManage.findDeviceById(deviceId)?.run {
                            this.getMpaas()?.open()
                            activity?.finish()
                        } ?: run {
                            showLoadingDialog()
                            mainVM.updateUserDeviceList(false) {
                                DeviceManage.findDeviceById(deviceId)?.let { device -> device.getMpaas()?.open() }
                                activity?.finish()
                            }
                        }
                    } else {
                        showLoadingDialog()
                        mainVM.updateUserDeviceList(false) {
                            activity?.finish()
                        }
                    }
                }
            }
        }

    }

    /**
     * Null maps to a general failure text. 238 and 239 share app_text715, and 221 to 223 share
     * app_text717 with 0xec. Any other code gives "Unknown Status Code:" plus its decimal value;
     * for example, 0x0c gives "Unknown Status Code:12".
     */
    internal fun getFailTip(errorCode: Int?): String {
        if (errorCode == null) {
            return getResString(R.string.config_net_fail_fragment_text2)
        }
        return when (errorCode) {
            238, 239 -> {
                getResString(R.string.app_text715)
            }
            0xed -> {
                getResString(R.string.app_text716)
            }
            221, 222, 223, 0xec -> {
                getResString(R.string.app_text717)
            }
            else -> {
                "Unknown Status Code:$errorCode"
            }
        }

    }

    /**
     * Runs on GlobalScope, so it is not tied to the fragment's lifecycle. For each failed device
     * it builds a JSON report and appends the report text to that device's app request records.
     * The report holds copies of the device's status and request records, the sent-config flag and
     * the cost time.
     */
    private fun reportConfigFailStatus(
        faileList: MutableList<BleScanPkgParser>,
        deviceStatusFaqRecords: MutableMap<String, MutableList<String>>,
        appStatusFaqRecords: MutableMap<String, MutableList<String>>,
        configDataRecords: MutableMap<String, String>
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            faileList.forEach { data ->
                val deviceStatusRecord = synchronized(deviceStatusFaqRecords) { deviceStatusFaqRecords[data.deviceId]?.toList() }
                // 记录格式为 时间:状态码:数据
                val lastStatus = deviceStatusRecord?.lastOrNull()?.split(":")?.getOrNull(1)?.toIntOrNull()
                // fail_info uses the status from the last device status line; when there is none,
                // or it is not a number, it uses the general failure text. cost_time is 0 for a
                // device with no compareTimes entry.
                val report = JSONObject()
                    .fluentPut("device_id", data.deviceId)
                    .fluentPut("product_id", data.productId)
                    .fluentPut("connection_type", data.deviceNetType.toString())
                    .fluentPut("fail_info", getFailTip(lastStatus))
                    .fluentPut("device_status_records", deviceStatusRecord)
                    .fluentPut("app_request_records", synchronized(appStatusFaqRecords) { appStatusFaqRecords[data.deviceId]?.toList() })
                    .fluentPut("config_data_sent", configDataRecords.containsKey(data.deviceId))
                    .fluentPut("cost_time", compareTimes[data.deviceId] ?: 0)
                // The report is stored under the same device id, so any later report for that
                // device carries this one in its app_request_records.
                recordAppRequestInfo(data.deviceId, report.toJSONString())
            }
        }
    }
}
