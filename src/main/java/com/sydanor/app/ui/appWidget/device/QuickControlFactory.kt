/*
 * Supplies the rows of a home-screen widget list that shows the user's devices with their icon,
 * online badge and switch or sensor state. onCreate schedules getdata, which fetches bound and
 * shared devices, builds rows and publishes them into the companion list. It then calls
 * queryDeviceStatus, which writes online, switch and state values into those rows and asks the
 * widget manager to reload the list. The host then calls getCount and getViewAt, which read the
 * same list. Every read and write of that list is guarded by listLock, because the network
 * callbacks and the host's rendering calls run independently.
 */
package com.sydanor.app.ui.appWidget.device

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.sydanor.app.lib.check.SyncLocalDeviceChecker
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getAllDeviceModelsV2InLocal
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.getSensorShowText
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import rxhttp.RxHttpPlugins

/**
 * context is used for the package name, Glide loading and the widget manager lookup.
 */
class QuickControlFactory(
    var context: Context,
    var intent: Intent?
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Set only in onCreate; getViewAt dereferences it with !!, so the host must call onCreate
     * before asking for views.
     */
    private var mContext: Context? = null

    companion object{
        /**
         * Lives in the companion, so every factory instance reads and fills the same list.
         */
        var mQuickControlList: MutableList<QuickControl>? = mutableListOf<QuickControl>()
        /**
         * Guards the list's contents: getdata replaces them, queryDeviceStatus mutates rows, and
         * getCount and getViewAt read them.
         */
        private val listLock = Any()
    } 

    override fun onCreate() {
        mContext = context
        // The fetch starts 1000 ms later on the main looper; getdata only enqueues OkHttp calls,
        // so the main thread does not wait on the network.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            getdata(mContext!!)
        }, 1000)
    }

    /**
     * Does no work: the callbacks have already updated the shared list before they trigger a
     * reload, so the following getViewAt calls read it directly.
     */
    override fun onDataSetChanged() {

    }


    /**
     * Returns null while the list is empty and a blank item layout for an out-of-range position.
     * The whole body runs under listLock, so the blocking Glide load also makes the network
     * callbacks wait.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        val packageName = mContext!!.packageName
        var rv = RemoteViews(packageName, R.layout.item_quick_control)
        // Any exception ends rendering early and returns rv as filled so far.
        try { synchronized(listLock) {
            if(mQuickControlList == null ){
                return null
            }
            if(mQuickControlList!!.size == 0 ){
                return null
            }

            if(position < 0 || position >= mQuickControlList!!.size){
                return rv
            }
            mQuickControlList.let {
                rv.setTextViewText(R.id.item_text, mQuickControlList!![position].name)
                var deviceId = mQuickControlList!![position].deviceID
                var ioca = mQuickControlList!![position].ioca
                if (!ioca.isNullOrEmpty()) {
                    try {
                        // submit().get() blocks until the image is loaded. A failure throws, and
                        // the catch falls back to the app logo; an empty icon leaves the layout's
                        // own image.
                        val bitmap = Glide.with(context).asBitmap().load(mQuickControlList!![position].ioca)
                            .placeholder(R.mipmap.app_logo3)
                            .error(R.mipmap.app_logo3).submit().get()
                        rv.setImageViewBitmap(R.id.iv_image, bitmap)
                    } catch (e: Exception) {
                        rv.setImageViewResource(R.id.iv_image, R.mipmap.app_logo3)
                    }

                }
                if(position < mQuickControlList!!.size) {
                    var online = mQuickControlList!![position].online
                    var switch = mQuickControlList!![position].switch
                    var model = mQuickControlList!![position].model
                    // Type "03" rows use iv_switch as a text label. When online, it shows a sensor
                    // reading. When not online, including null, it is hidden and the offline badge
                    // is shown.
                    if(model?.deviceTypeCode == "03"){
                        if(online == true){
                            rv.setViewVisibility(R.id.iv_online, View.GONE)
                            rv.setViewVisibility(R.id.iv_switch, View.VISIBLE)
                            var arr = arrayOf(9,8,4)
                            // Each data point that is present overwrites the label, so the last
                            // one present in the order 9, 8, 4 wins; with 9 and 4 present, the
                            // text for 4 is shown.
                            for(i in arr.indices){
                                var dpid = arr[i]
                                var dpIdValues = mQuickControlList!![position].dpIdValues
                                var dpIdValue = dpIdValues?.get(dpid.toString())
                                if(dpIdValue != null){
                                    var value = getSensorShowText(dpid, dpIdValue)
                                    rv.setTextViewText(R.id.iv_switch, value)
                                }
                            }
                        }else{
                            rv.setViewVisibility(R.id.iv_online, View.VISIBLE)
                            rv.setViewVisibility(R.id.iv_switch, View.GONE)
                        }
                    } else{
                        // A null online value, or a null switch value, leaves that view's
                        // visibility as the layout sets it.
                        if(online != null){
                            if(online){
                                rv.setViewVisibility(R.id.iv_online, View.GONE)
                            }else{
                                rv.setViewVisibility(R.id.iv_online, View.VISIBLE)
                            }
                        }

                        if (switch != null) {
                            // Only "0" shows iv_switch; any other value hides it, so a row still
                            // holding "255" before its status arrives has it hidden.
                            if (switch != "0") {
                                rv.setViewVisibility(R.id.iv_switch, View.GONE)
                            } else {
                                rv.setViewVisibility(R.id.iv_switch, View.VISIBLE)
                            }
                        }
                    }
                }

                // The fill-in intent carries the row's device id under "content", so a tap on the
                // row identifies its device.
                var intent = Intent()
                intent.putExtra("content", deviceId)
                rv.setOnClickFillInIntent(R.id.item, intent)
            }
        }}catch (e: Exception){

        }
        return rv
    }

    override fun getCount(): Int {
        // Read under the lock so the count matches the list getViewAt will see.
        return synchronized(listLock) { mQuickControlList?.size!! }
    }

    /**
     * Picks the host by language: "zh" keeps the first URL, and every other language switches to
     * the second. The token goes in the query string. A network failure is ignored, so the list
     * keeps its previous rows.
     */
    fun getdata(context: Context){
        var url: String? = "https://api-cn.smarthome.example"
        val locale = Locale.getDefault().language
        if(locale != "zh"){
            url = "https://api-us.smarthome.example"
        }
        val okHttpClient = RxHttpPlugins.okHttpClient
        url += "/api/app/device_with_group/list"
        url += "?token=" + getToken(SyncLocalDeviceChecker.repository)
        var request = Request.Builder()
            .url(url)
            .get().build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    // Rows are collected into a new list and published only after parsing succeeds.
                    // A parse exception keeps the previous list, skips the status query and skips
                    // the widget refresh.
                    val newList = mutableListOf<QuickControl>()
                    // Collects ids in list order, bound devices first and then shared ones, for
                    // the status request.
                    var devices = ArrayList<String>()
                    devices.clear()
                    // Any null or malformed part of the reply throws inside this try and lands in
                    // the empty catch.
                    var str = response.body?.bytes()?.toString(Charsets.UTF_8)
                    var data = JSONObject.parseObject(str)
                    var info = data.getString("info")
                    var info2 = JSONObject.parseObject(info)
                    var device_bind = JSONObject.parseObject(info2.getString("device_bind"))
                    var device_bind_list = device_bind.getJSONArray("list")
                    if (device_bind_list != null){
                        var i = 0
                        val length = device_bind_list!!.size
                        while (i < length) {
                            var jo = device_bind_list!!.get(i) as JSONObject
                            var network = jo.getString("network")
                            // Devices whose network is "01" or "03" get no row and are not
                            // queried.
                            if (!network.equals("01") && !network.equals("03")) {
                                var deviceId = jo.getString("device_id")
                                var modelName = jo.getString("device_model_name")
                                var ico = jo.getString("device_model_icon")
                                var pid = jo.getString("device_product_id")
                                devices.add(deviceId)
                                if (mQuickControlList != null) {
                                    // Each row starts with true and "255"; queryDeviceStatus later
                                    // overwrites these for ids the status reply includes.
                                    var data = QuickControl(true, "255", deviceId, modelName, ico)
                                    // A null product id gives a null model, so getViewAt renders
                                    // that row through the non-"03" branch.
                                    var model = getDeviceModels(pid)
                                    data.model = model
                                    newList.add(data)
                                }
                            }
                            i++
                        }
                    }
                    // Shared devices are parsed the same way and appended after the bound ones, so
                    // they appear below them in the widget.
                    var device_share = JSONObject.parseObject(info2.getString("device_share"))
                    var device_share_list = device_share.getJSONArray("list")
                    if (device_share_list != null){
                        var i = 0
                        val length = device_share_list!!.size
                        while (i < length) {
                            var jo = device_share_list!!.get(i) as JSONObject
                            var network = jo.getString("network")
                            if (!network.equals("01") && !network.equals("03")) {
                                var deviceId = jo.getString("device_id")
                                var modelName = jo.getString("device_model_name")
                                var ico = jo.getString("device_model_icon")
                                var pid = jo.getString("device_product_id")
                                devices.add(deviceId)
                                if (mQuickControlList != null) {
                                    var data = QuickControl(true, "255", deviceId, modelName, ico)
                                    var model = getDeviceModels(pid)
                                    data.model = model
                                    newList.add(data)
                                }
                            }
                            i++
                        }
                    }
                    // Swapping the contents under the lock keeps getViewAt from seeing a
                    // half-built list.
                    synchronized(listLock) {
                        mQuickControlList?.clear()
                        mQuickControlList?.addAll(newList)
                    }
                    // Runs only after publishing, so the status callback's indexOfFirst can find
                    // the new rows.
                    queryDeviceStatus(devices, context)
                }catch (e: Exception){

                }
            }
        })
    }


    /**
     * A null list does nothing. The client copy uses 3-second connect and read timeouts, and every
     * error, as well as a ret other than "1", leaves the rows and the widget unchanged.
     */
    fun queryDeviceStatus(devices: MutableList<String>?, context: Context){
        devices?.let {
            var url: String? = "https://api-cn.smarthome.example"
            val locale = Locale.getDefault().language
            if(locale != "zh"){
                url = "https://api-us.smarthome.example"
            }
            url += "/api/app/device/states"
            //初始化client
            var client = RxHttpPlugins.okHttpClient.newBuilder().connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
            //拼接url
            var url2 = getAppendUrl(url,it)!!
            //用来构造Request。
            val builder = Request.Builder()
            //设置为get请求
            var request = builder.url(url2).get().build()
            //得到call
            val call = client.newCall(request)
            //执行异步请求
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        var str = response.body?.bytes()?.toString(Charsets.UTF_8)
                        var data = JSONObject.parseObject(str)
                        var ret = data.getString("ret")
                        if (ret != "1") {
                        } else {
                            var info = data.getJSONArray("info")
                            var i = 0
                            val length = info!!.size
                            while (i < length) {
                                val json = info!!.get(i) as JSONObject
                                var deviceID = json.getString("device_id")
                                var deviceName = json.getString("device_name")
                                var icon = json.getString("icon")
                                // state arrives as a JSON string and is parsed again; its key "1"
                                // supplies the switch value.
                                var state = JSONObject.parseObject(json.getString("state"))
                                var online = state.getBoolean("online")
                                var switch = state.getString("1")
                                if (mQuickControlList != null) synchronized(listLock) {
                                    var position = mQuickControlList!!.indexOfFirst { it.deviceID == deviceID }
                                    if(position != -1) {
                                        // Online is only ever set to false here; a true or null
                                        // report keeps the row's starting value.
                                        if (online != true) {
                                            mQuickControlList!![position].online = false
                                        }

                                        // The reported key "1" replaces the "255" placeholder; a
                                        // missing key counts as "0".
                                        mQuickControlList!![position].switch = switch ?: "0"
                                        // The whole state object is kept so getViewAt can look up
                                        // data points by their string keys, such as "9".
                                        mQuickControlList!![position].dpIdValues = state
                                    }
                                }
                                i++
                            }
                            // Every widget of QuickControlAppWidget is told to reload widget_list,
                            // even when no id matched a row.
                            val appWidgetManager = AppWidgetManager.getInstance(context)
                            val widgetViewIds = appWidgetManager.getAppWidgetIds(ComponentName(context, QuickControlAppWidget::class.java))
                            appWidgetManager.notifyAppWidgetViewDataChanged(widgetViewIds, R.id.widget_list)
                        }
                    }catch (e: Exception){

                    }

                }
            })
        }
    }

    /**
     * Loads the model table from local storage once, on the OkHttp callback thread. If that read
     * returns null, the table stays uninitialised, so the next call tries again.
     */
    private fun getDeviceModels(pid: String?): DeviceModelV2Po.DeviceModel? {
        if (pid == null) {
            return null
        }
        if (!DeviceModelManage.isInit()) {
            val res =
                Repository.globalRepository.run { getAllDeviceModelsV2InLocal() } ?: return null
            DeviceModelManage.init(res)
        }
        return DeviceModelManage.getDeviceModelByPid(pid)
    }

    /**
     * With ids ["a","b"], "/states" becomes "/states?token=T&device_ids[]=a&device_ids[]=b". An
     * empty list returns the URL with no query at all, not even the token.
     */
    fun getAppendUrl(url: String?, devices: MutableList<String>): String? {
        var url = url
        if (!devices.isEmpty()) {
            val sb = StringBuffer()
            for (i in devices.indices) {
                if (i == 0) {
                    sb.append("?token=" + getToken(SyncLocalDeviceChecker.repository) + "&device_ids[]=" + devices[i])
                } else {
                    sb.append("&device_ids[]=" + devices[i])
                }
            }
            url += sb
        }
        return url
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    /**
     * Every row uses the single item_quick_control layout.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Each item id is its position in the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }


    override fun onDestroy() {

    }
}
