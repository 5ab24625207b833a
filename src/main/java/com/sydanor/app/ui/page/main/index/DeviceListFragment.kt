/*
 * Shows the devices of one room, or of the whole home when roomPo.roomId is -1, in a RecyclerView
 * that switches between one row per device and a two-column grid. The listDeviceDatas getter
 * builds a new sorted list from DeviceManage on each read. Every refresh path hands that list to
 * listViewAdapter through setNewInstance: view-model LiveData, DeviceManage add and remove
 * observers, onResume, and a delayed post. View holders bind each Device's name, icons, online
 * mask and power switch, and register per-device observers tied to the adapter's own lifecycle,
 * which onDestroy ends. Sensor values pushed by the server become text in sensorDpidCache, keyed
 * by device id, and appear when that row is rebound. Long-press deletion goes through deleteDevice
 * or deleteGroup, which run server calls in rxLifeScope with loading and error callbacks.
 */
package com.sydanor.app.ui.page.main.index

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.http.pojo.RoomPo
import com.sydanor.app.lib.repository.*
import com.sydanor.app.lib.utils.*
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.alert.HomePageDrawerDialog
import com.sydanor.app.ui.page.device.ProductToSearchFragment
import com.sydanor.common.utils.*
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.third.BleThirdDevice
import com.sydanor.tiny.mpaas.utils.OverallUtil
import com.hjq.toast.ToastUtils
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.addSyncBleDeviceOffline
import com.sydanor.app.lib.repository.rmDeviceFromGroupListInLocal
import com.sydanor.app.lib.utils.DeviceType
import com.sydanor.app.lib.utils.deviceType
import com.sydanor.app.lib.utils.isShareDevice
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.toBleDeviceOfflinePo
import com.sydanor.app.ui.page.group.GroupSelectDeviceFragment
import com.sydanor.net.device.abs.DeviceNetType
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_device_list)
class DeviceListFragment() : BaseVmFragment() {

    companion object {
        /**
         * Device id given to the placeholder entry that heads the shared-device section. The
         * adapter and the grid span lookup compare ids against it to tell that entry apart from a
         * real device.
         */
        private const val SHARE_PLAC_PARAMS = "share_palc_params"
    }

    /**
     * Most recently bound first
     */
    class BindTimeDescending : Comparator<Device> {
        /**
         * Compares second against first, so a larger bindTimestamp sorts earlier. For example,
         * timestamps 100 and 200 come out as 200, 100.
         */
        override fun compare(first: Device, second: Device): Int {
            return second.bindTimestamp.compareTo(first.bindTimestamp)
        }

    }

    /**
     * Online devices first
     */
    class OnlineDescending : Comparator<Device> {
        override fun compare(first: Device, second: Device): Int {
            // Reversed comparison of checkOnline, so checkOnline 1 sorts before 0. sortedWith is
            // stable, so applying this after BindTimeDescending keeps the bind-time order inside
            // each online group.
            return second.checkOnline.compareTo(first.checkOnline)
        }

    }


    /**
     * Most recently bound first
     */
    class BindTimeDescendingAlt : Comparator<Device> {
        /**
         * Same ordering as BindTimeDescending. The whole-home branch of listDeviceDatas uses it.
         */
        override fun compare(first: Device, second: Device): Int {
            return second.bindTimestamp.compareTo(first.bindTimestamp)
        }
    }

    /**
     * Online devices first
     */
    class OnlineDescendingAlt : Comparator<Device> {
        /**
         * Same ordering as OnlineDescending. The whole-home branch of listDeviceDatas uses it,
         * after BindTimeDescendingAlt.
         */
        override fun compare(first: Device, second: Device): Int {
            return second.checkOnline.compareTo(first.checkOnline)
        }
    }

