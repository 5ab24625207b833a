/*
 * Shows an incoming-call prompt for a device session and lets the user take it as audio, take it
 * as video, or decline it. onCreate looks up the device from the "deviceId" extra, keeps the
 * "sessionId" extra, starts a 30-second timer and starts polling for a preview image. The close
 * button, the back button and the timer all send the same TCP publish, built from the session id,
 * to the device's ip and port. The audio and video buttons hand the session to another screen and
 * finish without sending it. The click handlers need onCreate to have got past its device checks,
 * because only then are the lateinit fields set.
 */
package com.sydanor.app.ui.page.av

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.skipAudio
import com.sydanor.app.lib.utils.skipAudioVideo
import com.sydanor.app.ui.base.BaseActivity
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.tcp.message.NetTcpMessage
import com.sydanor.net.lan.tcp.message.TcpMessageBuilder
import com.gyf.immersionbar.ImmersionBar
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.delay

@LayoutId(R.layout.activity_av_tip)
class AvTipActivity : BaseActivity() {
    private lateinit var device: WifiBleDevice
    private lateinit var paramsIntent: Intent
    private lateinit var sessionId: String

    @BindView(R.id.head_iv_img)
    lateinit var uiheadPic:CircleImageView
    var jpg = "https://api.example/uploads/images/202308/08/de8d65cc256270e30f4e431873b1a38f_80.jpg"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(findViewById<View>(R.id.head_full_screen))
            .init()

        findViewById<ImageView>(R.id.head_back).setOnClickListener {
            onClickClose()
        }
        // The extra may be null. If no device is found, or it is not a WifiBleDevice, the prompt
        // closes at once and the lateinit fields stay unset.
        val device = DeviceManage.findDeviceById(intent.getStringExtra("deviceId"))
        if (device == null) {
            finish()
            return
        }
        if (device !is WifiBleDevice) {
            finish()
            return
        }
        paramsIntent = intent
        this.device = device
        // toString() keeps the field non-null even when the extra is absent.
        this.sessionId = intent.getStringExtra("sessionId").toString()

        //  三十秒后要无人接听挂断
        rxLifeScope.launch({
            // If the scope is cancelled during this delay, the send and the finish below never
            // run.
            delay(30000)
            NetApi.getNetTcpSender()?.sendMessage(
                TcpMessageBuilder.NetMessageBuilder(
                    device.getToServerPublish(
                        3,
                        "{\"data\":{\"109\":2,\"110\":${sessionId}},\"attr\":[109,110]}"
                    )
                )
                    .tcpAddress(device.ip!!)
                    .tcpPort(device.port).build()
            )
            finish()
        }, onFinally = {
        })
        getVideoImage()

    }
    @PreventQuickOnClick(R.id.head_open_audio)
    fun onClickSwitchAudio() {
        // Hands the session to the audio screen, which answers the device's call, and closes this
        // prompt without sending a hang-up.
        device.skipAudio(sessionId, "device")
        finish()
    }
    fun getVideoImage(){
        rxLifeScope.launch(
            {
                // The loop starts a new request every 2 seconds without waiting for the last one,
                // so requests can overlap. The first reply with a non-empty image_path clears the
                // flag, and the loop stops at its next check.
                var isCanGetVideoImage=true
                while (isCanGetVideoImage){
                    rxLifeScope.launch({
                        // 等待请求结果
                        val rs = repository.getVideoImageInfo(intent.getStringExtra("deviceId").toString(), intent.getStringExtra("sessionId").toString()).await()
                        // The reply is cast to a map and wrapped in a fastjson JSONObject.
                        // getString gives null when image_path is absent, and the check below
                        // skips that case.
                        val se =JSONObject(rs as Map<String,Any>).getString("image_path")
                        if (se!=null){
                            if (se.toString().length>0){
                                DisVideoImage(se.toString())
                                isCanGetVideoImage=false
                            }

                        }
                    })
                    delay(2000)
                }
            }
            , onFinally = {
            })
    }
    fun DisVideoImage(image:String){
        // Glide loads the image URL asynchronously into the round avatar view.
        GlideApp.with(this).load(image).into(uiheadPic)
    }
    @PreventQuickOnClick(R.id.head_open_video)
    fun onClickSwitchVideo() {
        // Passes the session to skipAudioVideo with the source "device", then closes the prompt
        // without sending a hang-up.
        device.skipAudioVideo(sessionId, "device")
        finish()
    }

    @PreventQuickOnClick(R.id.head_close)
    fun onClickClose() {
        //        关闭
        NetApi.getNetTcpSender()?.sendMessage(
            TcpMessageBuilder.NetMessageBuilder(
                device.getToServerPublish(
                    3,
                    "{\"data\":{\"109\":2,\"110\":${sessionId}},\"attr\":[109,110]}"
                )
            )
                .tcpAddress(device.ip!!)
                .tcpPort(device.port).build()
        )
        finish()
    }


    override fun onBackPressed() {
        // This path leaves closing the screen to super.onBackPressed() and sends the hang-up after
        // it, whereas onClickClose sends first and then finishes.
        super.onBackPressed()
        NetApi.getNetTcpSender()?.sendMessage(
            TcpMessageBuilder.NetMessageBuilder(
                device.getToServerPublish(
                    3,
                    "{\"data\":{\"109\":2,\"110\":${sessionId}},\"attr\":[109,110]}"
                )
            )
                .tcpAddress(device.ip!!)
                .tcpPort(device.port).build()
        )
    }

    override fun onNewIntent(tent: Intent) {
        super.onNewIntent(tent)
        // Only paramsIntent is replaced. getVideoImage reads getIntent(), which is not changed
        // here, and sessionId keeps the value set in onCreate.
        paramsIntent = tent
    }

}
