/*
 * Lists devices to pick for a scene in a RecyclerView and records what each picked device reports
 * back. The list is built from DeviceManage.getAllDevice() for one room, or for all rooms when
 * roomId is -1. It is then rendered by an inner adapter with four row kinds. Tapping an online
 * card registers BLE, Wi‑Fi and server listeners and opens the device's scene panel. Replies are
 * turned into payload strings and added once per device to
 * SceneUtils.scenes_NewPo_linshi.deviceEndpoint. roomPo and selectMap come from the constructor
 * or, after re-creation, from instanceState in onLazyLoad, and must be set before
 * getListDeviceDatas runs because it reads roomPo.
 */
package com.sydanor.app.ui.page.main.index.scene

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.cnav.SceneTinyTitleView
import com.sydanor.app.lib.utils.DeviceType
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.deviceNetIcon
import com.sydanor.app.lib.utils.deviceType
import com.sydanor.app.lib.utils.isShareDevice
import com.sydanor.app.lib.utils.isZigBeeOfflineSubDevice
import com.sydanor.app.lib.utils.openSceneMpass
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.toJson
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult

@LayoutId(R.layout.fragment_scene_device_list)
class SceneDeviceListFragment : BaseVmFragment {

    companion object {
        /**
         * Stored in the deviceId of a fake SingleBleDevice that becomes the header row placed
         * before shared devices.
         */
        private const val SHARE_PLAC_PARAMS = "share_palc_params"
        /**
         * Stored in the deviceId of a fake SingleBleDevice added after an odd number of own
         * devices; it renders as a zero-height, disabled row.
         */
        private const val ALIGN_PLAC_PARAMS = "align_palc_params"
    }

    /**
     * The selection map is kept by reference, so marks written at the card callback are visible to
     * whoever passed it in.
     */
    constructor(roomPo: RoomPo, selectMap: MutableMap<String, Boolean>) : super() {
        this.roomPo = roomPo
        this.selectMap = selectMap
    }

    /**
     * Required for framework re-instantiation; in that case roomPo and selectMap stay
     * uninitialized until onLazyLoad reads them back from instanceState.
     */
    constructor() : super()

    private var uiListSelf: RecyclerView? = null
    private val listViewAdapter = DeviceListAdapter()

    private lateinit var roomPo: RoomPo
    /**
     * Keyed by deviceId; a device is set to true when its scene panel's title callback fires.
     */
    lateinit var selectMap: MutableMap<String, Boolean>