    /**
     * Asks the server to unbind the device, then updates local state only after the await returns.
     * Shared devices are only removed from DeviceManage. Owned devices are unbound, and offline
     * BLE ones are queued first. A null deviceId or deviceKey throws before any request is sent.
     */
    private suspend fun unbindDevice(device: Device) {
        var deviceId = device.deviceId!!
        var deviceKey = device.deviceKey!!
        val unbindResponse = mainVM.repository.toUnbindDevice(deviceId, deviceKey).await()
        ToastUtils.show(getString(R.string.device_list_fragment_text1))
        if (device.isShareDevice()) {
            DeviceManage.rmDevice(device)
        } else {
            // checkOnline 0 is the offline case. Only offline devices are considered for the sync
            // queue.
            if (device.checkOnline == 0) {

                // Offline BLE devices are queued so the unbind can be synced later
                if (device is SingleBleDevice && device.deviceNetType==DeviceNetType.BLE) {
                    Repository.globalRepository.addSyncBleDeviceOffline(
                        device.toBleDeviceOfflinePo()
                    )
                }
            }

            // Runs for every owned device, online or offline, after the optional queueing above.
            device.unbind()
        }

    }

    /**
     * Deletes a group on the server. Once the await returns, it shows the success toast, unbinds
     * the group and removes its id from the locally stored group list. A null deviceId throws
     * before the request is sent.
     */
    private suspend fun deleteGroupDevice(group: Device) {
        var deviceId = group.deviceId!!
        val deleteGroupResponse = mainVM.repository.toDeleteGroup(deviceId).await()

        ToastUtils.show(getString(R.string.device_list_fragment_text1))
        group.unbind()


        // Wraps the single id in an array, because the local helper takes a batch of ids.
        repository.rmDeviceFromGroupListInLocal(arrayOf(deviceId))
    }

    /**
     * Passed to rxLifeScope.launch in deleteDevice as the start callback, so the loading dialog
     * shows while the unbind runs. HideLoadingForDevice is the matching end callback.
     */
    class ShowLoadingForDevice(private val fragment: DeviceListFragment) : ()->Unit{
        override fun invoke() {
            fragment.showLoadingDialog()
        }
    }

    class HideLoadingForDevice(private val fragment: DeviceListFragment) : ()->Unit{
        override fun invoke() {
            fragment.hideLoadingDialog()
        }
    }

    /**
     * Start callback for deleteGroup's launch. HideLoadingForGroup closes the dialog it opens.
     */
    class ShowLoadingForGroup(private val fragment: DeviceListFragment) : ()->Unit{
        override fun invoke() {
            fragment.showLoadingDialog()
        }
    }

    class HideLoadingForGroup(private val fragment: DeviceListFragment) : ()->Unit{
        override fun invoke() {
            fragment.hideLoadingDialog()
        }
    }

    /**
     * Any failure in the device delete coroutine ends here and shows the failure toast. The
     * throwable itself is not examined.
     */
    class DeviceDeleteErrorHandler(private val fragment: DeviceListFragment) : (Throwable)->Unit{
        override fun invoke(it: Throwable){
            ToastUtils.show(fragment.getString(R.string.device_list_fragment_text2))
        }
    }

    /**
     * Failure handler for group deletion. It shows the same toast as DeviceDeleteErrorHandler.
     */
    class GroupDeleteErrorHandler(private val fragment: DeviceListFragment) : (Throwable)->Unit{
        override fun invoke(it: Throwable){
            ToastUtils.show(fragment.getString(R.string.device_list_fragment_text2))
        }
    }

    /**
     * Opens GroupSelectDeviceFragment for the group, passing its produceId as the first argument.
     * When produceId is null, nothing is opened.
     */
    class OpenMpaasAction(private val device: Device, private val fragment: DeviceListFragment) : ()->Unit{
        override fun invoke(){
            device.produceId?.let {
                val deviceId=it
                fragment.skipToFragment( GroupSelectDeviceFragment(deviceId, device))
            }
        }
    }

    @BindView(R.id.add_device_btn)
    lateinit var AddDeviceBtn: RadiusButton

    /**
     * Set in onLazyLoad and null until then. Every use goes through a safe call.
     */
    private var uiListSelf: RecyclerView? = null

    /**
     * Room supplied when the page is created. The no-arg constructor leaves roomPo null, and
     * onCreate fills it from saved state after the fragment is recreated.
     */
    constructor(roomPo: RoomPo) : this() {
        this.roomPo = roomPo
    }

    var roomPo: RoomPo? = null

