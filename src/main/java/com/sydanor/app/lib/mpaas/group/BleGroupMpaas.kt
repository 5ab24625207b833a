/*
 * Connects an H5 mini-program page to a group of BLE devices. The page's events are passed in both
 * directions through the inner MpaasChannelImpl. BLE command results for the group arrive at
 * cmdResultListener, which is registered in onPrepare, and are forwarded to the page through
 * sendMessageToTiny. Property writes from the page are merged into groupProperty and saved in the
 * repository. They are then either packed as cmd3 messages for each SingleBleDevice member or,
 * when the group was opened from scene creation, written into the shared scene draft in
 * SceneUtils. Microphone modes use the service bound in onCreate and a shared 100 ms throttle
 * timestamp, and timer queries and updates run in lifecycle-bound coroutines.
 */
package com.sydanor.app.lib.mpaas.group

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
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.http.pojo.GroupDeviceInfoPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.mpaas.cnav.GroupTinyNavigationBar
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.service.MicrophoneService
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.group.GroupSettingFragment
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
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView
import com.hjq.toast.ToastUtils
import com.permissionx.guolindev.PermissionX

/**
 * The outer object keeps the group device, the flags and the BLE result routing. All page-event
 * handling lives in the inner channel, which reads this object's currentDevice, flags and
 * listener.
 */
