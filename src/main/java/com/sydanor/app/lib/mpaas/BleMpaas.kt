/*
 * Connects one BLE device with its mPaaS mini program page (the "tiny" side). Page events reach
 * MpaasChannelImpl, which builds BLE command packets and sends them through NetApi.bleSender.
 * Command results from the device come back through cmdResultListener and are passed to the page
 * with sendMessageToTiny. When the device is marked as coming from scene creation, the same events
 * read and merge the device's pending payload in SceneUtils.scenes_NewPo_linshi instead of sending
 * to the device. Microphone events stream decibel or spectrum values either to the page, gated by
 * isSendApplet, or to the device as property commands throttled to 300 ms.
 */
package com.sydanor.app.lib.mpaas

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.device.DeviceDetailsFragment
import com.sydanor.app.ui.page.device.ble.BleUpdateFragment
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.pojo.BleCmd0Result
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmd8KeepHeartResult
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView
import com.permissionx.guolindev.PermissionX

/**
 * Subclasses can override the protected onCmd hooks to react to result kinds that are left empty
 * here.
 */
class BleMpaas(device: SingleBleDevice) : Mpaas(device) {

    /**
     * Built lazily on first access, so one channel instance, with its throttle clock and service
     * connection, exists per BleMpaas.
     */
    override val channelImpl: MpaasChannelBaseImpl by lazy { MpaasChannelImpl() }

    /**
     * Gates the decibel stream to the page in onSincronizarAlFrente. The microphone start events
     * and onResume set it to true. onStop and onStopCollectionMicrophone set it to false.
     */
    var isSendApplet = true

    /**
     * Lets the scene lookup in synsendtiny run only on its first call, because synsendtiny sets it
     * to false on every call.
     */
    var isHasSys = true


    /**
     * Routes each result by command number. The common filter set is checked first, so a command
     * in both filter sets reaches only onCommonCmdResult. Commands 0 and 8 are handled only when
     * neither set contains them, and any other command is ignored.
     */
    private var cmdResultListener = { cmd: Int, result: BleCmdResult, device:Device ->

        if (BleConstant.CMD_FILTER_COMMON.contains(cmd)) {
            onCommonCmdResult(cmd, result)
        } else if (BleConstant.CMD_FILTER_DEVICE_INFO.contains(cmd)) {
            // The cast requires the sender to deliver a BleCmd2Or3Or10Result for every command in
            // the device-info set; any other type throws here.
            onCmd2Or3Or10Result(cmd, result as BleCmd2Or3Or10Result)
        } else if (cmd == 0) {
            onCmd0Result(cmd, result as BleCmd0Result)
        } else if (cmd == 8) {
            onCmd8Result(cmd, result as BleCmd8KeepHeartResult)
        }
    }

    /**
     * Heartbeat results are received but not acted on unless a subclass overrides this.
     */
    protected open fun onCmd8Result(cmd: Int, result: BleCmd8KeepHeartResult) {

    }

    /**
     * Answers the page's version-and-signal request. onGetVersionAndSignal sends command 0, and
     * its reply lands here.
     */
    protected open fun onCmd0Result(cmd: Int, result: BleCmd0Result) {
        Lg.d("收到的cmd0:" + result.toJson())
        currentDevice?.let {
            // The page message is built inside the RSSI callback, so it is sent only once the
            // signal value is known.
            it.getRssi { signal ->
                val data = mutableMapOf<String, Any?>()
                data["signal"] = signal
                // mpVersion is included only when the device has a mini program URL; signal and
                // firmwareVersion are always set.
                device.mpassUrl?.let { url ->
                    data["mpVersion"] = MpaasApi.getAppVersion(url)
                }
                data["firmwareVersion"] = result.softwareVersion
                val map = JSONObject()
                map["data"] = data

                // The reply is wrapped as {"data": {...}} in command-10 form and tagged with the
                // event name getDeviceData.
                sendMessageToTiny(
                    device.getToTinyParmsCmd10(map.toJSONString()),
                    "getDeviceData"

                )

            }
        }

    }

