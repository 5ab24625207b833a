/*
 * Shows a light's brightness on a 1–100 scale and lets the user change it with a seek bar and
 * minus/plus buttons. onLazyLoad finds the device again by its saved id. For a group it reads
 * cached properties from the repository; for a single device it registers a server listener and a
 * local Wi-Fi listener and sends a query over both TCP senders. Every user change goes through
 * sendMessageToDevice, which sends brightness times ten. Replies with cmd 2 update num, the seek
 * bar and the button icons unless a drag is in progress, and onPause removes the listeners that
 * onResume adds back.
 */
package com.sydanor.app.ui.page.homeDrawer.wifiHeating

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.net.api.NetApi
import com.sydanor.net.api.abs.sendMessage
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice

/**
 * num is the one brightness value shared by the label, the seek bar, the button icons and outgoing
 * messages, so each path that changes it also refreshes those views.
 */
@LayoutId(R.layout.fragment_home_page_brightness)
class HomePageBrightnessFragment :BaseVmFragment {
    @BindView(R.id.sb_seebar)
    lateinit var seekBar: SeekBar;

    @BindView(R.id.iv_brightness_reduce)
    lateinit var ivBrightnessReduce: ImageView

    @BindView(R.id.iv_brightness_increase)
    lateinit var ivBrightnessIncrease: ImageView

    @BindView(R.id.text)
    lateinit var text: TextView

    //是否在活动
    var progressIsActivity = false;

    /**
     * Set by the one-argument constructor or, after recreation, from the id saved in
     * onSaveInstanceState; onSaveInstanceState, onLazyLoad and onPause check isInitialized before
     * use.
     */
    private lateinit var device: Device
    /**
     * Used when the system recreates the fragment, in which case device stays unset until
     * onLazyLoad restores it from saved state.
     */
    constructor()

    constructor(device: Device){
        this.device =device;
    }



    /**
     * Saves only the device id, since onLazyLoad looks the Device up again through DeviceManage;
     * when device was never set, the id from the earlier restored state is carried forward so
     * repeated recreation before loading keeps it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::device.isInitialized) {
            outState.putString("deviceId", device.deviceId)
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            outState.putString("deviceId", restoredState?.getString("deviceId"))
        }
    }

    /**
     * Time of the last send, used to allow at most one send every 200 ms while the user drags.
     */
    private var lastSendTime : Long = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {


        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * Parsed from property "1" of cached group data or of cmd 2 replies.
     */
    var switch_ = 0
    /**
     * Brightness as shown, kept between 1 and 100 by the buttons and listeners; the device value
     * is ten times larger, so num 50 is sent as 500.
     */
    var num =1;

    override fun onLazyLoad() {

        super.onLazyLoad()

        // A device found by the saved id replaces the one given to the constructor.
        val instanceState = this.instanceState
        instanceState?.let {
            val deviceId = instanceState.getString("deviceId")
            val findDeviceById = DeviceManage.findDeviceById(deviceId)
            if (findDeviceById != null) {
                this.device =findDeviceById
            }
        }
        // With neither a constructor argument nor a saved id found, no data is loaded and no
        // listeners or seek bar handler are set.
        if (!::device.isInitialized) return
        // Groups are not queried over the network: the view is filled from the property map cached
        // in the repository, and no reply listeners are registered.
        if (device is WifiGroupDevice) {
            val msg = Repository.globalRepository.getGroupDeviceProperty(device.deviceId.toString())
            val property = msg.getString("4")
            val property1 = msg.getString("1")
            if (property1 != null) {
                switch_ = Integer.parseInt(property1)
            }
            if (property != null) {
                // Example: a stored "4" of "355" gives 35.5, truncated to 35; "0" gives 0.0 and is
                // raised to 1.
                val brightness = property.toDouble() /10;
                num = (if (brightness <= 0.0) 1.0 else brightness).toInt();
                seekBar.progress = num;
                text.text  =num.toString();
            }

        } else {
            // The listeners are added with the fragment's lifecycle, and only when DeviceManage
            // still knows the device and its net type is WIFI or WIFI_BLE.
            val findDeviceById = DeviceManage.findDeviceById(device.deviceId)
            if (findDeviceById != null) {
                when (findDeviceById.deviceNetType) {
                    DeviceNetType.WIFI->{
                        NetApi.addServerSendMessageToClientListener(lifecycle, device.deviceId.toString(), serverBrightnessListener)
                        NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, device.deviceId.toString(), wifiBrightnessListener)
                    }
                    DeviceNetType.WIFI_BLE->{
                        NetApi.addServerSendMessageToClientListener(lifecycle, device.deviceId.toString(), serverBrightnessListener)
                        NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, device.deviceId.toString(), wifiBrightnessListener)
                    }
                    else -> {}
                }
            }
            // The query payload is {"attr":[0]}, sent as cmd 2 both through the server publish
            // path and directly to the device's local address; the answers reach the two listeners
            // below as cmd 2.
            val asList = listOf(0)
            val attrJson = JSONObject()
            attrJson["attr"] =asList
            val json4 = attrJson.toString()
            if (device is SingleWifiDevice) { //wifi单灯
                NetApi.getNetTcpSender()?.sendMessage((device as SingleWifiDevice).getToServerPublish(2, json4), (device as SingleWifiDevice).serverTcpIpAddress, device.port)
                NetApi.getWifiTcpSender()?.sendMessage((device as SingleWifiDevice).getWifiToDeviceSearchDeviceInfoCmd2(json4), (device as SingleWifiDevice).localhostTcpIpAddress, (device as SingleWifiDevice).localhostTcpPort)

            }
            if (device is WifiBleDevice) { //wifi单灯
                NetApi.getNetTcpSender()?.sendMessage((device as WifiBleDevice).getToServerPublish(2, json4), (device as WifiBleDevice).serverTcpIpAddress, device.port)
                NetApi.getWifiTcpSender()?.sendMessage((device as WifiBleDevice).getWifiToDeviceSearchDeviceInfoCmd2(json4), (device as WifiBleDevice).localhostTcpIpAddress, (device as WifiBleDevice).localhostTcpPort)

            }
        }
        // Called before the seek bar handler is attached so the icons match the num loaded above.
        setButton();
        seekBar.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                text.text =progress.toString();
                // Sends only during a touch drag and only 200 ms after the last send; for example,
                // moves at 0, 120 and 210 ms after a send produce one send, at 210 ms.
                if(progressIsActivity ==true && (System.currentTimeMillis() -lastSendTime >= 200) ){
                    sendMessageToDevice(seekBar, progress)
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

                progressIsActivity = true;
            }

