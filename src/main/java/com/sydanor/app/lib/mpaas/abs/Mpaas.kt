/*
 * Bridges one device's mini-program page (the Tiny) with native code: an Mpaas subclass supplies
 * channelImpl, open() points MpaasApi at that channel and loads the page, and messages from the
 * page come back through the channel's onAcceptMessageFromTiny. There they are routed by their
 * integer "type" to one handler hook each. Replies go out through sendMessageToTiny. Mpaas is its
 * own LifecycleOwner, and the channel's onCreate and onDestory drive its registry, so rxLifeScope
 * work, the repository and the server-message listener all live only as long as the open page.
 * Most hooks are empty and are meant to be overridden per device; onUpdateFirmWare is the one
 * every subclass must supply.
 */
package com.sydanor.app.lib.mpaas.abs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5CoreNode
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.nebula.view.H5TitleView
import com.sydanor.app.AppParams
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.mpaas.audio.MpaasPlayer
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.CrashUtils
import com.sydanor.app.lib.utils.Font16
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.app.lib.utils.ParamsUtils
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.StoreUtils
import com.sydanor.app.lib.utils.getDpIds
import com.sydanor.app.lib.utils.getMpaas
import com.sydanor.app.lib.utils.vibrateByVar
import com.sydanor.app.ui.page.alert.ProgressDialog
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.VibrateUtils
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.bt.BtHelper
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.channel.TinyOpenState
import com.permissionx.guolindev.PermissionX
import java.io.File

/**
 * Abstract per-device bridge. The constructor's device becomes the initial value of the device
 * property below.
 */
abstract class Mpaas(device: Device) : LifecycleOwner {
    /**
     * Integer codes the page sends in the "type" field. Only the codes listed in the dispatcher's
     * when are acted on; RequestType_Open_TinyApp (102) and Ble_JsToNative_OpenTiny (1014) go to
     * different handlers.
     */
    companion object {
        //小程序发送到原生的type
        const val RequestType_DeviceState = 1           //请求状态命令
        const val RequestType_DeviceOperation = 2       //改变状态命令
        const val RequestType_Open_Av_Page = 3000       //打开音视频页面
        const val RequestType_SwitchTheme = 7           //主题切换
        const val RequestType_Unbind = 8                //解绑
        const val RequestType_GetVersionAndSignal = 10  //获取固件版本号和rssi
        const val RequestType_BleBoardcast24G = 80      //蓝牙在线广播
        const val RequestType_FixDeviceName = 69        //修改设备名称
        const val RequestType_Font = 70                 //获取汉字矩阵
        const val RequestType_GoupUpdateTimer = 85      //组控定时更新
        const val RequestType_GoupGetTimer = 86         //获取组控定时
        const val RequestType_MusicList = 96            //获取音乐列表
        const val RequestType_MusicPlayAction = 97      //手机控制音乐播放
        const val RequestType_MusicPlaybackSync = 98    //手机端音乐播放进度同步
        const val RequestType_UpdateFirmware = 99       //升级固件
        const val RequestType_TouchFeedback = 100       //手机触屏震动反馈
        const val RequestType_SEND_CMD = 101            //发送命令
        const val RequestType_Open_TinyApp = 102        //打开小程序
        const val RequestType_Get_Bt_State = 103        //获取蓝牙设备配对状态
        const val RequestType_Bt_ToPair = 104           //蓝牙设置配对
        const val RequestType_Bt_ToConnect = 105        //蓝牙设置连接
        const val RequestType_Bt_Send_File = 106        //蓝牙发送文件
        const val RequestType_Bt_Init = 107             //蓝牙初始化
        const val RequestType_Bt_UnInit = 108           //蓝牙销毁
        const val RequestType_Collect_Decibels = 91//收集分贝值
        const val RequestType_CheckMicrophonePermit = 92//检查是否有麦克风权限
        const val RequestType_StartCollectionMicrophone = 93//开始采集麦克风数据
        const val RequestType_StopCollectionMicrophone = 94//结束采集麦克风数据
        /**
         * Routed to onSincronizarAlFrente, which does nothing in this class.
         */
        const val RequestType_SincronizarAlFrente = 95
        //蓝牙操作
        const val Ble_JsToNative_WriteCharacteristic = 1000             //蓝牙接收写命令
        const val Ble_JsToNative_ReadCharacteristic = 1001              //蓝牙接收读命令
        const val Ble_JsToNative_ReadDescriptor = 1002                  //蓝牙接收读订阅命令
        const val Ble_JsToNative_SetNotify = 1003                       //蓝牙设置订阅
        const val Ble_JsToNative_GetServices = 1004                     //蓝牙获取服务和特征值
        const val Ble_JsToNative_GetRssi = 1005                         //蓝牙获取rssi
        const val Ble_JsToNative_SetMtu = 1006                          //蓝牙设置mtu
        const val Ble_JsToNative_DeviceGetInfo = 1007                   //蓝牙获取设备信息
        const val Ble_JsToNative_DisConnect = 1008                      //蓝牙断开连接
        const val Ble_JsToNative_Connect = 1009                         //蓝牙连接
        const val Ble_JsToNative_ChangeSystemBlueStatus = 1010          //蓝牙改变系统蓝牙状态
        const val Ble_JsToNative_GetSystemBlueStatus = 1011             //获取系统蓝牙是否打开
        const val Ble_JsToNative_RefreshIndex = 1012                    //刷新设备index
        const val Ble_JsToNative_StartScan = 1013                       //开始扫描
        const val Ble_JsToNative_OpenTiny = 1014                        //打开小程序
        /**
         * Routed to onToWeb, which reads "skipUrl" from the top level of the event params.
         */
        const val To_Web = 10000         //通知原生跳转webview
    }