    /**
     * roomPo and selectMap are only ever assigned together, so checking roomPo alone tells whether
     * both can be serialized.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::roomPo.isInitialized) {
            outState.putString("roomPo", roomPo.toJson())
            outState.putString("selectMap", selectMap.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            // Forwards the unparsed JSON strings as they were, so a fragment saved twice before
            // loading still keeps its arguments.
            restoredState?.let {
                outState.putString("roomPo", it.getString("roomPo"))
                outState.putString("selectMap", it.getString("selectMap"))
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Guarded by mIsFirstLoaded so the rebuild only runs once that flag is set;
        // getListDeviceDatas would fail on an uninitialized roomPo.
        if (mIsFirstLoaded) {
            listViewAdapter.setNewInstance(getListDeviceDatas())
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        var mroomPo: RoomPo
        // A saved bundle takes precedence over constructor values; both are parsed back with
        // fastjson from the JSON written in onSaveInstanceState.
        instanceState?.let {
            mroomPo =
                JSONObject.parseObject(it.getString("roomPo", "")).toJavaObject(RoomPo::class.java)
            roomPo = mroomPo
            val mselectMap =
                JSONObject.parseObject(it.getString("selectMap", "")).toJavaObject(MutableMap::class.java)
            selectMap = mselectMap as MutableMap<String, Boolean>

        }

        // If the view is null here, uiListSelf stays null and initDeviceList does nothing.
        uiListSelf = view?.findViewById(R.id.device_list_self)

        initDeviceList()
    }

    /** device list start*/
    private fun initDeviceList() {
        uiListSelf?.let { rv ->
            rv.adapter = listViewAdapter
            rv.layoutManager = LinearLayoutManager(rv.context)
            val listDeviceDatas = getListDeviceDatas()
            // Data is set before the footer and empty view are attached, all on the same adapter
            // instance.
            listViewAdapter.setNewInstance(listDeviceDatas)

            // 添加底部占位布局
            val footView = LayoutInflater.from(rv.context)
                .inflate(R.layout.item_device_list_empty_footer, rv as ViewGroup, false)
            listViewAdapter.addFooterView(footView)
            listViewAdapter.footerWithEmptyEnable = false
            // 如果没有任何元素，调用此功能，空视图可用
            listViewAdapter.isUseEmpty = true
            // 添加空视图
            val emptyView = LayoutInflater.from(rv.context)
                .inflate(R.layout.empty_fragment_device_list, rv, false)
            // 空视图宽度适应屏幕宽度
            emptyView.layoutParams = ViewGroup.LayoutParams(
                ScreenUtils.getScreenWidth(emptyView.context),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            listViewAdapter.setEmptyView(emptyView)
        }
    }

    /**
     * 获取当前房间的设备数据
     */
    private fun getListDeviceDatas(): MutableList<Device> {
      // A fresh list is returned on each call, so setNewInstance in onResume replaces the whole
      // data set rather than mutating the old one.
      val datas: MutableList<Device> = ArrayList()
        if (roomPo.roomId == -1) {//显示全部设备，自有设备在前，分享设备在后
            val allDeviceMap = DeviceManage.getAllDevice()

            // The comparators name their parameters o2, o1, which reverses them, so both sorts run
            // descending. Sorting by bindTimestamp and then stably by checkOnline groups higher
            // checkOnline first, newest binding first inside each group. Example: A(online 1, ts
            // 5), B(0, 9), C(1, 7) becomes B, C, A, then C, A, B.
            val list=allDeviceMap.filter {
                !it.isShareDevice() && !it.isZigBeeOfflineSubDevice()
            }.sortedWith(Comparator{o2, o1 ->(
                compareValues(o1.bindTimestamp,o2.bindTimestamp)) })
                .sortedWith(Comparator{o2, o1 ->(
                    compareValues(o1.checkOnline,o2.checkOnline)) }
            )

            datas.addAll(list)
            // Example: three own devices give four entries, the last being the alignment
            // placeholder, before any shared rows.
            if (list.size % 2 != 0) {//单数的设备添加一个占位设备样式
                val space = SingleBleDevice()
                space.deviceId = ALIGN_PLAC_PARAMS
                datas.add(space)
            }



            val shareList=allDeviceMap.filter {
                it.isShareDevice() && !it.isZigBeeOfflineSubDevice()
            }.sortedWith(Comparator{o2, o1 ->(
                compareValues(o1.bindTimestamp,o2.bindTimestamp)) })
                .sortedWith(Comparator{o2, o1 ->(
                    compareValues(o1.checkOnline,o2.checkOnline)) }
                )
            // The shared-devices header is added only when at least one shared device exists. The
            // shared devices are sorted the same way as own devices.
            if (shareList.isNotEmpty()) {
                val space = SingleBleDevice()
                space.deviceId = SHARE_PLAC_PARAMS
                datas.add(space)
                datas.addAll(shareList)
            }
        } else {//只显示当前房间的设备
            val allDeviceMap = DeviceManage.getAllDevice()
            // Unlike the all-rooms branch, shared devices and offline ZigBee sub-devices are not
            // filtered out here, and no placeholder rows are inserted.
            val tempMap = allDeviceMap.filter {
                it.roomId == roomPo.roomId
            }
            val ds= tempMap.sortedWith(Comparator{o2, o1 ->(
                compareValues(o1.bindTimestamp,o2.bindTimestamp)
                ) })
                .sortedWith(Comparator{o2, o1 ->(
                    compareValues(o1.checkOnline,o2.checkOnline)
                    ) }
                )
            datas.addAll(ds)
        }

        return datas
    }

    /**
     * 设备列表的适配器
     */
    inner class DeviceListAdapter : ZqsBaseQuickAdapter<Device, ZqsBaseViewHolder<Device>>() {
        /**
         * The view type comes from getDefItemViewType: 2 is the shared header, 3 the placeholder,
         * 4 a group device and 5 a single device. The else branch reuses the header layout.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): ZqsBaseViewHolder<Device> {
            val holder: ZqsBaseViewHolder<Device>
            when (viewType) {
                2 -> {
                    // 分享设备
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_share_title, parent, false)
                    holder = ZqsBaseViewHolder(view)
                    setFullSpan(holder)
                }
                3 -> {
                    // 占位布局
                    val view = View(context)
                    view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
                    holder = ZqsBaseViewHolder(view)
                    // Disabled so the empty placeholder row does not respond to touches.
                    holder.itemView.isEnabled = false
                }
                4 -> {
                    // 组设备
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_index_scene_device_group_list, parent, false)
                    // Group and single-device holders share IndexBaseViewHolder.bind and differ
                    // only by layout.
                    holder = ListGroupViewHolder(view)
                }
                5 -> {
                    // 设备
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_index_scene_device_list, parent, false)
                    holder = ListViewHolder(view)
                }
                else -> {
                    // 分享设备
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_share_title, parent, false)
                    holder = ZqsBaseViewHolder(view)
                    setFullSpan(holder)
                }
            }
            return holder
        }

        override fun getDefItemViewType(position: Int): Int {
            return when {
                // Placeholder rows are recognised only by these sentinel deviceIds, the companion
                // constants the fragment uses when it builds the list.
                data[position].deviceId == SHARE_PLAC_PARAMS -> 2//分割线
                data[position].deviceId == ALIGN_PLAC_PARAMS -> 3//占位符
                // The sentinel checks come first, so the fake SingleBleDevice rows are never
                // classified by their device type.
                DeviceType.isGroupType(data[position].deviceType) -> 4
                else -> 5
            }
        }
    }

    /**
     * Each holder binds one device card and owns its own listener instances and payloads map,
     * which the listeners write to once registered for the tapped device.
     */
    open inner class IndexBaseViewHolder(view: View) : ZqsBaseViewHolder<Device>(view) {

        val uiContent: ViewGroup = view.findViewById(R.id.cv_content_device)
        val uiMask: ViewGroup = view.findViewById(R.id.index_device_list_mask)
        val uiCard: ViewGroup = view.findViewById(R.id.card_con)
        val uiDeviceType: ImageView = view.findViewById(R.id.index_device_type)
        val uiDeviceIcon: ImageView = view.findViewById(R.id.index_device_icon)
        val uiDeviceName: TextView = view.findViewById(R.id.index_device_name)
        val uiDeviceSwitch: ImageView = view.findViewById(R.id.index_device_switch)

        /**
         * Set on each bind and read by the click handler, so a recycled holder always acts on the
         * device it currently shows.
         */
        var deviceId: String? = null

        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
            uiDeviceName.text = device.deviceName
            deviceId = device.deviceId
            // Only checkOnline == 1 hides the mask; the G24 and empty-group branches below can
            // show it again.
            if (device.checkOnline == 1) {
                uiMask.visibility = View.GONE
            } else {
                uiMask.visibility = View.VISIBLE
            }
            uiCard.setOnClickListener {
                // Taps on offline cards do nothing. The listeners are registered with the
                // fragment's lifecycle, once per tap.
                if (device.checkOnline == 1) {
                    device.isfromSceneCreate = "SceneCreate"
                    // The device's answers while its panel is open give the scene's endpoint (listeners below).
                    NetApi.addBleCmdResultListener(lifecycle, deviceId!!, bleListener)
                    NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, deviceId!!, wifiListener)
                    NetApi.addServerSendMessageToClientListener(lifecycle, deviceId!!, serverListener)

                    device.openSceneMpass(
                        SceneTinyTitleView(context!!) {
                            // Runs when the panel's title view invokes its callback, marking this
                            // device as selected for the scene.
                            selectMap[deviceId!!] = true
                        }
                    )
                }

            }


            GlideApp.with(this@SceneDeviceListFragment)
                .load(device.deviceNetIcon)
                .into(uiDeviceType)
            GlideApp.with(this@SceneDeviceListFragment)
                .load(device.deviceModelIcon)
                .into(uiDeviceIcon)
            // A 2.4G device or a group with no members is always masked, whatever its checkOnline
            // value, and the mask is made clickable and focusable. In other cases the mask is left
            // non-clickable.
            if (device.deviceNetType == DeviceNetType.G24) {	//24G设备 （离线显示）
                uiMask.visibility = View.VISIBLE
                uiMask.isClickable = true
                uiMask.isFocusable = true
            } else if (device is GroupDevice && device.isEmpty()) {	//空组 （离线显示）
                uiMask.visibility = View.VISIBLE
                uiMask.isClickable = true
                uiMask.isFocusable = true
            } else { //其他情况
                uiMask.isClickable = false
                uiMask.isFocusable = false
            }
        }
        /**
         * Holds the latest property set seen per deviceId from any of the three listeners.
         * Insertion order is kept.
         */
        internal val payloads: MutableMap<String, Map<String, Any>?> = LinkedHashMap()

        /**
         * Only result types 2 and 10 are processed, and the result is cast to
         * BleCmd2Or3Or10Result.
         */
        val bleListener = fun(type: Int, result: BleCmdResult, device: Device) {
            if (type == 2 || type == 10) {
                val mResult = (result as BleCmd2Or3Or10Result)
                payloads[device.deviceId!!] = mResult.propertys

                // Trace for {a=1, b=2}: the braces are stripped and the text is split on commas
                // into a=1 and " b=2". Each element is replaced whole by "a":1 or " b":2. The
                // list's own brackets are stripped and braces added. All spaces are then removed,
                // giving {"a":1,"b":2}.
                val tempString = mResult.propertys.toString()
                if (tempString.contains("=")){// 将 "{k=v, ...}" 形式的属性转换为 JSON 字符串
                    val infoStr = tempString.substring(1, tempString.length - 1)
                    val infoList = infoStr.trim().split(",").toMutableList()
                    val keyValueList = mutableListOf<String>()
                    for (i in 0 until infoList.size){
                        keyValueList.add(infoList[i].replace(infoList[i],"\"" + infoList[i].split("=").toMutableList()[0] + "\":" + infoList[i].split("=").toMutableList()[1]))
                    }
                    val info = keyValueList.toString()
                    val infosStr = info.substring(1,info.length-1)
                    var tempGetData = "{" + infosStr.trim() + "}"
                    tempGetData = tempGetData.replace(" ","")

                    var haveDevice = false
                    // Scans for an existing endpoint for this device. Only the first reply's
                    // payload is stored, and later replies for the same device leave it unchanged.
                    for (i in 0 until SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!!.size){
                        if (SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!![i].deviceId == device.deviceId){
                            haveDevice = true
                        }
                    }
                    if (!haveDevice){
                        SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!!.add(SceneNewPo.DeviceEndpointItem().apply {
                            deviceId = device.deviceId
                            payload = tempGetData
                        })
                    }
                }
            }
        }

        /**
         * Reads msg.data from a Wi‑Fi device message. Missing msg or data leaves payloads and
         * endpoints untouched. The data object is stored as its fastjson string.
         */
        val wifiListener = fun(result: JSONObject, dev: Device) {
            // wifi 设备的监听
            val msg = result.getJSONObject("msg")
            if (msg != null) {
                val data = msg.getJSONObject("data")
                if (data != null) {
                    // 保存状态
                    payloads[dev.deviceId!!] = data

                    var haveDevice = false

                    for (i in 0 until SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!!.size){
                        if (SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!![i].deviceId == dev.deviceId){
                            haveDevice = true
                        }
                    }
                    if (!haveDevice){
                        SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!!.add(SceneNewPo.DeviceEndpointItem().apply {
                            deviceId = dev.deviceId
                            payload = data.toString()
                        })
                    }

                }
            }
        }
        /**
         * The message text is parsed as JSON, and only cmd 2 replies are used. The msg.data object
         * becomes the payload, with the same once-per-device rule as the other listeners.
         */
        val serverListener = fun(params: Map<String, String>, dev: Device) {
            // Server 协议 处理
            val msg = params["message"]
            if (msg != null) {
                val result = JSONObject.parseObject(msg)
                if (result.getIntValue("cmd") == 2) {
                    val data = result.getJSONObject("msg")
                    if (data != null) {
                        val propertys = data.getJSONObject("data")
                        if (propertys != null) {
                            payloads[dev.deviceId!!] = propertys
                            var haveDevice = false
                            for (i in 0 until SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!!.size){

                                if (SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!![i].deviceId == dev.deviceId){
                                    haveDevice = true
                                }
                            }
                            if (!haveDevice){
                                SceneUtils.scenes_NewPo_linshi?.deviceEndpoint!!.add(SceneNewPo.DeviceEndpointItem().apply {
                                    deviceId = dev.deviceId
                                    payload = propertys.toString()
                                })
                            }
                        }
                    }
                }
            }

        }

    }

    inner class ListViewHolder(view: View) : IndexBaseViewHolder(view) {

        /**
         * Adds nothing to the shared card binding; it is kept as a separate holder for the
         * single-device layout.
         */
        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
        }


    }

    /**
     * 组设备
     */
    inner class ListGroupViewHolder(view: View) : IndexBaseViewHolder(view) {

        /**
         * Uses the shared card binding unchanged; group-specific handling, such as masking an
         * empty group, is done in the base bind.
         */
        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
        }
    }
    /** device list end*/
}
