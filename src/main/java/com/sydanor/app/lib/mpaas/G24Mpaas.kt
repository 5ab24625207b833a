/*
 * Bridges a mini-program page to a G24Device: G24Mpaas lazily builds an inner channel whose
 * overrides handle H5 events from the page. When the channel is created, it asks for Bluetooth
 * permissions and asks the user to turn Bluetooth on. 2.4G broadcast events are throttled, packed
 * into one hex frame and sent through the BLE sender. Microphone events start or stop
 * MicrophoneManage and push scaled decibel readings back to the page with sendMessageToTiny. The
 * channel keeps a cycling sequence number, the time of the last broadcast and an isSendApplet flag
 * that the stop event clears to halt further decibel pushes.
 */
package com.sydanor.app.lib.mpaas

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.page.device.DeviceDetailsFragment
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.impl.G24Device
import com.sydanor.net.lan.ble.message.BleBoardcastMessage
import com.sydanor.net.utils.KeyUtils
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView
import com.permissionx.guolindev.PermissionX
import okhttp3.internal.toHexString

class G24Mpaas(device: G24Device) : Mpaas(device){

    /**
     * Built on first access, so the channel and its state are created once per G24Mpaas.
     */
    override val channelImpl: MpaasChannel  by lazy { G24MpaasChannel() }

    /**
     * Mutable; the edit listener reads it when clicked, so reassigning it changes which device the
     * details page opens.
     */
    var currentDevice = device

    @SuppressLint("CheckResult")
    private inner class G24MpaasChannel : MpaasChannelBaseImpl() {

        /**
         * Frame sequence number, cycling from 0 to 254 across broadcasts.
         */
        private var sn = 0
        /**
         * Time in ms of the last sent broadcast, used to drop ordinary broadcasts that come within
         * 500 ms of it.
         */
        private var lastSend24GBoardcast = 0L
        /**
         * Cleared by onStopCollectionMicrophone; the decibel listener in onSincronizarAlFrente
         * pushes data only while it is true.
         */
        var isSendApplet = true
        /**
         * Time of the last accepted reading for the 300 ms gate in onCollectDecibels; it starts at
         * channel creation.
         */
        var time = System.currentTimeMillis()

        override fun onCreate() {
            super.onCreate()
            //申请获取蓝牙
            val context = ActivityUtils.getTopActivity()
            if (context != null && context is FragmentActivity) {
                // API 31 and up need runtime BLUETOOTH_SCAN, CONNECT and ADVERTISE grants; older
                // levels go straight to the enable prompt. Nothing happens when the top activity
                // is missing or is not a FragmentActivity.
                if (android.os.Build.VERSION.SDK_INT > 30) {
                    PermissionX.init(context)
                        .permissions(
                            listOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE,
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
                                val mBluetoothAdapter =
                                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                // BLUETOOTH_CONNECT is checked again before launching the enable
                                // prompt, which requires it on these API levels.
                                if (ActivityCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    context.startActivityForResult(mBluetoothAdapter, 1)
                                }
                            }
                        }
                } else {
                    val enableBtIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    context.startActivityForResult(enableBtIntent, 1)
                }

            }

        }

        override fun on24GBoardcast(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            super.on24GBoardcast(event, context, result)
            val data = event.param.getJSONObject("msg")
            val relay = data.getIntValue("cmd_relay")
            val msg = data.getInteger("cmd").toInt()
            val value = data.getString("val")
            // Command 0x12b skips the throttle; any other command within 500 ms of the previous
            // send is dropped. For example, with sends at 1000 ms and 1300 ms only the first goes
            // out, and a third at 1600 ms is sent.
            if (msg != 0x12b) {
                //广播
                if (System.currentTimeMillis() - lastSend24GBoardcast < 500) {
                    return
                }
            }
            // Both paths update the timestamp, so a 0x12b send also starts a new 500 ms window for
            // ordinary commands.
            lastSend24GBoardcast = System.currentTimeMillis()
            sendBleBoardcast(msg,relay,value)
        }

        private  fun sendBleBoardcast(msg: Int, relay: Int, value: String) {
            val list = mutableListOf<String>()

            // For 0x12b the frame is the caller's hex value followed by six zero bytes; otherwise
            // it is the fixed prefix, the generated device id, sn, relay, cmd and value, joined as
            // one hex string.
            if (msg == 0x12b) {
                list.add(value + "000000000000")
            } else {
                list.add("1a880799")
                list.add(KeyUtils.create24GDeviceId())
                list.add(
                    Conversion.adjustWidthBaseStr(
                        sn.toHexString(), 2, false
                    )
                )
                // Pre-increment then modulo: 254 becomes 255 % 255 = 0, so sn wraps after 254 and
                // the next frame reuses 0.
                sn = ++sn % 255
                list.add(Conversion.adjustWidthBaseStr(relay.toHexString(), 2, false))
                list.add(Conversion.adjustWidthBaseStr(msg.toHexString(), 2, false))
                list.add(value)
            }


            // The joined hex text is converted to bytes and queued as a BLE broadcast; when
            // getBleSender returns null the frame is discarded without notice.
            val data = Conversion.hexStringToBytes(list.joinToString(""))
            NetApi.getBleSender()
                ?.sendMessage(BleBoardcastMessage(0x766, data))

        }