    /**
     * Stores roomPo as JSON so a fragment rebuilt through the no-arg constructor can restore its
     * room. A null roomPo stores a null string, which onCreate skips.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("roomPo", roomPo?.let { it.toJson() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            savedInstanceState.getString("roomPo")?.let {
                // Parses the saved JSON back into a RoomPo with fastjson. If nothing was saved,
                // roomPo keeps its constructed value.
                roomPo = JSONObject.parseObject(it).toJavaObject(RoomPo::class.java)
            }
        }
    }

    override fun onDestroy() {
        // adapterLifecycle starts in INITIALIZED and is not moved anywhere else here, so this
        // steps it through CREATED and then DESTROYED. Anything observing it, including the
        // per-row observers added in convert, sees it end with the fragment.
        listViewAdapter.adapterLifecycle.currentState = Lifecycle.State.CREATED
        listViewAdapter.adapterLifecycle.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    override fun onResume() {
        // mIsFirstLoaded comes from the base class. Once it is set, every resume rebuilds the list
        // from DeviceManage.
        super.onResume()
        if (mIsFirstLoaded) {
            listViewAdapter.setNewInstance(listDeviceDatas)
        }
    }

    /**
     * Sets up the list on the first lazy load. The update observers below ignore their payload and
     * reload the whole list from listDeviceDatas.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        uiListSelf = view?.findViewById(R.id.device_list_self)
        initDeviceList()
        mainVM.updateDeviceList.observe(this, Observer {
            listViewAdapter.setNewInstance(listDeviceDatas)
        })
        mainVM.updateSingleDevice.observe(this) {
            listViewAdapter.setNewInstance(listDeviceDatas)
        }

        // Server-push listener bound to the fragment lifecycle. It returns early, leaving the list
        // untouched, for an unknown device id, a non-sensor device, a missing map or blank text.
        // Otherwise it caches the text and refreshes that one row.
        NetApi.addServerSendMessageToClientListener2(lifecycle) {
            val id = (it["device_id"])
            val device = DeviceManage.findDeviceById(id) ?: return@addServerSendMessageToClientListener2
            if (!device.isSensorDevice()) {
                return@addServerSendMessageToClientListener2
            }
            // For cmd "get", the state field is itself the map. For any other command, the data
            // sits at msg.data inside the message JSON, and a missing level gives null.
            val map: Map<String, Any>? = if (it["cmd"] == "get") {
                JSONObject.parseObject(it["state"])
            } else {
                val obj = JSONObject.parseObject(it["message"])
                obj?.getJSONObject("msg")?.getJSONObject("data")
            }
            map ?: return@addServerSendMessageToClientListener2
            val content = getSensorShowText(map)
            if (content.isNullOrBlank()) {
                return@addServerSendMessageToClientListener2
            }

            // The cache write and row refresh run on the UI thread, which is also where
            // ListViewHolder and GridViewHolder read sensorDpidCache during binding.
            activity?.runOnUiThread {
                device.deviceId?.let {
                    sensorDpidCache[it] = content
                    // Finds the row by the device object. notifyItemChanged rebinds it, and the
                    // row's bind then reads the new text from the cache.
                    val position = listViewAdapter.getItemPosition(device)
                    listViewAdapter.notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Attaches the adapter, layout manager, footer, empty view and DeviceManage observers to
     * uiListSelf. If that view was not found, only the delayed whole-home refresh at the end is
     * set up.
     */
    private fun initDeviceList() {
        uiListSelf?.let {
            it.adapter = listViewAdapter
            listViewAdapter.setNewInstance(listDeviceDatas)

            // Falls back to 1 when the view model has no mode yet. Any mode other than 0 gives the
            // two-column grid.
            val showMode = mainVM.deviceListShowMode.value ?: 1
            setListModeLayoutManage(showMode)

            // 监听-设备列表显示方式
            mainVM.deviceListShowMode.observe(this, Observer {
                listViewAdapter.showMode = it
                setListModeLayoutManage(it)
                listViewAdapter.setNewInstance(listDeviceDatas)
            })

            mainVM.indexIsRefresh.observe(this, Observer {
                listViewAdapter.setNewInstance(listDeviceDatas)
            })

            listViewAdapter.setDiffCallback(DeviceItemDiffCallback())
            listViewAdapter.addFooterView(LayoutInflater.from(it.context).inflate(R.layout.item_device_list_empty_footer, it, false))
            // With this off, the footer is hidden while the empty view shows, so an empty list
            // shows only the empty layout.
            listViewAdapter.footerWithEmptyEnable = false

            listViewAdapter.setEmptyView(LayoutInflater.from(it.context).inflate(R.layout.empty_fragment_device_list, it, false).apply {
                // The empty view takes the full screen width and the parent's height.
                layoutParams = ViewGroup.LayoutParams(ScreenUtils.getScreenWidth(this.context), ViewGroup.LayoutParams.MATCH_PARENT)
                roomPo?.let {
                    // Only the whole-home page reveals the empty view's add button and wires it to
                    // addDevice. Room pages leave the button at the layout's default.
                    if (it.roomId == -1) {
                        // 默认房间 显示空View下的“+添加设备”
                        findViewById<RadiusButton>(R.id.add_device_btn).apply {
                            visibility = View.VISIBLE
                            setOnClickListener {
                                addDevice()
                            }
                        }
                    }
                }
            })


            // Reloads when DeviceManage reports an added device that the adapter data does not
            // already contain. The registration is tied to the fragment lifecycle.
            DeviceManage.observerAdd({ _, any ->
                val device = any as Device
                if (!listViewAdapter.data.contains(device)) {
                    rxLifeScope.launch {
                        refreshDeviceListA()
                    }
                }
            }, lifecycle)

            // Every removal reloads the list. The removed device itself is not used.
            DeviceManage.observerRm({ _, any ->
                val device = any as Device
                rxLifeScope.launch {
                    refreshDeviceListA()
                }
            }, lifecycle)
        }

        roomPo?.let {
            if (it.roomId == -1) {
                // 延迟刷新列表
                BgHandler.handler.postDelayed({
                    activity?.runOnUiThread {
                        listViewAdapter.setNewInstance(listDeviceDatas)
                    }
                }, 5000)
            }
        }
    }