class BleGroupMpaas(
    device: BleGroupDevice
) : Mpaas(device) {

    /**
     * Lazy, so the inner channel is only built on first access, after the outer instance exists.
     * The inner class needs that instance for its outer references.
     */
    override val channelImpl: MpaasChannel by lazy {
        MpaasChannelImpl()
    }
    /**
     * Set to true by onResume, onStartCollectionMicrophone, onCollectDecibels and
     * onSincronizarAlFrente. Set to false by onStop and onStopCollectionMicrophone. In this file,
     * only the listener in onSincronizarAlFrente reads it, and it skips readings while the value
     * is false.
     */
    var isSendApplet = true
    /**
     * One-shot flag for synsendtiny. After its first run it stays false for the life of this
     * object, so later state queries from scene creation add nothing more to the scene draft.
     */
    var isHasSys = true

    /**
     * Routes by command code. The two BleConstant ranges are checked before the literal codes, so
     * a code that is in a range never reaches the 0x00 or 0x08 branch. Codes that match nothing
     * are ignored, and the device argument is not used.
     */
    private val cmdResultListener: (Int, BleCmdResult, Device) -> Unit =
        { cmd, result, device ->
            when (cmd) {
                in BleConstant.CMD_FILTER_COMMON -> {
                    onCommonCmdResult(cmd, result)
                }

                in BleConstant.CMD_FILTER_DEVICE_INFO -> {
                    // The cast assumes the sender gives a BleCmd2Or3Or10Result for every code in
                    // this range. Any other subtype throws ClassCastException inside the listener.
                    val tempResult = result as BleCmd2Or3Or10Result
                    onCmd2Or3Or10Result(cmd, tempResult)
                }

                0x00 -> {
                    // Code 0x00 must carry a BleCmd0Result, and 0x08 below must carry a
                    // BleCmd8KeepHeartResult, or the cast throws.
                    val tempResult = result as BleCmd0Result
                    onCmd0Result(cmd, tempResult)
                }

                0x08 -> {
                    val tempResult = result as BleCmd8KeepHeartResult
                    onCmd8Result(cmd, tempResult)
                }

                else -> {}
            }
        }

    /**
     * Serializes the result's msg to JSON and lets currentDevice turn it into page parameters for
     * this cmd. A null return means nothing is sent to the page.
     */
    protected fun onCmd2Or3Or10Result(
        cmd: Int,
        result: BleCmd2Or3Or10Result
    ) {
        val str: String? = this.currentDevice?.getToTinyParams(
            cmd, result.msg.toJson()
        )
        if (str != null) {
            sendMessageToTiny(str)
        }
    }

    /**
     * Nothing is sent until the asynchronous RSSI callback fires. The callback then builds
     * {"data":{signal, mpVersion, firmwareVersion}}, wraps it with getToTinyParmsCmd10 and sends
     * it under the event name "getDeviceData".
     */
    protected fun onCmd0Result(cmd: Int, result: BleCmd0Result) {
        Lg.d("收到的cmd0:" + result.toJson())
        currentDevice?.getRssi { signal ->
            val data = mutableMapOf<String, Any?>()
            data["signal"] = signal
            // mpVersion is added only when the device has an mpassUrl, so the page can receive
            // data without that key.
            device.mpassUrl?.let { mpassUrl ->
                data["mpVersion"] = MpaasApi.getAppVersion(mpassUrl)
            }
            // firmwareVersion is taken from the result's hardwareVersion field.
            data["firmwareVersion"] = result.hardwareVersion
            val jsonOut = JSONObject()

            jsonOut["data"] = data

            sendMessageToTiny(
                device.getToTinyParmsCmd10(jsonOut.toJSONString()),
                "getDeviceData"
            )

        }
    }

    protected fun onCmd8Result(cmd: Int, result: BleCmd8KeepHeartResult) {

    }

    protected fun onCommonCmdResult(cmd: Int, result: BleCmdResult) {

    }


    /**
     * Starts as the constructor's device. The channel handlers read members, the id and
     * isfromSceneCreate from this field, while onCmd0Result and the BLE check in onCreate read the
     * inherited device.
     */
    var currentDevice: BleGroupDevice = device
    /**
     * Opens the settings page for the current group. It is handed to the navigation bar built in
     * getCustomTitleNav.
     */
    val onClickEditListener: () -> Unit = {
        SkipUtils.skip(GroupSettingFragment(currentDevice))
    }

    /**
     * Writes this group's state into the scene draft once per object, because isHasSys gates it.
     * The payload is the event's msg.data as JSON, or "{}" when that is absent. Both branches read
     * the draft's deviceGroupEndpoint with !!, so a null draft or a null list throws
     * NullPointerException.
     */
    private fun synsendtiny(event: H5Event) {//全量数据
        if (isHasSys) {
            if (currentDevice!!.groupDevices != null) {
                for (item in currentDevice!!.groupDevices!!) {
                    if (item is SingleBleDevice) {
                        var ft = true
                        // With existing entries, this group is appended only if no entry's groupId
                        // equals its deviceId. On a later member in the same loop, the entry added
                        // earlier is found, so nothing more is added.
                        if (SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.size > 0) {
                            for (i in 0 until SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.size) {
                                if (SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![i].groupId == currentDevice!!.deviceId) {
                                    ft = false
                                }
                            }
                            // ft is still true only when the scan found no entry for this group.
                            if (ft) {
                                var lin = SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint
                                var lin2 = SceneNewPo.GroupEndpointItem()
                                lin2.groupId = currentDevice!!.deviceId
                                lin2.payload =
                                    event.param.getJSONObject("msg")?.getJSONObject("data")
                                        ?.toJson() ?: "{}"
                                lin?.add(lin2)
                            }
                        } else {
                            // With an empty endpoint list, the entry is added only when the group
                            // came from scene creation.
                            if (currentDevice!!.isfromSceneCreate == "SceneCreate") {
                                var lin = SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint
                                var lin2 = SceneNewPo.GroupEndpointItem()
                                lin2.groupId = currentDevice!!.deviceId
                                lin2.payload =
                                    event.param.getJSONObject("msg")?.getJSONObject("data")
                                        ?.toJson() ?: "{}"
                                lin?.add(lin2)
                            }
                        }
                    }
                }
            }
            // Cleared even when nothing was added, for example when groupDevices is null or has no
            // SingleBleDevice.
            isHasSys = false
        }
    }


    /**
     * Handles the mini-program's events and lifecycle for this group. Property and timer events
     * end in BLE cmd3 messages to each SingleBleDevice member, and microphone events stream
     * derived values to the members or to the page.
     */
    inner class MpaasChannelImpl : MpaasChannelBaseImpl() {
        /**
         * Makes sure bindService is called at most once per channel, even if onCreate runs again.
         */
        var isService = true
        /**
         * Last send time shared by the microphone listener and the decibel listener. Both compare
         * against this same field for their 100 ms throttle, so sends from either one delay the
         * other.
         */
        var time = System.currentTimeMillis()

        /**
         * Stores the binder in MicrophoneManage only when it is a MicrophoneBinder, and ignores
         * any other binder. Disconnecting does not clear the stored binder.
         */
        protected var audioConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (service is MicrophoneService.MicrophoneBinder) {
                    MicrophoneManage.binder = service
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        /**
         * Updated at the end of each onSendCmdToDevice.
         */
        private var lastSendCmdTime: Long = 0

        /**
         * First pushes the stored group properties to the page as {"msg":{"data":...}}. Nothing is
         * sent when there is no deviceId or the repository returns null.
         */
        override fun onCreate() {
            super.onCreate()
            //同步数据
            currentDevice?.deviceId?.let {
                Repository.globalRepository.getGroupDeviceProperty(it)
            }?.let {
                sendMessageToTiny(
                    JSONObject().apply {
                        put("msg", JSONObject().apply {
                            put("data", it)
                        })
                    }
                )
            }
            // Binds MicrophoneService to the application context with BIND_AUTO_CREATE, so the
            // microphone binder is ready for the recording handlers.
            if (isService) {
                isService = false
                AppInit.context?.apply {
                    val intent = Intent(this, MicrophoneService::class.java)
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE)
                }
            }
            //判断是够需要打开蓝牙
            if (device.deviceNetType == DeviceNetType.BLE) {
                // Runs only for BLE groups, and only when the top activity is a FragmentActivity,
                // which PermissionX needs. The return exits onCreate, but by then the property
                // sync and the service binding are already done.
                ActivityUtils.getTopActivity()?.apply {
                    if (this !is FragmentActivity) {
                        return
                    }
                    // Above Android 11, the Bluetooth runtime permissions are requested with an
                    // explanation dialog first. The request to enable Bluetooth (request code 1)
                    // is made only when all of them are granted and BLUETOOTH_CONNECT is
                    // confirmed.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        PermissionX.init(this)
                            .permissions(
                                listOf(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    "android.permission.BLUETOOTH_ADVERTISE"
                                )
                            )
                            .explainReasonBeforeRequest()
                            .onExplainRequestReason { scope, deniedList ->
                                scope.showRequestReasonDialog(
                                    deniedList,
                                    getResString(R.string.permission_bluetooth),
                                    "确定",
                                    "取消"
                                )
                            }
                            .request { allGranted, grantedList, deniedList ->
                                if (allGranted) {
                                    val intent =
                                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                    if (ActivityCompat.checkSelfPermission(
                                            this@apply as Context,
                                            Manifest.permission.BLUETOOTH_CONNECT
                                        ) == PackageManager.PERMISSION_GRANTED
                                    ) {
                                        startActivityForResult(intent, 1)
                                    }
                                }
                            }
                    } else {
                        // On Android 11 and lower, Bluetooth scan and connect are not runtime
                        // permissions, so the enable request is made directly.
                        startActivityForResult(
                            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                            1
                        )
                    }
                }
            }
        }

        /**
         * Stops any recording and unbinds the service connection made in onCreate. Android throws
         * IllegalArgumentException when unbinding a connection that is not bound.
         */
        override fun onDestory() {
            super.onDestory()
            MicrophoneManage.stopRecordAudio()
            AppInit.context?.apply {
                unbindService(audioConnection)
            }
        }

        /**
         * The title bar gets the current group and the edit listener, so tapping edit opens
         * GroupSettingFragment.
         */
        override fun getCustomTitleNav(): BaseAbsTitleView {
            return GroupTinyNavigationBar(
                AppInit.context,
                currentDevice!!,
                onClickEditListener
            )
        }

        override fun onStop() {
            super.onStop()
            isSendApplet = false
        }

        override fun onResume() {
            super.onResume()
            isSendApplet = true
        }

        /**
         * Registers cmdResultListener for this group's deviceId with the outer object's lifecycle.
         * Without a deviceId, no BLE results reach this object.
         */
        override fun onPrepare(filter: H5EventFilter?) {
            super.onPrepare(filter)
            currentDevice?.deviceId?.let { deviceId ->
                NetApi.addBleCmdResultListener(
                    this@BleGroupMpaas.lifecycle,
                    deviceId,
                    cmdResultListener
                )
            }
        }

        /**
         * Merges msg.data into groupProperty and the repository first. Then, for each
         * SingleBleDevice member, it either updates the scene draft (scene creation) or sends
         * cmd3. Last, it echoes the whole merged groupProperty to the page, so the page sees all
         * state gathered so far. Example: {"1":1} merged with data {"2":5} echoes {"1":1,"2":5}.
         */
        override fun onSendCmdToDevice(event: H5Event, bridgeContext: H5BridgeContext, result: JSONObject) {
            sysnDevicePropertys(event.param)
            // The whole msg object, not just data, is serialized once and reused for every
            // member's cmd3.
            val body = event.param.getJSONObject("msg").toJSONString()
            currentDevice?.groupDevices?.forEach { item ->
                if (item is SingleBleDevice) {
                    if (currentDevice!!.isfromSceneCreate == "SceneCreate") {
                        // Draft entries whose groupId matches get the full groupProperty as their
                        // payload, not just this event's data.
                        if (SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.size > 0) {
                            var ft = false
                            for (i in 0 until SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!!.size) {
                                if (currentDevice!!.deviceId == SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![i].groupId) {
                                    val stre = SceneUtils.scenes_NewPo_linshi?.deviceEndpoint?.getOrNull(i)?.payload.toString()
                                    SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![i].groupId =
                                        currentDevice!!.deviceId
                                    SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint!![i].payload =
                                        groupProperty.toString()
                                    ft = true
                                }
                            }
                            // With no matching entry, one is appended with this event's data. The
                            // payload is null when data is absent, unlike the "{}" used by
                            // synsendtiny.
                            if (!ft) {
                                var lin = SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint
                                var lin2 = SceneNewPo.GroupEndpointItem()
                                lin2.groupId = currentDevice!!.deviceId
                                lin2.payload =
                                    event.param.getJSONObject("msg")?.getJSONObject("data")
                                        ?.toJson()
                                lin?.add(lin2)
                            }
                        } else {
                            // With an empty endpoint list, an entry is appended for each
                            // SingleBleDevice member in this loop.
                            var lin = SceneUtils.scenes_NewPo_linshi?.deviceGroupEndpoint
                            var lin2 = SceneNewPo.GroupEndpointItem()
                            lin2.groupId = currentDevice!!.deviceId
                            lin2.payload =
                                event.param.getJSONObject("msg")?.getJSONObject("data")?.toJson()
                            lin?.add(lin2)
                        }
                    } else {
                        // Outside scene creation, each member builds its own cmd3 from the shared
                        // body. The event's "type" is trimmed and parsed to Int, so a missing or
                        // non-numeric value throws.
                        val cmd = item.getBleToDeviceSetDevicePropertyCmd3(body)
                        sendDataToBle(
                            item,
                            cmd,
                            event.param.getString("type").trim().toInt()
                        )
                    }
                }
            }

            lastSendCmdTime = System.currentTimeMillis()

            sendMessageToTiny(JSONObject().apply {
                put(
                    "msg", JSONObject().apply {
                        put("data", groupProperty)
                    })
            })
        }

        /**
         * Grows for the channel's lifetime, and later writes to a key overwrite earlier ones. It
         * starts empty: the repository state sent in onCreate is not copied into it.
         */
        val groupProperty = JSONObject()


        /**
         * Throws if msg or msg.data is missing. Each key in data is copied into groupProperty, and
         * the whole merged object is then saved under the group's deviceId.
         */
        fun sysnDevicePropertys(json: JSONObject) {
            json.getJSONObject("msg").getJSONObject("data").forEach {
                groupProperty.put(it.key, it.value)
            }
            currentDevice?.deviceId?.let {
                Repository.globalRepository.setGroupDeviceProperty(
                    it,
                    groupProperty
                )
            }
        }

        /**
         * Does nothing unless the repository holds properties for this group. For scene creation
         * it defers synsendtiny by 100 ms instead of replying. Otherwise it sends the stored
         * properties to the page.
         */
        override fun onGetDeviceState(event: H5Event, bridgeContext: H5BridgeContext, result: JSONObject) {
            currentDevice?.apply {
                deviceId?.let { id ->
                    Repository.globalRepository.getGroupDeviceProperty(id)
                }?.let {
                    //从场景创建进入时延时同步到场景数据
                    if (currentDevice!!.isfromSceneCreate == "SceneCreate") {
                        // Handler() with no argument posts to the looper of the calling thread, so
                        // this call must run on a thread that has a looper.
                        Handler().postDelayed({
                            synsendtiny(event)
                        }, 100)
                    } else {
                        sendMessageToTiny(JSONObject().apply {
                            put("msg", JSONObject().apply {
                                put("data", it)
                            })
                        })
                    }

                }
            }
        }

        /**
         * Starts recording and turns each sample array into up to 12 values in 0..255, using
         * integer division by 300. For example, 30000 gives 100, 90000 gives 300 and is capped to
         * 255, and 2999 gives 9 and is dropped to 0. Sends happen only for arrays longer than 12.
         */
        override fun onStartCollectionMicrophone(
            event: H5Event,
            bridgeContext: H5BridgeContext,
            result: JSONObject
        ) {

            isSendApplet = true

            currentDevice?.groupDevices?.forEach { }

            MicrophoneManage.startRecordAudio(93)

            MicrophoneManage.listener {

                var now = System.currentTimeMillis()
                val ra = arrayListOf<Int>()

                for (i in it.indices) {
                    if (i < 12) {
                        var value: Int = (it[i] / 300) // range 0-max
                        if (value > 255) {
                            value = 255
                        }
                        if (value < 10) { // reduce the noise
                            value = 0
                        }
                        ra.add(value)
                    } else {
                        // 做一次流程控制
                        if (now - time >= 100) {
                            time = System.currentTimeMillis()
                            currentDevice?.groupDevices?.forEach { }
                            if (currentDevice?.groupDevices != null) {
                                currentDevice?.groupDevices?.forEach { item ->
                                    if (item is SingleBleDevice) {
                                        val cmd = item.getBleToDeviceSetDevicePropertyCmd3(
                                            JSONObject().apply {
                                                put(
                                                    "data",
                                                    JSONObject.parseObject("{\"21\":${ra}}")
                                                )
                                            }.toString()
                                        )
                                        if (cmd != null) {//只要是数据体都可以
                                            sendDataToBleMusic(
                                                item,
                                                cmd,
                                                event.param.getString("type").trim().toInt()
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Stops recording and clears isSendApplet, so the listener in onSincronizarAlFrente stops
         * pushing. Then it tells the page {"94":1}.
         */
        override fun onStopCollectionMicrophone(
            event: H5Event,
            bridgeContext: H5BridgeContext,
            result: JSONObject
        ) {
            isSendApplet = false

            MicrophoneManage.stopRecordAudio()
            sendMessageToTiny(JSONObject().apply {
                put("msg", JSONObject().apply {
                    put("data", JSONObject().apply {
                        put("94", 1)
                    })
                })
            })
        }

        override fun onUpdateFirmWare(event: H5Event, bridgeContext: H5BridgeContext, result: JSONObject) {}

        override fun onGetVersionAndSignal(
            event: H5Event,
            bridgeContext: H5BridgeContext,
            result: JSONObject
        ) {

        }

        /**
         * Accepts null device or data and returns without sending. Otherwise the data is packed
         * with reqCmdToBlePkg and queued on the shared BLE sender. If there is no sender, the
         * message is dropped without an error.
         */
        fun sendDataToBleMusic(
            device: SingleBleDevice?,
            bleData: String?,
            type: Int = 2
        ) {
            if (device == null || bleData == null) return
            val data = device.reqCmdToBlePkg(bleData)
            NetApi.getBleSender()?.sendMessage(BleLockMessage(data, device.bleDevice))
        }

        /**
         * Same packing and sending as sendDataToBleMusic, but the device must be non-null. A null
         * cmd from getBleToDeviceSetDevicePropertyCmd3 is skipped here.
         */
        fun sendDataToBle(
            device: SingleBleDevice,
            bleData: String?,
            type: Int = 2
        ) {

            if (null == bleData) {
                return
            }

            val data = device.reqCmdToBlePkg(bleData)
            NetApi.getBleSender()?.sendMessage(BleLockMessage(data, device.bleDevice))
        }

        /**
         * Starts recording and maps each decibel reading to one cmd3 for each SingleBleDevice
         * member, at most once per 100 ms. Both currentDevice and groupDevices are dereferenced
         * with !!, so a null member list throws inside the listener.
         */
        override fun onCollectDecibels(
            event: H5Event, bridgeContext: H5BridgeContext,
            result: JSONObject
        ) {

            isSendApplet = true

            MicrophoneManage.startRecordAudio(91)

            MicrophoneManage.listenerDecibelsDevice {

                val now = System.currentTimeMillis()

                // 做一次流程控制
                if (now - time >= 100) {

                    time = System.currentTimeMillis()

                    // The decibel reading is mapped to key 5 and held in 0..0x168 (360). Example:
                    // 80 dB gives (80-30)*3.6 = 180, and 140 dB gives 396, which is capped to 360.
                    // Keys 2, 3, 4 and 6 are always sent as fixed values.
                    var value = ((it - 30) * 3.6).toInt()
                    if (value > 0x168) {
                        value = 0x168
                    }
                    if (value < 0) {
                        value = 0
                    }
                    val keys = listOf(2, 3, 4, 5, 6)

                    currentDevice!!.groupDevices!!.forEach { item ->
                        if (item is SingleBleDevice) {

                            val cmd = item.getBleToDeviceSetDevicePropertyCmd3(
                                JSONObject().apply {
                                    put("data", JSONObject.parseObject("{2: 0, 3: 65535, 4:500, 5: $value, 6: 1000}"))
                                }.toString()
                            )
                            if (cmd != null) {//只要是数据体都可以
                                sendDataToBleMusic(
                                    item,
                                    cmd,
                                    event.param.getString("type").trim().toInt()
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Registers a decibel listener without starting recording itself, and sends only to the
         * page, never to the devices. Each reading pushes the whole 31-entry window under key "95"
         * with the event name "getDeviceMusicData", with no throttle.
         */
        override fun onSincronizarAlFrente(
            event: H5Event,
            bridgeContext: H5BridgeContext,
            result: JSONObject
        ) {

            isSendApplet = true

            // Builds 31 zeros, which are then copied into the mutable window.
            val listMusic = List(31) { 0 }.map { it }
            val ra = ArrayList(listMusic)

            MicrophoneManage.listenerDecibels {
                if (!isSendApplet) {
                    return@listenerDecibels
                }
                // ra starts as 31 zeros and works as a sliding window. Each reading drops the
                // oldest entry and appends the new one, so the length stays 31 while values are
                // appended. A value above 255 is appended as 255.
                // Example: 80 dB gives (80-30)*3.6-40 = 140, and 35 dB gives 18-40 = -22, which is
                // stored as 1.
                if (ra.size > 1) {
                    //删除最前面的数
                    ra.removeAt(0)
                }
                var value = ((it - 30) * 3.6).toInt() - 40
                if (value < 0) {
                    value = 1
                }
                ra.add(if (value > 255) 255 else value)
                // 发送分贝数
                sendMessageToTiny(JSONObject().apply {
                    put("msg", JSONObject().apply {
                        put("data", JSONObject().apply {
                            put("95", ra)
                        })
                    })
                }, "getDeviceMusicData")
            }
        }

        /**
         * Uses only the first id in the attr JSON array. The reply echoes the request's device_id
         * and type and carries that id's timer string. It falls back to the default string when
         * the group has no timer, or when the timer has no entry for that id. Example: timer
         * {"7":"abc"} with attr [7] replies with "abc".
         */
        override fun onGroupControlTimingQuery(
            event: H5Event,
            bridgeContext: H5BridgeContext,
            result: JSONObject
        ) {
            val eventDeviceID = event.param.getString("device_id")
            val eventType = event.param.getString("type")
            val msgMsg = event.param.getJSONObject("msg")
            val attrMsg = msgMsg.getString("attr")
            // A non-array attr throws here, outside the coroutine, so onError does not catch it.
            val attr = JSON.parseArray(attrMsg, Int::class.java)

            // The fetch, the cast to GroupDeviceInfoPo and attr[0] on an empty list all fail
            // inside the block, and onError shows them as a toast.
            this@BleGroupMpaas.rxLifeScope.launch(
                block = {
                    val timerRec = Repository.globalRepository.getGroupDeviceInfo(device.deviceId.toString()).await()
                    val data = (timerRec as GroupDeviceInfoPo).timer
                    val times = "00000000000000000000000000000000000000000000000000"

                    if (data == null || data == "") {
                        val dataMsg =
                            JSONObject().apply {
                                put("device_id", eventDeviceID)
                                put("type", eventType)
                                put("msg", JSONObject().apply {
                                    put("attr", attr[0])
                                    put("data", JSONObject().apply {
                                        put(attr[0].toString(), times)
                                    })
                                })
                            }
                        sendMessageToTiny(dataMsg)
                    } else {
                        // Both a missing key and an empty stored value fall back to times.
                        val str =
                            (JSONObject.parseObject(data).getString(
                                attr[0].toString()
                            ) ?: "").let {
                                if (it == "") {
                                    times
                                } else {
                                    it
                                }
                            }
                        val dataMsg =
                            JSONObject().apply {
                                put("device_id", eventDeviceID)
                                put("type", eventType)
                                put("msg", JSONObject().apply {
                                    put("attr", attr[0])
                                    put("data", JSONObject().apply {
                                        put(attr[0].toString(), str)
                                    })
                                })
                            }
                        sendMessageToTiny(dataMsg)
                    }
                },
                onError = {
                    ToastUtils.show(it.message.toString())
                },
                onStart = {

                },
                onFinally = {

                }
            )
        }

        /**
         * Reads data[attr[0]] as a string and saves it through toGroupTiming. Only after that
         * succeeds does it echo the value to the page and then send cmd3
         * {"attr":[id],"data":{id:value}} to each SingleBleDevice. On failure, a toast appears and
         * neither the page nor the devices get anything.
         */
        override fun onGroupControlRegularUpdate(
            event: H5Event,
            bridgeContext: H5BridgeContext,
            result: JSONObject
        ) {
            val eventDeviceID = event.param.getString("device_id")
            val eventType = event.param.getString("type")
            val sendContent = event.param.getJSONObject("msg")
            val attr = sendContent.getString("attr")
            // This parsing and the lookups below run before the coroutine, so a missing attr or
            // data, or an empty attr list, throws here rather than reaching onError.
            val attrList = JSON.parseArray(attr, Int::class.java)
            val dataAll = sendContent.getJSONObject("data")
            val dataKey = dataAll.getString(attrList[0].toString())
            val dataAllSend = JSONObject().apply {
                put(attrList[0].toString(), dataKey)
            }

            this@BleGroupMpaas.rxLifeScope.launch(
                block = {

                    Repository.globalRepository.toGroupTiming(device.deviceId.toString(), dataAllSend.toString())
                        .await()
                        .let {
                            //刷新UI，发送低位机进行同步
                            val sendAll =
                                JSONObject().apply {
                                    put("device_id", eventDeviceID)
                                    put("type", eventType)
                                    put("msg", JSONObject().apply {
                                        put("attr", attrList[0])
                                        put("data", JSONObject().apply {
                                            put(attrList[0].toString(), dataKey)
                                        })
                                    })
                                }

                            sendMessageToTiny(sendAll)
                            val listShu = listOf(attrList[0])
                            val dataMai = JSONObject().apply {
                                put("attr", listShu)
                                put("data",
                                    JSONObject().apply {
                                        put(attrList[0].toString(), dataKey)
                                    })
                            }.toString()

                            // A null member list throws inside the block and is reported through
                            // onError, after the page has already received the echo.
                            currentDevice.groupDevices!!.forEach { item ->
                                if (item is SingleBleDevice) {
                                    val cmd =
                                        item.getBleToDeviceSetDevicePropertyCmd3(
                                            dataMai
                                        )
                                    sendDataToBle(
                                        item,
                                        cmd,
                                        event.param.getString("type").trim().toInt()
                                    )
                                }
                            }
                        }
                },
                onError = {
                    ToastUtils.show(it.message.toString())
                },
                onStart = {

                },
                onFinally = {

                }
            )
        }
    }


}