    /**
     * Forwards the device's msg in the shape getToTinyParams produces for this command. If that
     * returns null, nothing is sent to the page.
     */
    protected open fun onCmd2Or3Or10Result(cmd: Int, result: BleCmd2Or3Or10Result) {
        currentDevice?.getToTinyParams(cmd, result.msg.toJson())?.let {
            sendMessageToTiny(it)
        }
    }

    /**
     * Common command results are accepted but not handled here.
     */
    protected open fun onCommonCmdResult(cmd: Int, result: BleCmdResult) {

    }

    /**
     * Every command and page message in the channel goes through this device. It starts as the
     * constructor's device.
     */
    var currentDevice: SingleBleDevice = device

    /**
     * Inner class, so it reads and writes the outer isSendApplet, isHasSys and currentDevice and
     * can call the outer sendMessageToTiny.
     */
    inner class MpaasChannelImpl : MpaasChannelBaseImpl() {

        /**
         * Records when sendDataToBle last queued a packet. sendDataToBleMusic does not update it.
         */
        private var lastSendCmdTime = 0L

        /**
         * Shared throttle clock for onCollectDecibels and onStartCollectionMicrophone, so both
         * streams together send at most one device command per 300 ms.
         */
        var time = System.currentTimeMillis()

        //服务链接
        protected var audioConnection: ServiceConnection = object : ServiceConnection {
            // Only a MicrophoneBinder is stored. Any other binder leaves MicrophoneManage.binder
            // unchanged.
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (service !is MicrophoneService.MicrophoneBinder) return
                MicrophoneManage.binder = service
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }

        }

        /**
         * Makes onCreate bind the microphone service at most once per channel instance.
         */
        var isService = true