        /**
         * Reverses the order of two-character pairs, e.g. "a1b2c3" gives "c3b2a1"; it walks from
         * the end in steps of 2, so the input must have an even length.
         */
        private fun toLit(data: String): String {
            var list  = mutableListOf<String>()
            for (n in data.length - 1 downTo 0 step 2) {
                list.add("" + data[n - 1] + data[n])
            }
            return list.joinToString("")
        }

        override fun getCustomTitleNav(): BaseAbsTitleView {
            return DeviceMpaasTitleView(AppInit.context, device, onClickEditListener)
        }

        /**
         * Opens DeviceDetailsFragment for currentDevice as read at click time.
         */
        val onClickEditListener: () -> Unit =  {
            SkipUtils.skip(DeviceDetailsFragment(currentDevice))
        }

        /**
         * isSendApplet is cleared first so the decibel listener stops pushing, pending BLE
         * messages are then dropped, and finally the page is told through key "94".
         */
        override fun onStopCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = false
            MicrophoneManage.stopRecordAudio()
            //停止采集麦克风
            NetApi.getBleSender()?.clearAllMessage()
            sendMessageToTiny(JSONObject().apply {
                put("msg",JSONObject().apply {
                    put("data", JSONObject().apply {
                        //停止采集麦克风
                        put("94", 1)
                    })
                })
            })
        }

        override fun onStartCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            MicrophoneManage.startRecordAudio(0x5D)
            MicrophoneManage.listener {
                var currentTime = System.currentTimeMillis()
                val list = mutableListOf<Int>()
                it.forEachIndexed { index, fl ->
                    if(index < 12) {
                        // Only the first 12 values are scaled by 1/300 and then clamped: 4500
                        // gives 15, 2000 gives 6 and is zeroed for being below 10, and 90000 gives
                        // 300 and is capped at 255.
                        var db = (fl/300).toInt()
                        if (db > 255) {
                            db = 0xff
                        } else {
                            if (db < 10) {
                                db = 0
                            }
                        }
                        list.add(db)
                    }
                }
            }
        }

        /**
         * Does nothing when bleData is null or currentDevice is not a G24Device; otherwise hands
         * the string to the device's BLE packet request.
         */
        private fun  sendDataToBleMusic(bleData: String?, type: Int = 2) {
            if (currentDevice !is G24Device) return
            bleData?.let {
                (currentDevice as G24Device).reqCmdToBlePkg(it)
            }
        }

        override fun onCollectDecibels(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            //采集麦克分贝
            MicrophoneManage.startRecordAudio(0x5B)
            MicrophoneManage.listenerDecibelsDevice {
                // Readings that arrive less than 300 ms after the last accepted one are ignored.
                if (System.currentTimeMillis() - time >= 300) {
                    time = System.currentTimeMillis()
                    listOf(2,3,4,5,6)
                }
            }
        }

        override fun onSincronizarAlFrente(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            // The rolling buffer starts as 31 zeros so the page receives a 31-entry array from the
            // first reading on.
            val mDatas2: Array<Int> = kotlin.Array(31) { 0 }
            val bsss = mDatas2.toList()


            //采集麦克分贝
            val mDatas = mutableListOf<Int>()
            mDatas.addAll(bsss)
            MicrophoneManage.listenerDecibels {
                if (isSendApplet) {
                    // Each reading drops the oldest entry and appends the new one, keeping 31
                    // entries. A reading above 255 is appended as 255.
                    if (mDatas.size > 1) {
                        mDatas.removeAt(0)
                    }
                    // Maps a reading linearly: 50 gives 20*3.6-40 = 32 and 110 gives 248; a
                    // negative result, such as -22 from 35, is raised to 1, not 0.
                    var db = ((it - 30) * 3.6).toInt() - 40
                    if (db < 0) {
                        db = 1
                    }
                    mDatas.add(if (db > 255) 255 else db)
                    // Each accepted reading sends the whole buffer under key "95" with the name
                    // getDeviceMusicData.
                    sendMessageToTiny(JSONObject().apply {
                        put("msg", JSONObject().apply {
                            put("data",JSONObject().apply {
                                put("95", mDatas)
                            })
                        })
                    }, "getDeviceMusicData")


                }

            }
        }

        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {

        }

    }

}