    var loading: ProgressDialog? = null
    /**
     * Built on this owner's rxLifeScope, so its coroutines follow mpaasLifecycle rather than any
     * activity's lifecycle.
     */
    val repository by lazy { Repository(rxLifeScope) }
    /**
     * Stays at its initial state until the channel's onCreate moves it, and everything tied to
     * this lifecycle follows it.
     */
    val mpaasLifecycle by lazy { LifecycleRegistry(this) }
    override fun getLifecycle(): Lifecycle = mpaasLifecycle

    /**
     * Only subclasses may replace it. Handlers read it at call time, so a replacement retargets
     * all later page messages.
     */
    var device: Device = device
        protected set

    /**
     * Listener for server pushes, registered in the channel's onCreate. params["message"] is
     * parsed as JSON; only a message whose "cmd" is 4 starts device.match with the full params
     * map. A null message parses to null, so nothing runs.
     */
    val cmd4Listener = { params: Map<String, String> ->
        JSON.parseObject(params["message"])?.run {
            if (containsKey("cmd")) {
                if (getInteger("cmd") == 4) {
                    rxLifeScope.launch { device.match(params) }
                }
            }
        }
        Unit
    }

    abstract val channelImpl: MpaasChannel

    /**
     * Both overloads delegate to the channel and default the action to "getDeviceData", which most
     * replies here use.
     */
    open fun sendMessageToTiny(json: String, action: String = "getDeviceData") =
        channelImpl.sendMessageToTiny(json, action)

    open fun sendMessageToTiny(obj: JSONObject, action: String = "getDeviceData") =
        channelImpl.sendMessageToTiny(obj, action)

    /**
     * Opens the device's own URL with a map of query params. If device.mpassUrl is null, nothing
     * is opened and no callback fires.
     */
    open fun open(
        params: Map<String, String>, userId: String = AppParams.userId,
        customTitleView: H5TitleView? = null,
        context: Context? = ActivityUtils.getTopActivity(),
        isShowLoading: Boolean = true,
        retryOpenCount: Int = 0,
        enableOpenCallback: () -> Unit = {}, openProgressCallback: (Int, TinyOpenState) -> Unit = { _, _ -> }
    ) {
        // Makes this instance's channel the current one in MpaasApi before loading, so the new
        // page's messages reach this dispatcher.
        MpaasApi.changeChannel(channel = channelImpl)
        device.mpassUrl?.apply {
            // Each progress report both launches applyOpenState with every original argument, so
            // it can retry by retryOpenCount or react to the state, and calls the caller's
            // openProgressCallback.
            channelImpl.open(this, params, userId, customTitleView) { progress, openState ->
                rxLifeScope?.launch {
                    applyOpenState(
                        openState,
                        retryOpenCount,
                        params,
                        userId,
                        customTitleView,
                        context,
                        isShowLoading,
                        enableOpenCallback,
                        openProgressCallback,
                        progress
                    )
                }
                openProgressCallback(progress, openState)
            }
        }
    }