            // The send on release makes sure the final position reaches the device even when the
            // last moves were dropped by the 200 ms limit.
            override fun onStopTrackingTouch(seekBar: SeekBar) {

                progressIsActivity= false;
                sendMessageToDevice(seekBar, seekBar.progress)
            }

        })


    }

    /**
     * Stores the send time, raises progress 0 to 1, and builds
     * {"attr":[1,2,4],"data":{"1":255,"2":0,"4":num*10}}, which is sent as cmd 3 over both the
     * server and local Wi-Fi senders.
     */
    private fun sendMessageToDevice(seekBar: SeekBar, progress: Int) {
        //每次发送更新本地时间
        lastSendTime = System.currentTimeMillis();
        num = if(progress <=0){
            1;
        }else{
            progress;
        }
        text.text  =num.toString();
        val asList = listOf(1, 2, 4)
        val attrJson = JSONObject()
        attrJson["attr"] = asList
        val data = JSONObject()
        data["1"] =255
        data["2"]  =0
        data["4"] =num *10;
        attrJson["data"] = data
        val msg = attrJson.toString()

        // A group has no address of its own: the same message goes to each member that is a
        // WifiBleDevice or SingleWifiDevice, other members are skipped, and the cached group
        // property "4" is updated so the next onLazyLoad shows the new value.
        if (device is WifiGroupDevice) {

            val groupDevices = ((device as WifiGroupDevice).groupDevices)
            groupDevices?.let {
                for (groupDevice in groupDevices) {
                    if (groupDevice is WifiBleDevice) {
                        NetApi.getNetTcpSender()?.sendMessage(groupDevice.getToServerPublish(3, msg), groupDevice.serverTcpIpAddress, groupDevice.port);
                        NetApi.getWifiTcpSender()?.sendMessage(groupDevice.getWifiToDeviceSetDevicePropertyCmd3(msg), groupDevice.localhostTcpIpAddress, groupDevice.localhostTcpPort)
                    } else if (groupDevice is SingleWifiDevice) {
                        NetApi.getNetTcpSender()?.sendMessage(groupDevice.getToServerPublish(3, msg), groupDevice.serverTcpIpAddress, groupDevice.port);
                        NetApi.getWifiTcpSender()?.sendMessage(groupDevice.getWifiToDeviceSetDevicePropertyCmd3(msg), groupDevice.localhostTcpIpAddress, groupDevice.localhostTcpPort)
                    }
                }
            }
            // The !! throws if the group's deviceId is null.
            val temp = Repository.globalRepository.getGroupDeviceProperty(device.deviceId!!)
            temp["4"] =num *10;
            Repository.globalRepository.setGroupDeviceProperty(device.deviceId.toString(),temp);
        } else {
            if (device is SingleWifiDevice) { //wifi单灯
                NetApi.getNetTcpSender()?.sendMessage((device as SingleWifiDevice).getToServerPublish(3, msg), (device as SingleWifiDevice).serverTcpIpAddress, device.port)
                NetApi.getWifiTcpSender()?.sendMessage((device as SingleWifiDevice).getWifiToDeviceSetDevicePropertyCmd3(msg), (device as SingleWifiDevice).localhostTcpIpAddress, (device as SingleWifiDevice).localhostTcpPort)
            }
            if (device is WifiBleDevice) { //wifi单灯

                NetApi.getNetTcpSender()?.sendMessage((device as WifiBleDevice).getToServerPublish(3, msg), (device as WifiBleDevice).serverTcpIpAddress, device.port)
                NetApi.getWifiTcpSender()?.sendMessage((device as WifiBleDevice).getWifiToDeviceSetDevicePropertyCmd3(msg), (device as WifiBleDevice).localhostTcpIpAddress, (device as WifiBleDevice).localhostTcpPort)
            }
        }

        setButton();
    }

    /**
     * Stops at 1; setting progress calls onProgressChanged, which does not send because no drag is
     * active, so the explicit send below is the only one.
     */
    @PreventQuickOnClick(R.id.iv_brightness_reduce)
    fun reduceOnClick(){

        if(num <=1){
            return;
        }
        num =num -1
        text.text =num.toString();
        seekBar.progress = num;
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton();
    }


    /**
     * Same as reduceOnClick but stops at 100.
     */
    @PreventQuickOnClick(R.id.iv_brightness_increase)
    fun increaseOnClick(){
        if(num >=100){
            return;
        }
        num =num +1
        text.text =num.toString();
        seekBar.progress = num;
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton();
    }

    /**
     * At the bounds 1 and 100 the plain reduce or increase image is shown, inside the range the
     * triangle images; a num outside 1..100 leaves the icon unchanged.
     */
    fun setButton(){

        if(num==1){
            ivBrightnessReduce.setImageDrawable(resources.getDrawable(R.mipmap.reduce))
        }
        if(num >1){
            ivBrightnessReduce.setImageDrawable(resources.getDrawable(R.mipmap.triangle_reduce))
        }

        if(num ==100){
            ivBrightnessIncrease.setImageDrawable(resources.getDrawable(R.mipmap.increase))
        }
        if(num <100){
            ivBrightnessIncrease.setImageDrawable(resources.getDrawable(R.mipmap.triangle_increase))
        }

    }


    /**
     * Ignores everything while the user drags so a reply cannot move the thumb under their finger;
     * only cmd 2 replies are used, read from the "message" string, with "4" divided by ten and
     * clamped, so "1005" becomes 100 and "5" becomes 1.
     */
    val serverBrightnessListener: ((Map<String,String>,Device)->Unit) ={
            stringStringMap: Map<String, String>, device: Device ->
        if (progressIsActivity == false) {

            val jsonStr = stringStringMap["message"]

            if (jsonStr != null) {
                val it = com.alibaba.fastjson.JSONObject.parseObject(jsonStr)
                when (it.getIntValue("cmd")) {
                    //收到查询回复
                    2 -> {

                        val msg2 = it.getJSONObject("msg");
                        msg2?.let {
                            val dataStr = msg2.getJSONObject("data");
                            dataStr?.let {

                                val brightness = dataStr.getString("4");
                                val result = dataStr.getString("1");
                                switch_ = Integer.parseInt(result);
                                num = Integer.parseInt(brightness) /10;
                                if (num > 100) {
                                    num = 100;
                                }
                                if (num <= 0) {
                                    num = 1;
                                }
                                seekBar.progress = num;
                                text.text  =num.toString();
                                setButton();
                            }
                        }

                    }


                }
            }
        }
    }

    /**
     * Same handling as serverBrightnessListener, but the message arrives already parsed, and data
     * is extracted before cmd is checked.
     */
    val wifiBrightnessListener: ((com.alibaba.fastjson.JSONObject,Device)->Unit) ={
            msg: com.alibaba.fastjson.JSONObject,device: Device
        ->
        if(progressIsActivity ==false) {
            val msg2 = msg.getJSONObject("msg")
            msg2?.let {
                val dataStr = msg2.getJSONObject("data")
                dataStr?.let {
                    if (msg.getIntValue("cmd") == 2) {
                        val brightness = dataStr.getString("4")
                        val result = dataStr.getString("1")
                        switch_ = Integer.parseInt(result)
                        num = Integer.parseInt(brightness) /10
                        if (num> 100) {
                            num = 100
                        }
                        if (num <= 0) {
                            num = 1
                        }
                        if (progressIsActivity ==false) {
                            seekBar.progress = num
                            text.text  =num.toString();
                        }
                        setButton()
                    }
                }
            }
        }
    }

    /** Set in onPause, which removes the listeners; onResume then adds them again. */
    private var listenersRemoved = false

    /**
     * Adds the listeners again only after onPause removed them, and only for WIFI or WIFI_BLE
     * devices that DeviceManage still knows.
     */
    override fun onResume() {
        super.onResume()
        // onLazyLoad adds the listeners only on the first resume; after a pause they come back here.
        if (listenersRemoved) {
            listenersRemoved = false
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> {
                        NetApi.addServerSendMessageToClientListener(lifecycle, device.deviceId.toString(), serverBrightnessListener)
                        NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, device.deviceId.toString(), wifiBrightnessListener)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The flag is set only when device exists, and listeners are removed only when DeviceManage
     * still knows the device.
     */
    override fun onPause() {
        super.onPause()
        if (!::device.isInitialized) return
        listenersRemoved = true
        if (DeviceManage.findDeviceById(device.deviceId)!=null){
            NetApi.rmWifiDeviceSendMessageToClientListener(device.deviceId.toString(), wifiBrightnessListener)
            NetApi.rmServerSendMessageToClientListener(device.deviceId.toString(), serverBrightnessListener)
        }
    }

}