        override fun onCreate() {
            super.onCreate()


            // The listener is tied to the channel lifecycle and is registered only when the device
            // has an id.
            currentDevice?.let { device ->

                device.deviceId?.let { id ->
                    NetApi.addBleCmdResultListener(lifecycle, id, cmdResultListener)
                }
            }

            // When the online state of this device changes, the page gets an empty command-10
            // message so it can refresh.
            device.onlineObverse.addObserver(lifecycle) { event, deviceId ->
                if (deviceId == device.deviceId) {
                    sendMessageToTiny(
                        device.getToTinyParmsCmd10("{}"),

                        )

                }
            }

            //检测运行麦克风服务
            if (isService) {
                // Flipped before binding, so a second onCreate on the same channel does not bind a
                // second time.
                isService = !isService
                AppInit.context?.let {
                    it.bindService(
                        Intent(
                            it,
                            MicrophoneService::class.java
                        ), audioConnection, Context.BIND_AUTO_CREATE
                    )
                }
            }

            // Bluetooth permission and enable prompts are shown only for devices that connect over
            // BLE.
            if (device.deviceNetType == DeviceNetType.BLE) {

                ActivityUtils.getTopActivity()?.let { activity ->
                    if (activity !is FragmentActivity) {
                        // This return leaves onCreate itself. That is harmless because this is its
                        // last step, but any step added below would also be skipped.
                        return
                    }

                    // SDK above R means API 31 and later, where scan, connect and advertise are
                    // runtime permissions that must be granted before Bluetooth can be enabled.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {


                        PermissionX.init(activity)
                            .permissions(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE
                            )
                            .explainReasonBeforeRequest()//说明
                            .onExplainRequestReason { scope, deniedList ->

                                scope.showRequestReasonDialog(
                                    deniedList,
                                    getResString(R.string.permission_bluetooth),
                                    "确定",
                                    "取消"
                                )
                            }
                            .request { allGranted, _, _ ->

                                if (allGranted) {

                                    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                    // Connect permission is checked again before the enable
                                    // prompt. If it is missing, the prompt is not shown.
                                    if (ActivityCompat.checkSelfPermission(
                                            activity,
                                            Manifest.permission.BLUETOOTH_CONNECT
                                        ) == PackageManager.PERMISSION_GRANTED
                                    ) {
                                        // Request code 1 is passed to the top activity; any result
                                        // handling for it is in that activity.
                                        activity.startActivityForResult(intent, 1)
                                    }
                                }
                            }


                    } else {
                        //直接开启
                        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        activity.startActivityForResult(intent, 1)
                    }
                }

            }
        }

        /**
         * Stops any recording started by the microphone events and unbinds the connection bound in
         * onCreate.
         */
        override fun onDestory() {
            super.onDestory()

            MicrophoneManage.stopRecordAudio()
            AppInit.context?.unbindService(audioConnection)
        }

        override fun onPrepare(filter: H5EventFilter?) {
            super.onPrepare(filter)

        }


        /**
         * Pausing the page stops decibel frames from being pushed to it until onResume or a new
         * microphone event.
         */
        override fun onStop() {
            super.onStop()

            isSendApplet = false
        }

        override fun onResume() {
            super.onResume()
            isSendApplet = true
        }


        /**
         * Only sends command 0. The version and signal reply reaches the page later, through
         * cmdResultListener and onCmd0Result.
         */
        override fun onGetVersionAndSignal(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {

            sendDataToBle(currentDevice?.getBleToDeviceSearchDeviceInfoCmd0())
        }

        /**
         * Streams microphone decibels to the page as a sliding window of bar heights, sending one
         * message per reading while isSendApplet is true.
         */
        override fun onSincronizarAlFrente(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            isSendApplet = true
            // The window starts as 31 zeros, so the page receives 31 values from the first reading
            // on.
            val list: MutableList<Int> =
                MutableList(31) { 0 }.toMutableList()
            MicrophoneManage.listenerDecibels {
                if (isSendApplet) {
                    // The oldest value is always dropped and a new one is always added, capped
                    // at 255, so the window keeps its size.
                    if (list.size > 1) {
                        list.removeAt(0)
                    }
                    // The level is scaled by 3.6 and lowered by 40, and negative results become 1.
                    // For example, 50 gives 72 - 40 = 32, and 35 gives 18 - 40 = -22, which
                    // becomes 1.
                    val num1 = ((it - 30) * 3.6).toInt()
                    val num2 = num1 - 40
                    var num3 = num2
                    if (num2 >= 0) {
                        num3 = num2
                    } else {
                        num3 = 1
                    }
                    // For example, 115 gives 306 - 40 = 266, which is added as 255.
                    if (num3 <= 255) {
                        list.add(num3)
                    } else {
                        list.add(255)
                    }
                    val data = JSONObject().apply {
                        this["data"] = JSONObject().apply {
                            // The window is sent under key "95" inside {"msg": {"data": ...}} with
                            // the event name getDeviceMusicData.
                            this["95"] = list
                        }
                    }
                    val msg = JSONObject().apply {
                        this["msg"] = data
                    }
                    sendMessageToTiny(
                        msg,
                        "getDeviceMusicData"
                    )
                }
            }
        }


        /**
         * Sets device properties from the page's msg. In scene-creation mode it only echoes the
         * values back and merges them into the pending scene endpoint. Otherwise it sends a
         * command-3 packet over BLE.
         */
        override fun onSendCmdToDevice(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {

            var msg = event.param.getJSONObject("msg").toJSONString()
            val isLock = event.param.getBoolean("isLock")
            // Scene mode echoes the msg to the page in command-2 form so the page shows the chosen
            // values without any device round trip.
            if (currentDevice!!.isfromSceneCreate == "SceneCreate") {
                sendMessageToTiny(currentDevice!!.getToTinyParmsCmd2(msg))

                // Needs SceneUtils.scenes_NewPo_linshi and its deviceEndpoint list to be set up
                // before this event; a null at either level throws.
                if (SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.size > 0) {
                    var hasSys = true
                    for (i in 0 until SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.size) {
                        val item = SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.get(i)
                        if (currentDevice.deviceId == item.deviceId) {
                            hasSys = false
                            // The stored payload is treated as flat key:value pairs split on
                            // commas. For example, {"1":true,"2":50} becomes ["1":true, "2":50].
                            var oldlist =
                                item.payload!!.substring(1, item.payload!!.length - 1).trim()
                                    .split(",").toMutableList()

                            val newattr = event.param.getJSONObject("msg")
                                .getJSONObject("data")
                                .toString()
                                .substring(
                                    1,
                                    event.param.getJSONObject("msg")
                                        .getJSONObject("data").toString().length - 1
                                )
                                .trim()
                            var newlist = newattr.split(",").toMutableList()
                            newlist.removeAll { it.trim().isEmpty() }
                            // Pairs that already appear unchanged in the stored payload are
                            // dropped, so only changed or new pairs go through the merge.
                            newlist.removeAll(oldlist)
                            if (newlist.size > 0) {
                                for (j in 0 until newlist.size) {
                                    var dataitme = newlist[j].split(":").toMutableList()
                                    var isCover = false
                                    for (intt in 0 until oldlist.size) {
                                        var olditem = oldlist[intt].split(":").toMutableList()
                                        // A stored pair is replaced when the new key contains its
                                        // key. For example, new "2":80 replaces stored "2":50. If
                                        // no stored key matches, the pair is appended.
                                        if (dataitme[0].contains(olditem[0])) {
                                            oldlist.remove(oldlist[intt])
                                            oldlist.add(newlist[j])
                                            isCover = true
                                        }
                                    }
                                    if (!isCover) {
                                        oldlist.add(newlist[j])
                                    }
                                }
                            }

                            // Rebuilds the payload from the list. For example, ["1":true, "2":80]
                            // prints as [ "1":true, "2":80 ], loses its brackets and gains braces,
                            // then has all spaces removed to give {"1":true,"2":80}.
                            item.payload = ("{" + oldlist.toString()
                                .substring(1, oldlist.toString().length - 1)
                                .trim() + "}")
                                .replace(" ", "")

                        }
                    }
                    // If no endpoint has this device's id, a new one is added, holding the page's
                    // data object as JSON.
                    if (hasSys) {
                        SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.add(
                            SceneNewPo.DeviceEndpointItem().apply {
                                this.deviceId = currentDevice.deviceId
                                this.payload = event.param.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                            }
                        )
                    }
                } else {
                    SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.add(
                        SceneNewPo.DeviceEndpointItem().apply {
                            this.deviceId = currentDevice.deviceId
                            this.payload = event.param.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                        }
                    )
                }

            } else {


                // The page must send a numeric "type" string; a missing or non-numeric value
                // throws here. isLock falls back to false when absent.
                sendDataToBle(
                    currentDevice?.getBleToDeviceSetDevicePropertyCmd3(msg)
                    , type = event.param.getString("type").trim().toInt()
                    ,
                    isLock ?: false
                )
            }

        }


        /**
         * Packs the command into a BLE package for this device, queues it on the shared sender,
         * and records the send time. A null command sends nothing.
         */
        private fun sendDataToBle(bleData: String?, type: Int = 2, isLock: Boolean = false) {

            currentDevice?.let { device ->
                if (device !is SingleBleDevice) return

                if (bleData != null) {
                    NetApi.bleSender?.sendMessage(
                        BleLockMessage(
                            device.reqCmdToBlePkg(bleData),
                            device.bleDevice,
                        ),
                    )
                    lastSendCmdTime = System.currentTimeMillis()
                }

            }
        }


        /**
         * Answers a state request. In scene mode the answer comes from the stored scene payload.
         * Otherwise a command-2 query goes to the device, and its reply returns through
         * cmdResultListener.
         */
        override fun onGetDeviceState(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {


            var msg = event.param.getJSONObject("msg").toJSONString()
            if (currentDevice!!.isfromSceneCreate == "SceneCreate") {


                // The scene answer is posted 100 ms later on the calling thread's looper, and uses
                // the device_id given in the event.
                Handler().postDelayed(
                    {
                        var deviceId = event.param.getString("device_id")
                        synsendtiny(deviceId)
                    }, 100
                )
                return

            } else {


                // The page's msg is passed to the command-2 builder as the query body.
                sendDataToBle(currentDevice?.getBleToDeviceSearchDeviceInfoCmd2(msg))

            }
        }

        /**
         * Sends the stored scene payload for deviceId back to the page, with its keys as integers.
         * If no endpoint exists, it adds an empty one for currentDevice. Either way, it runs only
         * once per BleMpaas.
         */
        fun synsendtiny(deviceId: String) {
            if (isHasSys) {
                if (SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.size > 0) {
                    var hasSys = true
                    for (i in 0 until SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.size) {
                        val item = SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.get(i)
                        if (deviceId == item.deviceId) {
                            var attr =
                                item.payload!!.substring(1, item.payload!!.length - 1)
                                    .trim().split(",")
                                    .toMutableList()
                            var list = mutableListOf<Int>()
                            for (j in 0 until attr.size) {
                                // Quotes are stripped and the key is parsed as an integer. Keys
                                // that are not numbers are left out of attr.
                                val color = attr.get(j).split(":").get(0)
                                    .replace("\"", "").toIntOrNull()
                                color?.let {
                                    list.add(color)
                                }
                            }


                            var attrString = list.toString().substring(1, list.toString().length - 1)
                                .trim()
                            // For example, payload {"1":true,"2":80} gives
                            // {"data":{"1":true,"2":80},"attr":[1, 2]}, sent in command-2 form.
                            var eventAttr =
                                "{\"data\":${item.payload},\"attr\":$list}"
                            sendMessageToTiny(
                                currentDevice!!.getToTinyParmsCmd2(
                                    eventAttr
                                )
                            )
                            hasSys = false

                        }
                    }
                    // The new endpoint uses currentDevice's id, not the deviceId argument, and
                    // gets "{}" as its payload.
                    if (hasSys) {
                        SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.add(
                            SceneNewPo.DeviceEndpointItem().apply {
                                this.deviceId = currentDevice.deviceId
                                this.payload = "{}"
                            }
                        )
                    }

                } else {
                    SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint!!.add(
                        SceneNewPo.DeviceEndpointItem().apply {
                            this.deviceId = currentDevice.deviceId
                            this.payload = "{}"
                        }
                    )
                }
            }

            // Cleared on every call, so later state requests in scene mode do nothing.
            isHasSys = false
        }


        /**
         * Opens the firmware update page for this device and then closes the mini program.
         */
        override fun onUpdateFirmWare(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            currentDevice?.let { device ->
                SkipUtils.skip(BleUpdateFragment(device))
                close()
            }
        }

        /**
         * Drives the device from microphone decibels. At most every 300 ms, it sends a command-3
         * packet that sets property 5 from the level and properties 2, 3, 4 and 6 to fixed values.
         */
        override fun onCollectDecibels(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {

            isSendApplet = true
            MicrophoneManage.startRecordAudio(91)
            MicrophoneManage.listenerDecibelsDevice {
                val timeCurrent = System.currentTimeMillis()
                // Readings that arrive within 300 ms of the last send, from this stream or the
                // spectrum stream, are dropped.
                if (timeCurrent - time >= 300) {
                    time = System.currentTimeMillis()
                    // The top is capped at 360, so 130 or more gives (130 - 30) * 3.6 = 360, and
                    // 80 gives 180. The bottom is held at 0, so levels under 30 give 0.
                    var num2 = ((it - 30) * 3.6).toInt()

                    if (num2 > 360) {
                        num2 = 360
                    }
                    if (num2 < 0) {
                        num2 = 0
                    }
                    var num = listOf(2, 3, 4, 5, 6)

                    currentDevice.getBleToDeviceSetDevicePropertyCmd3(
                        JSONObject().apply {
                            // The property map is written with unquoted numeric keys and parsed by
                            // fastjson, then sent inside {"data": ...}.
                            this["data"] = JSONObject.parseObject(
                                "{2: 0, 3: 65535, 4:500, 5: $num2, 6: 1000}"
                            )
                        }.toString()
                    )?.let { cmd ->
                        sendDataToBleMusic(
                            cmd
                            , type = event.param.getString("type").trim().toInt()
                        )
                    }


                }
            }
        }


        /**
         * Same packing as sendDataToBle, but it leaves lastSendCmdTime unchanged.
         */
        private fun sendDataToBleMusic(bleData: String?, type: Int = 2) {
            currentDevice?.let { device ->
                if (device !is SingleBleDevice) return
                if (bleData != null) {
                    NetApi.bleSender?.sendMessage(
                        BleLockMessage(
                            device.reqCmdToBlePkg(bleData),
                            device.bleDevice,
                        ),
                    )
                }


            }
        }


        /**
         * Turns each microphone frame into 12 bands and sends them to the device under key "21",
         * at most every 300 ms.
         */
        override fun onStartCollectionMicrophone(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {

            isSendApplet = true
            MicrophoneManage.startRecordAudio(93)
            MicrophoneManage.listener {
                val timeCurrent = System.currentTimeMillis()
                var list = mutableListOf<Int>()
                // Only the first 12 entries become bands. On reaching entry 12, the bands are sent
                // if 300 ms have passed. The throttle clock is then reset, so later entries in the
                // same frame do not send again.
                it.forEachIndexed { index, i ->
                    if (index < 12) {
                        // Each band is the entry divided by 300 using integer division, capped at
                        // 255, and zeroed below 10. For example, 3000 gives 10, 2999 gives 9 and
                        // then 0, and 90000 gives 300 and then 255.
                        var value = i / 300
                        value = if (value > 255) 255 else value
                        value = if (value < 10) 0 else value
                        list.add(value)
                    } else {
                        if (timeCurrent - time >= 300) {
                            time = System.currentTimeMillis()
                            currentDevice.getBleToDeviceSetDevicePropertyCmd3(
                                JSONObject().apply {
                                    this["data"] = JSONObject.parseObject(
                                        "{\"21\":$list}"
                                    )
                                }.toString()
                            )?.let { cmd ->
                                sendDataToBleMusic(
                                    cmd
                                    , type = event.param.getString("type").trim().toInt()
                                )
                            }
                        }
                    }
                }
            }
        }


        /**
         * Stops recording and clears the sender's queued messages, so pending microphone commands
         * do not keep arriving after the stop. Then it tells the page through key "94" = 1.
         */
        override fun onStopCollectionMicrophone(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            isSendApplet = false
            MicrophoneManage.stopRecordAudio()
            NetApi.bleSender?.clearAllMessage()

            sendMessageToTiny(
                JSONObject().apply {
                    this["msg"] = JSONObject().apply {
                        this["data"] = JSONObject().apply {
                            this["94"] = 1
                        }
                    }

                }
            )
        }

        /**
         * Passed to the title view. Clicking edit opens the device details page for currentDevice.
         */
        val onClickEditListener: () -> Unit = {
            SkipUtils.skip(DeviceDetailsFragment(currentDevice))
        }

        /**
         * Supplies a title bar built with the app context, the device and the edit click handler.
         */
        override fun getCustomTitleNav(): BaseAbsTitleView {
            return DeviceMpaasTitleView(AppInit.context, device, onClickEditListener)
        }
    }

}