    /**
     * Overload taking a ready query string. The defaults are evaluated on each call, so they
     * reflect the device's current URL, token, language and dp ids. A null dp-id list becomes an
     * empty list.
     */
    open fun open(
        mpaasUrl: String? = device.mpassUrl,
        queryParams: String = device.getToTinyOpenParams(
            AppParams.token,
            LanguageUtils.getLanguage(),
            device.getDpIds() ?: arrayListOf()
        ),
        userId: String = AppParams.userId,
        customTitleView: H5TitleView? = null,
        context: Context? = ActivityUtils.getTopActivity(),
        isShowLoading: Boolean = true,
        retryOpenCount: Int = 0,
        enableOpenCallback: () -> Unit = {}, openProgressCallback: (Int, TinyOpenState) -> Unit = { _, _ -> }
    ) {
        MpaasApi.changeChannel(channel = channelImpl)
        mpaasUrl?.apply {
            channelImpl.open(this, queryParams, userId, customTitleView) { progress, openState ->
                rxLifeScope?.launch {
                    // Unlike the map overload, this passes the URL itself (this@apply) on to
                    // applyOpenState.
                    applyOpenState(
                        openState,
                        retryOpenCount,
                        this@apply,
                        queryParams,
                        userId,
                        customTitleView,
                        context,
                        isShowLoading,
                        enableOpenCallback,
                        openProgressCallback,
                        progress
                    )
                }
                openProgressCallback(progress, openState)
            }
        }
    }

    open fun close() = channelImpl.close()