    /**
     * Opens the product search page. The empty view's add button calls this.
     */
    fun addDevice() {
        skipToFragment(ProductToSearchFragment())
    }

    /**
     * 列表显示 大小图显示控制
     */
    private fun setListModeLayoutManage(showMode: Int) {
        // Mode 0 uses a single-column LinearLayoutManager. Any other mode uses a two-column grid
        // where a real device takes one span, and the placeholder or any position past the data,
        // such as the footer, takes both. For example, data [A, B, placeholder, C] gives spans 1,
        // 1, 2, 1, so the placeholder fills its own row.
        if (showMode == 0) { //一行一个
            uiListSelf?.layoutManager = LinearLayoutManager(context)
        } else {
            uiListSelf?.let {
                val layoutManager = GridLayoutManager(requireContext(), 2)
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (position < listViewAdapter.data.size
                            && listViewAdapter.data[position].deviceId != SHARE_PLAC_PARAMS
                        ) 1 else 2
                    }

                }
                it.layoutManager = layoutManager
            }
        }
    }

    /**
     * 获取device对应的列表数据
     * 主页分两种：全屋（roomId == -1）、房间
     */
    val listDeviceDatas: MutableList<Device>
        get() {
            // Builds a new list on every read. A room page keeps devices whose roomId matches and
            // orders them online first, then newest bound. For example, A offline t=5, B online
            // t=1 and C online t=9 sort as C, B, A. The whole-home page takes every device,
            // including third-party ones. Owned devices come first; if any shared devices exist,
            // the placeholder follows, then the shared devices, each part ordered the same way.
            val data: MutableList<Device> = ArrayList()
            // A null roomPo also lands in this branch, and the filter then compares each device's
            // roomId with null.
            if (roomPo?.roomId != -1) {
                data.addAll(DeviceManage.getAllDevice().filter {
                    it.roomId == roomPo?.roomId
                }.sortedWith(BindTimeDescending()).sortedWith(OnlineDescending()))
            } else {
                val collectorList = DeviceManage.getAllDeviceContainThird()
                //正常排序
                val normalList = collectorList.filter { !it.isShareDevice() }.sortedWith(BindTimeDescendingAlt()).sortedWith(OnlineDescendingAlt())
                //共享排序
                val shareList = collectorList.filter { it.isShareDevice() }.sortedWith(BindTimeDescendingAlt()).sortedWith(OnlineDescendingAlt())
                data.addAll(normalList)
                if (shareList.isNotEmpty()) {
                    //假数据
                    val temp = SingleBleDevice()
                    temp.deviceId = SHARE_PLAC_PARAMS
                    data.add(temp)
                    data.addAll(shareList)
                }
            }
            return data
        }


    /**
     * Acts as its own LifecycleOwner so per-row observers are scoped to the adapter rather than to
     * the fragment. The fragment ends this lifecycle in onDestroy.
     */
    inner class DeviceListAdapter() : ZqsBaseQuickAdapter<Device, ZqsBaseViewHolder<Device>>(), LifecycleOwner {
        var adapterLifecycle = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = adapterLifecycle

        /**
         * Mirrors mainVM.deviceListShowMode: 0 means list, anything else grid. getDefItemViewType
         * reads it.
         */
        var showMode = 1

        /**
         * Maps view types from getDefItemViewType: 4 and 5 are list group and list device, 6 and 7
         * are grid group and grid device. Any other type, which is 2 for the placeholder, inflates
         * the share title as a plain ZqsBaseViewHolder.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): ZqsBaseViewHolder<Device> {
            return when (viewType) {
                4 -> ListGroupViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_index_device_group_list, parent, false)
                )
                6 -> GridGroupViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_index_device_group_grid, parent, false)
                )
                5 -> ListViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_index_device_list, parent, false)
                )
                7 -> GridViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_index_device_grid, parent, false)
                )
                else -> ZqsBaseViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_share_title, parent, false)
                )
            }
        }

        private fun setFullSpan(holder: RecyclerView.ViewHolder, isFull: Boolean = true) {
            val lp = holder.itemView.layoutParams
            if (lp is StaggeredGridLayoutManager.LayoutParams) {
                lp.isFullSpan = isFull
            }
        }

        override fun getDefItemViewType(position: Int): Int {
            // The placeholder check comes first, so it gets type 2 in either mode. For a real
            // device in grid mode, a group type gives 6 and anything else gives 7.
            if (data[position].deviceId == SHARE_PLAC_PARAMS) {
                return 2
            }
            return if (showMode == 0) {
                if (DeviceType.isGroupType(data[position].deviceType)) 4 else 5
            } else {
                if (DeviceType.isGroupType(data[position].deviceType)) 6 else 7
            }
        }

        override fun convert(holder: ZqsBaseViewHolder<Device>, item: Device) {
            // 监听-设备-开关状态
            if (item.deviceId != SHARE_PLAC_PARAMS) {
                // For real devices, it first removes observers tagged with this device id, so
                // rebinding the same device does not stack callbacks. Each callback compares the
                // holder's itemView tag, which bind sets to the device id, with the value it
                // receives. It does nothing when the recycled holder now shows another device. The
                // placeholder skips all of this.
                val holder = (holder as IndexBaseViewHolder)
                item.openObverse.deleteObserverByTag(item.deviceId)
                item.onlineObverse.deleteObserverByTag(item.deviceId)
                item.openObverse.addObserver(adapterLifecycle, item.deviceId) { _, o ->
                    if (holder.itemView.tag as String? != o as String?) { // 只处理当前绑定的设备
                        return@addObserver
                    }
                    // Sets the power icon and also reapplies the online mask and switch state, so
                    // one open notification leaves both in step with the device.
                    holder.uiDeviceSwitch.setImageResource(if (item.checkOpen == 1) R.mipmap.app_index_power_on else R.mipmap.app_index_power_offline)
                    var maskVisibility: Int
                    if (item.checkOnline == 1) {
                        holder.uiDeviceSwitch.isEnabled = true
                        maskVisibility = View.GONE
                    } else {
                        holder.uiDeviceSwitch.isEnabled = false
                        maskVisibility = View.VISIBLE
                    }
                    // Visibility is written only when it actually changes.
                    if (maskVisibility != holder.uiMask.visibility) {
                        holder.uiMask.visibility = maskVisibility
                    }
                }
                // 监听-设备-在线状态
                item.onlineObverse.addObserver(adapterLifecycle, item.deviceId) { _, o ->
                    if (holder.itemView.tag as String? != o as String?) { // 只处理当前绑定的设备
                        return@addObserver
                    }
                    var maskVisibility: Int
                    if (item.checkOnline == 1) {
                        holder.uiDeviceSwitch.isEnabled = true
                        maskVisibility = View.GONE
                    } else {
                        holder.uiDeviceSwitch.isEnabled = false
                        maskVisibility = View.VISIBLE
                    }
                    if (maskVisibility != holder.uiMask.visibility) {
                        holder.uiMask.visibility = maskVisibility
                    }
                }
            }
            super.convert(holder, item)
        }
    }


    /**
     * Shared base for all device and group rows. It looks up the common views once, and bind fills
     * them and wires the card tap, long press, power switch and drawer button.
     */
    open inner class IndexBaseViewHolder(itemView: View) : ZqsBaseViewHolder<Device>(itemView) {

        val uiContent: ViewGroup = itemView.findViewById(R.id.cv_content_device)
        val uiMask: ViewGroup = itemView.findViewById<ViewGroup>(R.id.index_device_list_mask)
        val uiCard: ViewGroup = itemView.findViewById<ViewGroup>(R.id.card_con)
        val uiDeviceType: ImageView = itemView.findViewById<ImageView>(R.id.index_device_type)
        val uiDeviceIcon: ImageView = itemView.findViewById<ImageView>(R.id.index_device_icon)
        val uiDeviceName: TextView = itemView.findViewById<TextView>(R.id.index_device_name)
        val uiDeviceSwitch: ImageView = itemView.findViewById<ImageView>(R.id.index_device_switch)
        val uiDeviceDrawer: ImageView = itemView.findViewById<ImageView>(R.id.index_device_drawer)

        var deviceId: String? = null
        /**
         * Holds the pending delayed icon refresh for this holder. It is cancelled on every rebind
         * and before each new toggle.
         */
        var switchJob: Job? = null

        inner class DeleteAction(private val device: Device) : ()->Unit{
            override fun invoke(){
                // Types COMMON, BLE_THIRD and ZIGBEE go through deleteDevice. Every other type is
                // treated as a group.
                when(device.deviceType) {
                    in setOf(DeviceType.COMMON, DeviceType.BLE_THIRD, DeviceType.ZIGBEE)-> {
                        deleteDevice(device)
                    }
                    else -> {
                        deleteGroup(device)
                    }
                }
            }
        }

        private suspend fun refreshSwitchImage(device: Device) {
            // Waits 200 ms after a toggle before reading checkOpen, then sets the icon on the main
            // thread. checkOpen 1 shows the on icon; any other value shows the offline icon.
            delay(200L)
            withContext(Dispatchers.Main){
                uiDeviceSwitch.setImageResource(
                    when (device.checkOpen) {
                        1 -> R.mipmap.app_index_power_on
                        else -> R.mipmap.app_index_power_offline
                    }
                )
            }
        }

        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
            // The tag must be set before any callback from convert runs, because those callbacks
            // compare against it to detect recycled holders.
            itemView.tag = device.deviceId // itemView 的 tag 为设备 id
            // Stops a refresh started for the device this holder showed before, so it cannot
            // repaint the new row.
            switchJob?.cancel()
            uiDeviceName.text = device.deviceName
            deviceId = device.deviceId
            // 设置-设备-网络状态图标
            device.deviceNetIcon?.let {
                uiDeviceType.setImageResource(it)
            }

            // 加载-图标
            GlideApp.with(this@DeviceListFragment)
                .load(device.deviceModelIcon)
                .into(uiDeviceIcon)

            // Looks the device up again in DeviceManage. The drawer's visibility and its click use
            // this found instance, and a missing one hides the drawer.
            val finderDevice = DeviceManage.findDeviceById(device.deviceId)
            // 类型码为 01 且网络不是 03 时显示抽屉按钮
            if (finderDevice?.getDeviceTypeCode() == "01") {
                if ("03" == finderDevice?.network) {
                    uiDeviceDrawer.visibility = View.GONE
                } else {
                    uiDeviceDrawer.visibility = View.VISIBLE
                }
            } else {
                uiDeviceDrawer.visibility = View.GONE
            }
            uiDeviceDrawer.setOnClickListener {
                val dpIds = finderDevice?.getDpIds()
                // The click checks again that the found device exists and is online (checkOnline
                // 1) before opening the drawer dialog.
                if (finderDevice == null || finderDevice.checkOnline != 1) return@setOnClickListener
                val pw = HomePageDrawerDialog(context!!, this@DeviceListFragment, dpIds, finderDevice)
                pw.showPopupWindow()
            }

            // Online state controls both the dimming mask and whether the switch accepts taps.
            if (device.checkOnline == 1) {
                uiMask.visibility = View.GONE
                uiDeviceSwitch.isEnabled = true
            } else {
                uiMask.visibility = View.VISIBLE
                uiDeviceSwitch.isEnabled = false
            }

            //设置开关图标
            uiDeviceSwitch.setImageResource(if (device.checkOpen == 1) R.mipmap.app_index_power_on else R.mipmap.app_index_power_offline)
            // INVISIBLE rather than GONE keeps the switch's space, so rows with and without a
            // switch line up.
            if (device.isSwitchEnable()) {
                uiDeviceSwitch.visibility = View.VISIBLE
            } else {
                uiDeviceSwitch.visibility = View.INVISIBLE
            }
            uiCard.setOnClickListener {
                // Records the device id and its url in a shared OverallUtil field before the page
                // opens.
                OverallUtil.errorFormpassUrl = "deviceId--:" + device.deviceId + "--device.mpassUrl--:" + device.mpassUrl

                openDeviceMpaas(device)
            }
            // A long press asks for confirmation, and the confirm button runs DeleteAction.
            // Returning true consumes the long press, so the card's tap listener does not also
            // fire.
            uiCard.setOnLongClickListener {
                val pw = ComfirmDialog(context = itemView.context,
                    dialogContent = getString(R.string.device_list_fragment_text3),
                    rightClick = {
                        DeleteAction(device)()
                    },
                    rightColor = getResColor(R.color.app_colo2))
                pw.showPopupWindow()
                true
            }
            uiDeviceSwitch.setOnClickListener {
                // Devices that are not SydaNor cannot be toggled here, so tapping the switch
                // opens their page instead.
                if (!device.isSydaNor()) {
                    openDeviceMpaas(device)
                    return@setOnClickListener
                }

                // checkOpen 0 turns the device on. Any other value, including 1, turns it off.
                if (device.checkOpen == 0) {
                    device.letDeviceOn()
                } else {
                    device.letDeviceOff()
                }
                // Cancels any pending refresh first, so rapid taps lead to a single repaint from
                // the latest one. The refresh runs on the device's own scope.
                switchJob?.cancel()
                switchJob = device.deviceScope.launch(Dispatchers.IO) {
                    refreshSwitchImage(device)
                }
                VibrateUtils.vibrateByVar(50)
            }
        }

        fun openDeviceMpaas(device: Device) {
            // 1.判断是否是 group 、 和有没有设备

            if (device is GroupDevice) {
                if (device.groupDevices.size == 0) {
                    val pw = ComfirmDialog(context = this@DeviceListFragment.requireContext(),
                        dialogTitle = getString(R.string.app_text543),
                        dialogContent = getString(R.string.app_text544),
                        leftText = getString(R.string.app_text545),
                        leftClick = {
                            OpenMpaasAction(device, this@DeviceListFragment)()
                        },
                        rightClick = {
                            RemoveEmptyGroupAction(this@DeviceListFragment, device)()
                        },
                        rightColor = getResColor(R.color.sydanor_theme_black_000000))
                    pw.showPopupWindow()
                    return
                }
            }


            // 2.打开设备的 mpaas 页面
            val mpaas = device.mpaas
            mpaas?.let {
                it.open()
            }
        }

        /** 删除-设备 接口请求 */
        fun deleteDevice(device: Device) {
            // Local-only cases are tried in order before any server call. Third-party BLE devices
            // are removed from the repository and DeviceManage with a success toast. Local devices
            // are removed, unbound and dropped. Offline ZigBee sub-devices only get an unbind
            // message. Only devices that match none of these reach the server unbind.
            if (device is BleThirdDevice) {
                device.deviceId?.let {
                    repository.rmBleThirdDevice(it)
                }
                DeviceManage.rmDevice(device)
                ToastUtils.show(getString(R.string.device_list_fragment_text1))
                return
            }
            if (device.isLocalDevice()) {
                // A null deviceId throws here for a local device.
                repository.rmLocalDevice(device.deviceId!!)
                device.unbind()
                DeviceManage.rmDevice(device)
                return
            }
            if (device.isZigBeeOfflineSubDevice()) {
                device.sendUnBindMessage()
                return
            }

            // 使用lifecycle生命周期的作用域
            rxLifeScope.launch({
                unbindDevice(device)
            }, DeviceDeleteErrorHandler(this@DeviceListFragment),
                ShowLoadingForDevice(this@DeviceListFragment),
                HideLoadingForDevice(this@DeviceListFragment))
        }

        /** 删除-分组 接口请求 */
        fun deleteGroup(device: Device) {
            // Same launch pattern as deleteDevice, running the server group deletion in
            // deleteGroupDevice.
            rxLifeScope.launch({
                deleteGroupDevice(device)
            }, GroupDeleteErrorHandler(this@DeviceListFragment),
                ShowLoadingForGroup(this@DeviceListFragment),
                HideLoadingForGroup(this@DeviceListFragment))
        }
    }

    // 列表显示
    inner class ListViewHolder(itemView: View) : IndexBaseViewHolder(itemView) {
        val sensorText: TextView = itemView.findViewById(R.id.value_text)

        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
            // A blank or missing cache entry hides the sensor line. When deviceId is null, the
            // view keeps the visibility left from its previous device.
            deviceId?.let {
                val sensorText = sensorDpidCache[it]
                if (sensorText.isNullOrBlank()) {
                    this.sensorText.visibility = View.GONE
                } else {
                    this.sensorText.visibility = View.VISIBLE
                    this.sensorText.text = sensorText
                }
            }
        }
    }

    inner class AlignViewHolder(itemView: View) : IndexBaseViewHolder(itemView) {


        override fun bind(device: Device, position: Int) {
        }
    }

    /**
     * grid 方式显示
     */
    inner class GridViewHolder(itemView: View) : IndexBaseViewHolder(itemView) {
        val sensorText: TextView = itemView.findViewById(R.id.value_text)

        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
            // Same sensor-text handling as ListViewHolder, applied to the grid layout's value_text
            // view.
            deviceId?.let {
                val sensorText = sensorDpidCache[it]
                if (sensorText.isNullOrBlank()) {
                    this.sensorText.visibility = View.GONE
                } else {
                    this.sensorText.visibility = View.VISIBLE
                    this.sensorText.text = sensorText
                }
            }
        }
    }

    /**
     * 列表群组 设备样式
     */
    inner class ListGroupViewHolder(itemView: View) : IndexBaseViewHolder(itemView) {


        override fun bind(device: Device, position: Int) {
            // List group rows add nothing to the base binding.
            super.bind(device, position)
        }
    }

    inner class GridGroupViewHolder(itemView: View) : IndexBaseViewHolder(itemView) {


        override fun bind(device: Device, position: Int) {
            // Grid group rows add nothing to the base binding.
            super.bind(device, position)
        }
    }

    // 设备对应缓存的 传感器文本
    private val sensorDpidCache = mutableMapOf<String, String>()

    /**
     * Created with the fragment and shared by all setup, observer and holder code. Its lifecycle
     * ends in onDestroy.
     */
    internal val listViewAdapter = DeviceListAdapter()

    override fun isOpenLog() = false
}