    /**
     * Inner class so that handlers can reach the enclosing Mpaas's device, rxLifeScope and
     * sendMessageToTiny. Subclasses override the hooks their device supports.
     */
    abstract inner class MpaasChannelBaseImpl : MpaasChannel() {
        // Millisecond timestamp of the last AV-page request, used by onOpenAvPage to debounce.
        var lastOperationTime = 0L      //上一次打开音视频页面的时间
        protected open var volumnListener: (Double) -> Unit = {}     //音量监听（实现类中可修改）

        // A fresh empty result is handed to the chosen handler and returned to the bridge. Any
        // exception a handler throws is printed and swallowed, so the page still gets whatever was
        // put into result before the failure. A missing "type" reads as 0, and an unknown one
        // matches no branch; in both cases nothing happens.
        override fun onAcceptMessageFromTiny(event: H5Event, context: H5BridgeContext): JSONObject {
            val result = JSONObject()
            try {
                when (event.param.getIntValue("type")) {
                    //获取设备状态
                    RequestType_DeviceState -> onGetDeviceState(event, context, result)
                    //设备操作
                    RequestType_DeviceOperation -> onSendCmdToDevice(event, context, result)
                    //打开音视频页面
                    RequestType_Open_Av_Page -> onOpenAvPage(event, context, result)
                    //主题切换
                    RequestType_SwitchTheme -> onSwitchTheme(event, context, result)
                    //设备解绑
                    RequestType_Unbind -> onUnbind(event, context, result)
                    //获取设备固件版本号和信号强度
                    RequestType_GetVersionAndSignal -> onGetVersionAndSignal(event, context, result)
                    //获取音乐列表
                    RequestType_MusicList -> onMusicList(event, context, result)
                    //手机触屏震动反馈
                    RequestType_TouchFeedback -> onTouchFeedback(event, context, result)
                    //发送命令到设备
                    RequestType_SEND_CMD -> onSendCmdToDeviceByType101(event, context, result)
                    //蓝牙在线广播
                    RequestType_BleBoardcast24G -> on24GBoardcast(event, context, result)
                    //修改设备名称
                    RequestType_FixDeviceName -> onFixDeviceName(event, context, result)
                    //发送文字矩阵
                    RequestType_Font -> onGetFontMatrix(event, context, result)
                    //发送手机点击音乐进行播放
                    RequestType_MusicPlayAction -> onMusicPlayAction(event, context, result)
                    //发送手机端播放进度给Tiny
                    RequestType_MusicPlaybackSync -> onMusicPlaybackSync(event, context, result)
                    //发送固件升级给设备
                    RequestType_UpdateFirmware -> onUpdateFirmWare(event, context, result)
                    //组控定时更新
                    RequestType_GoupUpdateTimer -> onGroupControlRegularUpdate(event, context, result)
                    //组控定时查询
                    RequestType_GoupGetTimer -> onGroupControlTimingQuery(event, context, result)
                    //打开小程序
                    RequestType_Open_TinyApp -> onSydaNorOpenTinyApp(event, context, result)
                    // Classic Bluetooth requests, all served through BtHelper.
                    RequestType_Get_Bt_State -> onGetBtState(event, context, result)
                    RequestType_Bt_ToPair -> onBtToPair(event, context, result)
                    RequestType_Bt_ToConnect -> onBtToConnect(event, context, result)
                    RequestType_Bt_Send_File -> onBtSendFile(event, context, result)
                    RequestType_Bt_Init -> onBtInit(event, context, result)
                    RequestType_Bt_UnInit -> onBtUnInit(event, context, result)
                    // Microphone and decibel requests. Only the permission check has a body here.
                    RequestType_CheckMicrophonePermit -> onCheckMicrophonePermit(event, context, result)
                    RequestType_StartCollectionMicrophone -> onStartCollectionMicrophone(event, context, result)
                    RequestType_StopCollectionMicrophone -> onStopCollectionMicrophone(event, context, result)
                    RequestType_Collect_Decibels -> onCollectDecibels(event, context, result)
                    RequestType_SincronizarAlFrente -> onSincronizarAlFrente(event, context, result)
                    //蓝牙接口
                    Ble_JsToNative_WriteCharacteristic -> onBleWriteCharacteristic(event, context, result)
                    Ble_JsToNative_ReadCharacteristic -> onBleReadCharacteristic(event, context, result)
                    Ble_JsToNative_ReadDescriptor -> onBleReadDescriptor(event, context, result)
                    Ble_JsToNative_SetNotify -> onBleSetNotify(event, context, result)
                    Ble_JsToNative_GetServices -> onBleGetServices(event, context, result)
                    Ble_JsToNative_GetRssi -> onBleGetRssi(event, context, result)
                    Ble_JsToNative_SetMtu -> onBleSetMtu(event, context, result)
                    Ble_JsToNative_DeviceGetInfo -> onBleDeviceGetInfo(event, context, result)
                    Ble_JsToNative_DisConnect -> onBleDisConnect(event, context, result)
                    Ble_JsToNative_Connect -> onBleConnect(event, context, result)
                    Ble_JsToNative_ChangeSystemBlueStatus -> onBleChangeSystemBlueStatus(event, context, result)
                    Ble_JsToNative_GetSystemBlueStatus -> onBleGetSystemBlueStatus(event, context, result)
                    // RefreshIndex is served by onThirdDeviceSaveDevice.
                    Ble_JsToNative_RefreshIndex -> onThirdDeviceSaveDevice(event, context, result)
                    Ble_JsToNative_StartScan -> onBleStartScan(event, context, result)
                    Ble_JsToNative_OpenTiny -> onOpenTiny(event, context, result)
                    To_Web -> onToWeb(event, context, result)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        // Acts only when data carries both deep_link and session_id, and only for a device not
        // flagged as created by auto or scene creation; onDestory clears those flags.
        private fun onOpenAvPage(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val kotlin = event.param.getJSONObject("data")
            //没有deeplink拦截
            if (kotlin.getString("deep_link") == null) {
                return
            }
            if (kotlin.getString("session_id") == null) {
                return
            }
            if (device.isfromAutoCreate == "AutoCreate") {
                return
            }
            if (device.isfromSceneCreate == "SceneCreate") {
                return
            }
            // lastOperationTime is updated even when a request is suppressed, so requests spaced
            // less than 1500 ms apart keep suppressing each other. Example: with the last request
            // at 0, requests at 1000 and 2000 ms both differ by 1000 and send nothing.
            val nowTime = System.currentTimeMillis()
            if (nowTime - lastOperationTime >= 1500) {
                // AVMpaasCall is set even when the publish is skipped because tinyCallAPP is
                // "Calling".
                ParamsUtils.AVMpaasCall = "TinyCallApp"//标记为Tiny
                if (!ParamsUtils.tinyCallAPP.equals("Calling")) {
                    // Builds the server-publish payload with code 2 and attr [0] and addresses it
                    // to the device's LAN ip and port. device.ip must be non-null here.
                    val command4 = device.getToServerPublish(2, "{\"attr\":[0]}")
                    val message = TcpMessageBuilder.NetMessageBuilder(command4)
                        .tcpAddress(device.ip!!)
                        .tcpPort(device.port)
                        .build()
                    // With no TCP sender available, the message is dropped silently.
                    NetApi.getNetTcpSender()?.sendMessage(message)
                }
            }
            lastOperationTime = nowTime
        }

        // The BLE hooks from here through onBleStartScan do nothing in this class and leave result
        // empty. A subclass for a BLE device overrides the ones it needs.
        open fun onBleGetSystemBlueStatus(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleChangeSystemBlueStatus(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleSetMtu(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleGetRssi(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleGetServices(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleSetNotify(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleReadDescriptor(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleReadCharacteristic(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleWriteCharacteristic(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleDeviceGetInfo(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleConnect(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleDisConnect(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onBleStartScan(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        // Microphone capture and decibel hooks, empty unless a subclass overrides them.
        open fun onStartCollectionMicrophone(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onStopCollectionMicrophone(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onCollectDecibels(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        // Always answers through sendIsHasPermission rather than through result. Below API 23 the
        // permission is granted at install, so it reports true. If the permission is already held,
        // it also reports true.
        open fun onCheckMicrophonePermit(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            if ((Build.VERSION.SDK_INT >= 23)) {
                if (!(AppInit.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                    (ActivityUtils.getTopActivity())?.let {
                        if (it is FragmentActivity) {
                            // Shows the reason dialog before the system prompt. The answer is true
                            // only if RECORD_AUDIO ends up in the granted list, so a denial
                            // reports false.
                            PermissionX.init(it)
                                .permissions(
                                    Manifest.permission.RECORD_AUDIO
                                )
                                .explainReasonBeforeRequest()
                                .onExplainRequestReason { scope, deniedList ->
                                    scope.showRequestReasonDialog(
                                        deniedList,
                                        getResString(R.string.permission_audio),
                                        "确定",
                                        "取消"
                                    )
                                }
                                .request { allGranted, grantedList, deniedList ->
                                    sendIsHasPermission(grantedList.contains(Manifest.permission.RECORD_AUDIO))
                                }
                        }
                    }
                } else {
                    sendIsHasPermission(true)
                }
            } else {
                sendIsHasPermission(true)
            }
        }

        // Sends {"msg":{"data":{"92":1 or 0}}} with the default action. The key is the
        // permission-check request code as a string, and no "type" field is added. Example: a
        // denial sends {"msg":{"data":{"92":0}}}.
        private fun sendIsHasPermission(result: Boolean) {
            val obj0 = JSONObject()
            val obj1 = JSONObject()
            val obj2 = JSONObject()
            obj2["92"] = if (result) 1 else 0
            obj1["data"] = obj2
            obj0["msg"] = obj1
            sendMessageToTiny(obj0)
        }

        open fun onThirdDeviceSaveDevice(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            // Ignores the event payload. It constructs the action and invokes it as a function
            // inside tryCatch.
            tryCatch {
                ThirdDeviceSaveDeviceAction()()
            }
        }

        // Empty by default, separate from code 102, which onSydaNorOpenTinyApp serves.
        open fun onOpenTiny(event: H5Event, context: H5BridgeContext, result: JSONObject) {

        }

        private fun onToWeb(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // Without a skipUrl, nothing happens.
            event.param.getString("skipUrl")?.let { skipUrl ->
                SkipUtils.skipToWebview(skipUrl)
            }
        }

        // Changes only the in-memory device name and the current page's title bar; nothing is sent
        // back. A missing devName leaves both unchanged.
        private fun onFixDeviceName(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val devName: String? = event.param?.getJSONObject("msg")?.getString("devName")
            if (devName != null) {
                device.deviceName = devName
                event.h5page.h5TitleBar.setTitle(devName)
            }
        }

        // Returns a bitmap matrix for each character of msg.str. Characters up to code 255 use the
        // ASCII font, and each row, joined into a string, is padded with "0000" on both sides.
        // Other characters use the GB2312 font and are joined unpadded. If the first cell of a
        // glyph is -1, that character maps to an empty array.
        open fun onGetFontMatrix(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            val str: String = event.param.getJSONObject("msg").getString("str")
            val obj = JSONObject()
            str.forEach { c ->
                if (c <= 255.toChar()) {
                    val matrix = Font16().drawAsciiString(c.toString(), "font/ASC16")
                    // Repeated characters overwrite the same key, so each distinct character
                    // appears once. Example: "AA" yields a single "A" entry.
                    obj[c.toString()] = matrix.map { "0000" + it.joinToString("") + "0000" }
                } else {
                    val matrix = Font16().drawGb2312String(c.toString(), "font/hzk16宋体")
                    if (matrix[0][0] == -1) obj[c.toString()] = JSONArray()
                    else obj[c.toString()] = matrix.map { it.joinToString("") }
                }
            }
            val json = JSONObject()
            json["type"] = RequestType_Font
            val msg = JSONObject()
            msg["data"] = JSONObject().fluentPut("str", obj)
            json["msg"] = msg
            // Replies {"type":70,"msg":{"data":{"str":{char: rows}}}}.
            sendMessageToTiny(json)
        }

        //发送文件给蓝牙模组，结果通知tiny
        open fun onBtSendFile(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            // A null isCancel counts as false, because the comparison is with true. Cancelling
            // stops any transfer and sends no reply.
            if (event.param.getJSONObject("msg").getBoolean("isCancel") == true) {
                BtHelper.stopSendFile()
                return
            }
            val macAddress = event.param.getJSONObject("msg").getString("bt_mac")
            val filePath = event.param.getJSONObject("msg").getString("filePath")
            val file = File(filePath)
            // A missing file is reported as type 109 with BtHelper.ERROR_NOTFOUND_FILE, and no
            // transfer starts.
            if (!file.exists()) {
                sendMessageToTiny("{\"type\":109,\"msg\":{\"data\":{\"errorCode\":${BtHelper.ERROR_NOTFOUND_FILE}}}}")
                return
            }
            // Reads the whole file into memory and passes its length as an Int. Further status
            // goes through the listener, which is given this channel.
            BtHelper.startSendFile(macAddress, file.readBytes(), file.length().toInt(), file.name, BtSendFileStatusListener(this))
        }

        // onDestory also uninstalls the helper if it is still initialized.
        open fun onBtUnInit(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            BtHelper.uninstall()
        }

        // Installs the helper, then registers error and connection-state callbacks bound to this
        // channel.
        open fun onBtInit(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            BtHelper.install()
            BtHelper.setReportErrorCallback(BtInitErrorListener(this))
            BtHelper.setConnectStatusChangedCallback(BtInitStateListener(this))
        }

        // While a connection to that address is in progress, the request is dropped without a
        // reply.
        open fun onBtToConnect(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val macAddress = event.param.getJSONObject("msg").getString("bt_mac")
            val isConnect = event.param.getJSONObject("msg").getBoolean("isConnect")
            if (BtHelper.isConnecting(macAddress) == true) return
            //连接状态不变
            if (BtHelper.isConnect(macAddress) == isConnect) {
                sendMessageToTiny("{\"type\":103,\"msg\":{\"data\":{\"isPair\":${BtHelper.isBond(macAddress)},\"isConnect\":${BtHelper.isConnect(macAddress)}}}}")
            } else {
                if (isConnect) {
                    BtHelper.connect(macAddress)
                } else {
                    BtHelper.disconnect(macAddress)
                }
            }
        }

        // Same pattern as onBtToConnect for bonding: an ongoing bond drops the request, a matching
        // state replies with type 103, and anything else starts createBond or cancelBond without a
        // reply.
        open fun onBtToPair(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val macAddress = event.param.getJSONObject("msg").getString("bt_mac")
            val isPair = event.param.getJSONObject("msg").getBoolean("isPair")
            if (BtHelper.isBonding(macAddress)) return
            //配对状态不变
            if (BtHelper.isBond(macAddress) == isPair) {
                // Sending the requested isPair is correct here because this branch runs only when
                // it equals the actual bond state.
                sendMessageToTiny("{\"type\":103,\"msg\":{\"data\":{\"isPair\":${isPair},\"isConnect\":${BtHelper.isConnect(macAddress)}}}}")
            } else {
                if (isPair) {
                    BtHelper.createBond(macAddress)
                } else {
                    BtHelper.cancelBond(macAddress)
                }
            }
        }

        // Unknown addresses get no reply. Otherwise it sends {"type":103,"msg":{"data":info}}.
        open fun onGetBtState(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            val macAddress = event.param.getJSONObject("msg").getString("bt_mac")
            val btDeviceInfo = BtHelper.getBtDeviceInfo(macAddress) ?: return
            val json = JSONObject()
            json["type"] = RequestType_Get_Bt_State
            val msg = JSONObject()
            msg["data"] = btDeviceInfo
            json["msg"] = msg
            sendMessageToTiny(json)
        }

        // Opens another device's page from msg.deviceId, mpaasUrl and params. The local device
        // shadows the outer property inside this block.
        private fun onSydaNorOpenTinyApp(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            event.param.getJSONObject("msg")?.apply {
                val dId = getString("deviceId")
                val mpaasUrl = getString("mpaasUrl")
                val params = getJSONObject("params")
                val device = DeviceManage.findDeviceById(dId)
                // Params are flattened into a query string using each value's string form.
                // Example: {"a":1,"b":"x"} becomes "a=1&b=x"; with no params it becomes "".
                val queryParams = buildString {
                    params?.forEach {
                        append("${it.key}=${it.value}&")
                    }
                }.removeSuffix("&")
                if (device != null) {
                    // If the device has no Mpaas, nothing opens.
                    device.getMpaas()?.open(
                        mpaasUrl,
                        queryParams
                    )
                } else {
                    // An unknown id triggers a device-list refresh first, and OpenTinyAppAction
                    // then runs with the same id, URL and query.
                    SydaNorApplication.mainVM.updateUserDeviceList(false) {
                        OpenTinyAppAction(dId, mpaasUrl, queryParams)()
                    }
                }
            }
        }

        open fun onTouchFeedback(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // One 50 ms vibration per request.
            VibrateUtils.vibrateByVar(50L)
        }

        //发送音乐列表给Tiny
        open fun onMusicList(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            StoreUtils.getMusics()
            // Wraps {"data":[musics]} via getToTinyParams with -1 and action 96. If that returns
            // null, nothing is sent.
            device.getToTinyParams(-1, JSONObject().apply {
                put("data", JSON.toJSON(StoreUtils.getMusics()))
            }.toJSONString(), action = RequestType_MusicList)?.apply {
                sendMessageToTiny(this)
            }
        }

        open fun onMusicPlaybackSync(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            // If nothing is playing, data stays empty, so the page gets {"data":{}} rather than no
            // reply. Otherwise it carries the track id as m_id and the position as seek.
            val obj = JSONObject()
            val data = JSONObject()
            val musicPo = MpaasPlayer.getPlayMusic()
            if (musicPo != null) {
                data["m_id"] = musicPo.id
                data["seek"] = MpaasPlayer.currentPostion()
            }
            obj["data"] = data
            sendMessageToTiny(device.getToTinyParams(-1, action = RequestType_MusicPlaybackSync, message = obj.toJson()))
        }

        open fun onMusicPlayAction(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            // cmd "0" pauses when play is "0" and otherwise plays track change from seek, with a
            // callback bound to this channel and Mpaas. cmd "2" plays without a callback. Any
            // other cmd does nothing.
            event.param.getJSONObject("msg").apply {
                val id = getString("change")
                val action = getString("cmd")
                val play = getString("play")
                val seek = getIntValue("seek")
                val repeatMode = getString("repeatMode")
                when (action) {
                    "0" -> {
                        if (play == "0") {
                            MpaasPlayer.pause()
                        } else {
                            MpaasPlayer.playMusicById(id, seek, MusicPlayCallback(this@MpaasChannelBaseImpl, this@Mpaas))
                        }
                    }
                    "2" -> MpaasPlayer.playMusicById(id, seek)
                    "3" -> {   //播放模式修改
                        // repeatMode "2" maps to player mode 0 and "3" maps to mode 1; any other
                        // value leaves the mode unchanged.
                        if (repeatMode == "2") {
                            MpaasPlayer.setMusicMode(0)
                        } else if (repeatMode == "3") {
                            MpaasPlayer.setMusicMode(1)
                        }
                    }
                }
            }
        }

        // The only hook every subclass must implement.
        abstract fun onUpdateFirmWare(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        )

        //查询设备状态
        open fun onGetDeviceState(event: H5Event, context: H5BridgeContext, result: JSONObject) = Unit

        //手机主动设置设备
        open fun onSendCmdToDevice(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onSendCmdToDeviceByType101(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun onUnbind(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // Runs unbindDevice on the enclosing Mpaas's scope, so it is cancelled along with that
            // lifecycle.
            this@Mpaas.rxLifeScope.launch { this@Mpaas.unbindDevice(this@MpaasChannelBaseImpl) }
        }

        //组控设备定时更新
        open fun onGroupControlRegularUpdate(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        //查询组控定时
        open fun onGroupControlTimingQuery(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
        }

        open fun on24GBoardcast(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }

        open fun onSwitchTheme(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // If msg.attr[0] exists, it becomes the device's mpassUrl before open() is called, so
            // open's default URL and query read the new value.
            event.param.getJSONObject("msg")?.getJSONArray("attr")?.getString(0)?.apply {
                this@Mpaas.device.mpassUrl = this
                this@Mpaas.open()
            }
            // Launched whether or not a new URL was given.
            this@Mpaas.rxLifeScope.launch { switchTheme() }
        }

        //获取设备版本号和信号强度
        open fun onGetVersionAndSignal(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // The first reply carries signal 0. The rssi lookup is handed to Cmd10SignalCallback
            // along with this channel and device.
            device?.apply {
                sendCmd10(this, 0)
                getRssi(Cmd10SignalCallback(this@MpaasChannelBaseImpl, this))
            }
        }

        // The LinkedHashMap keeps the JSON keys in the order signal, mpVersion, firmwareVersion.
        // mpVersion is included only when the device has a URL.
        fun sendCmd10(device: Device, rssi: Int) {
            val map = LinkedHashMap<String, Any?>()
            map["signal"] = rssi
            device.mpassUrl?.apply { map["mpVersion"] = MpaasApi.getAppVersion(this) }
            map["firmwareVersion"] = device.firmwareVersion
            val obj = JSONObject()
            obj["data"] = map
            sendMessageToTiny(device.getToTinyParmsCmd10(obj.toJSONString()), "getDeviceData")
        }

        open fun onSincronizarAlFrente(event: H5Event, context: H5BridgeContext, result: JSONObject) {
        }


        // Moves the Mpaas lifecycle straight to RESUMED when the page is created. The server
        // listener is bound to that same lifecycle, so it lasts as long as the page does.
        override fun onCreate() {
            super.onCreate()
            // Each lifecycle step is logged to CrashUtils under a timestamp plus class-name key.
            CrashUtils.put("${System.currentTimeMillis()}->${javaClass.name}", "onCreate")
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            NetApi.addServerSendMessageToClientListener2(this@Mpaas.lifecycle, cmd4Listener)
        }

        // Clears the creation-origin flags that gate onOpenAvPage, and the AVMpaasCall mark, so a
        // later open of this device starts clean. It then takes the lifecycle down to DESTROYED,
        // releases Bluetooth and the player, and refreshes this device in the shared
        // MainViewModel. deviceId must be non-null.
        override fun onDestory() {
            super.onDestory()
            CrashUtils.put("${System.currentTimeMillis()}->${javaClass.name}", "onDestory")
            device.isfromSceneCreate = ""
            device.isfromAutoCreate = ""
            ParamsUtils.AVMpaasCall = ""
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            mpaasLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            if (BtHelper.isInit) BtHelper.uninstall()//销毁掉蓝牙
            MpaasPlayer.destroy()
            ViewModelProvider(MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app))[MainViewModel::class.java].updateSingleDevice(device.deviceId!!, device.deviceNetType)
        }

        // Adds nothing beyond the base call.
        override fun onInitialize(coreNode: H5CoreNode?) {
            super.onInitialize(coreNode)
        }

        override fun onStop() {
            super.onStop()
            CrashUtils.put("${System.currentTimeMillis()}->${javaClass.name}", "onStop")
        }

        // Re-selects this channel as current, because an open() from another Mpaas switches
        // MpaasApi to its own channel. On returning to this page, messages reach this dispatcher
        // again.
        override fun onResume() {
            super.onResume()
            CrashUtils.put("${System.currentTimeMillis()}->${javaClass.name}", "onResume")
            MpaasApi.changeChannel(this@Mpaas.channelImpl)
        }
    }
}
