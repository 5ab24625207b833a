/*
 * Builds a new scene: the user picks devices, names the scene, chooses a background, previews the
 * commands and saves it to the server. Selected device ids live in selectMap, which is handed by
 * reference to SceneAddDeviceFragment and read back through getSelectDevices whenever the fragment
 * resumes. The per-device actions live in the shared SceneUtils.scenes_NewPo_linshi object, which
 * onCreate empties, the row dialogs trim and preview and save read. The adapter binds each
 * selected device, follows its online and open observers, and derives its on/off text from the
 * stored endpoint payload.
 */
package com.sydanor.app.ui.page.main.index.scene

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.cnav.SceneTinyTitleView
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.openSceneMpass
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.verifySceneName
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.app.ui.page.alert.ScenePreviewResultDialog
import com.sydanor.app.ui.page.alert.SelectSceneBgDialog
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BleCmdResult
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_scene_create)
class SceneCreateFragment : BaseVmFragment() {

    @BindView(R.id.scene_name)
    lateinit var uiSceneName: TextView

    @BindView(R.id.scene_device_list)
    lateinit var uiList: RecyclerView

    @BindView(R.id.scene_save)
    lateinit var uiButton: RadiusButton

    @BindView(R.id.scene_bg)
    lateinit var uiSceneBg: ImageView

    val SceneNewPo_linshi = SceneNewPo()
    /**
     * Created lazily on first access, which happens in onLazyLoad when it is attached to the
     * RecyclerView.
     */
    val listAdapter by lazy { SelectDeviceAdapter() }
    /**
     * Keyed by deviceId; only entries whose value is true count as selected for the list, preview,
     * save and listener removal. The same map instance is passed to SceneAddDeviceFragment, so its
     * edits show up when onResume rebuilds the list.
     */
    private var selectMap = mutableMapOf<String, Boolean>()
    /**
     * Latest property map per deviceId, written by the three listeners below; a newer report for
     * the same device replaces the older one.
     */
    private var payloads = mutableMapOf<String, Map<String, Any>>()
    /**
     * Starts at 1 to match the background resource set for "1" in onLazyLoad, and is sent as a
     * string when saving.
     */
    private var currentSelectBgIndex: Int = 1
    /**
     * Stays empty until a name passes verifySceneName in the edit dialog; save runs the same check
     * again, so an unset name blocks saving.
     */
    private var sceneName: String = ""

    //预览点击节流
    var lastOperationTime : Long = 0
    /**
     * Set by preview and read by the open-state observer in convert to decide whether status text
     * may change; that observer clears it one second after its first update.
     */
    var isCanUpDataOn_SceneCreateFragment : Boolean = false


    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text536), getString(R.string.app_text40063))
        // The initial image uses key "1", consistent with the default currentSelectBgIndex.
        uiSceneBg.setImageResource(SceneUtils.getSceneRes("1"))
        uiList.run {
            adapter = listAdapter
            // selectMap starts empty, so the first list is empty and the empty view below is
            // shown.
            listAdapter.setNewInstance(getSelectDevices())
            layoutManager = LinearLayoutManager(context)
            listAdapter.isUseEmpty = true
            // The empty view is inflated against this RecyclerView without attaching it, and
            // tapping it opens the same device picker as scene_add.
            listAdapter.setEmptyView(LayoutInflater
                .from(context)
                .inflate(R.layout.item_scene_head_dash, this, false)
                .apply {
                    setOnClickListener { skipToFragment(SceneAddDeviceFragment(selectMap)) }
                })
        }
    }


    @OnClick(R.id.scene_preview)
    fun onClickPreviewEffect() {

        //1500毫秒内重复点击无效
        val currentTime = System.currentTimeMillis()
        // Example: clicks at 10000 ms and 11200 ms differ by 1200, so the second is dropped; since
        // lastOperationTime is not updated on a drop, a click at 11600 ms (1600 after) is
        // accepted.
        if (currentTime - lastOperationTime < 1500) {
            return // 当前点击与上一次点击的间隔过短，忽略本次点击
        }
        lastOperationTime = currentTime // 更新上一次点击的时间戳

        // A map such as {a=false} yields an empty result here and shows the alert instead of
        // previewing.
        val selectDeice = selectMap.filter { it.value }
        if (selectDeice.isEmpty()) {
            AlertDialog(requireContext(), dialogContent = getString(R.string.app_text542)).showPopupWindow()
            return
        }

        // The name is copied into the shared scene before sending; preview does not run
        // verifySceneName, so it may still be empty here.
        SceneUtils.scenes_NewPo_linshi.setSceneName(sceneName)

        if(SceneUtils.scenes_NewPo_linshi.deviceEndpoint.size>0){
            for(i in 0 until SceneUtils.scenes_NewPo_linshi.deviceEndpoint.size){
            }
        }
        if(SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.size>0){
            for(i in 0 until SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.size){
            }
        }

        // Raised before the coroutine starts so that open-state changes caused by the preview
        // commands refresh the row status text.
        isCanUpDataOn_SceneCreateFragment = true

        // The loading dialog is shown in onStart and hidden in onFinally whatever the outcome; no
        // onError handler is passed for preview.
        rxLifeScope.launch({
            sendAllCmdOrder(SceneUtils.scenes_NewPo_linshi)

            //延迟1.5秒后再显示预览结果
            withContext(Dispatchers.IO) {
                // The result dialog opens 1.5 s after the commands were sent; delay suspends
                // rather than blocking a thread.
                delay(1500)
            }

            ScenePreviewResultDialog(this@SceneCreateFragment,SceneUtils.scenes_NewPo_linshi ).showPopupWindow()

        }, onStart = {
            showLoadingDialog(enableBackpressed = false)
        }, onFinally = {
            hideLoadingDialog()
        })

        // This runs right after launch returns, not after the preview coroutine finishes.
        mainVM.updateSceneList()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up devices added or removed in SceneAddDeviceFragment.
        listAdapter.setNewInstance(getSelectDevices())
    }

    /**
     * Walks every device known to DeviceManage in its order and keeps those marked true, so ids in
     * selectMap that DeviceManage does not know produce no row.
     */
    fun getSelectDevices(): MutableList<Device> {
        return DeviceManage.getAllDevice()
            .filter { selectMap[it.deviceId] == true }
            .toMutableList()
    }

    @OnClick(R.id.scene_add)
    fun onClickAdd() {
        skipToFragment(SceneAddDeviceFragment(selectMap))
    }

    @OnClick(R.id.scene_name_con)
    fun onClickNameCon() {
        // An invalid name shows the message from verifySceneName and keeps the previous name; a
        // valid one updates both the stored field and the label.
        EditDialog(this,
            title = getString(R.string.app_text532),
            rightClick = {
                //判断场景名称是否非法
                val result = verifySceneName(it)
                if (result != null) {
                    ToastUtils.show(result)
                } else {
                    sceneName = it
                    uiSceneName.text = it
                }
            }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.scene_bg)
    fun onClickSceneBg() {
        // The dialog receives the current index to preselect; its callback stores the new index
        // and loads the image for its string form.
        SelectSceneBgDialog(this, currentSelectBgIndex) {
            currentSelectBgIndex = it
            uiSceneBg.setImageResource(SceneUtils.getSceneRes(it.toString()))
        }.showPopupWindow()
    }

    @PreventQuickOnClick(R.id.scene_save)
    fun onClickSceneSave() {
        // verifySceneName returns null when the name is acceptable, otherwise the message to show.
        val result = verifySceneName(sceneName)
        if (result != null) {
            ToastUtils.show(result)
            return
        }

        val selectDeice = selectMap.filter { it.value }
        // The filtered map is never null, so this behaves as an emptiness check.
        if (selectDeice.isNullOrEmpty()) {
            AlertDialog(requireContext(), dialogContent = getString(R.string.app_text542)).showPopupWindow()
            return
        }
        rxLifeScope.launch({
            withTimeout(15000L) {
                withContext(Dispatchers.IO) {
                }
            }

            // The endpoint lists are read from the shared scene at this point and turned into
            // arrays when the request is built.
            val deviceEndpoint: List<SceneNewPo.DeviceEndpointItem> = SceneUtils.scenes_NewPo_linshi.deviceEndpoint
            val deviceGroupEndpoint: List<SceneNewPo.GroupEndpointItem> = SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint

            for(i in 0 until SceneUtils.scenes_NewPo_linshi.deviceEndpoint.size){
            }
            if(SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.size>0){
                for(i in 0 until SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.size){
                }
            }

            // If the request takes longer than 15 s, a TimeoutCancellationException is thrown and
            // mapped to its own message in onError; the 20 s loading dialog outlasts this limit.
            withTimeout(15000L) {
                repository.toCreateScene(
                    sceneName,
                    currentSelectBgIndex.toString(),
                    deviceEndpoint.toTypedArray(),
                    deviceGroupEndpoint.toTypedArray()
                ).await()
            }

            // On success the user is told, the main scene list is refreshed and the hosting
            // activity is closed.
            ToastUtils.show(getString(R.string.app_text538))
            mainVM.updateSceneList()
            activity?.finish()
        }, onError = {
            if (it is ParseException) {
                ToastUtils.show(it.message)
            } else if (it is TimeoutCancellationException) {
                ToastUtils.show(getString(R.string.app_text539))
            } else {
                ToastUtils.show(it.message)
            }
        }, onStart = {
            showLoadingDialog(20000L, enableBackpressed = false)
        }, onFinally = {
            hideLoadingDialog()
        })
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the three listener lambdas for each id still marked selected when the view is
        // destroyed.
        selectMap.filter { it.value }.forEach {
            NetApi.rmBleCmdResultListener(it.key, bleListener)
            NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
            NetApi.rmServerSendMessageToClientListener(it.key, serverListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    //设备选择状态监听蓝牙状态变化
    val bleListener: (Int, BleCmdResult, Device) -> Unit = { cmd: Int, result: BleCmdResult, device: Device ->
        when (cmd) {
            // Commands 10 and 2 are handled; every other command code is ignored.
            10, 2 -> {
                val data = result as BleCmd2Or3Or10Result
                // A null property map leaves any earlier payload for the device in place.
                data.propertys?.also { payloads[device.deviceId!!] = it }
            }
        }
    }

    //设备选择状态监听局域网云端状态变化
    val wifiListener: (JSONObject, Device) -> Unit = { data: JSONObject, device: Device ->
        data.getJSONObject("msg")?.getJSONObject("data")?.also { payloads[device.deviceId!!] = it }
    }
    //设备选择状态监听服务器状态变化
    val serverListener: (Map<String, String>, Device) -> Unit = { data: Map<String, String>, device: Device ->
        data["message"]?.let {
            // The server message is a JSON string; a record without "message" is skipped.
            val json = JSONObject.parseObject(it)
            // fastjson's getIntValue yields 0 for a missing key, so only messages with cmd 2
            // update the payload.
            if (json.getIntValue("cmd") == 2) {
                val msg = json.getJSONObject("msg")
                msg?.getJSONObject("data")?.also { payloads[device.deviceId!!] = it }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the shared scene fresh empty endpoint lists so a new scene carries no actions from
        // an earlier screen; the row dialogs later remove entries from these lists in place.
        SceneUtils.scenes_NewPo_linshi.setDeviceEndpoint( ArrayList())
        SceneUtils.scenes_NewPo_linshi.setDeviceGroupEndpoint( ArrayList())
    }


    /**
     * boundDevice records which device this recycled holder currently shows, so observers
     * registered by earlier binds can tell when they are stale.
     */
    inner class SelectViewHolder(view: View) : ZqsBaseViewHolder<Device>(view) {
        var uiIcon: ImageView = itemView.findViewById<ImageView>(R.id.item_scene_device_image)
        var uiName: TextView = itemView.findViewById<TextView>(R.id.item_secne_setting_device_name)
        var uiStatus: TextView = itemView.findViewById<TextView>(R.id.item_secne_status)
        var uiMask: View = itemView.findViewById<View>(R.id.index_device_list_mask)
        val uiDeviceCon: View = view.findViewById<View>(R.id.device_item_con)
        val uiGroup: View = view.findViewById<View>(R.id.group_iv)
        var boundDevice: Device? = null

        override fun bind(device: Device, position: Int) {
            super.bind(device, position)
            GlideApp.with(itemView).load(device.deviceModelIcon).into(uiIcon)
            uiName.text = device.deviceName
            // checkOpen == 1 selects the first text and any other value the second; convert may
            // then override it from the endpoint payload.
            uiStatus.text =
                if (device.checkOpen == 1) getResString(R.string.app_text530) else getResString(
                    R.string.app_text531
                )

            // Confirming removes the id from selectMap, drops the first endpoint whose deviceId
            // matches and the first group endpoint whose groupId equals this deviceId, then
            // rebuilds the list.
            uiDeviceCon.setOnLongClickListener {
                ComfirmDialog(
                    itemView.context,
                    dialogContent = getResString(R.string.device_list_fragment_text3),
                    rightColor = getResColor(R.color.app_colo2),
                    rightClick = {

                        val mData_Scene = SceneUtils.scenes_NewPo_linshi

                        selectMap.remove(device.deviceId)

                        //同时从场景数据中删除该设备
                        if (mData_Scene?.deviceEndpoint?.size!! > 0) {

                            val item = mData_Scene?.deviceEndpoint?.firstOrNull { it.deviceId == device.deviceId }
                            if (item != null) {
                                mData_Scene?.deviceEndpoint?.remove(item)
                            }
                        }

                        if (mData_Scene?.deviceGroupEndpoint?.size!! > 0) {

                            val item = mData_Scene?.deviceGroupEndpoint?.firstOrNull { it.groupId == device.deviceId }
                            if (item != null) {
                                mData_Scene?.deviceGroupEndpoint?.remove(item)
                            }
                        }

                        listAdapter.setNewInstance(getSelectDevices())


                    }).showPopupWindow()
                // Returning true consumes the long press so no click follows it.
                true
            }
            //设备离线遮罩
            uiMask.setOnLongClickListener {
                // Like the long press on the item body, this drops the selection and the
                // device's scene endpoint entries.
                ComfirmDialog(
                    itemView.context,
                    dialogContent = getResString(R.string.device_list_fragment_text3),
                    rightColor = getResColor(R.color.app_colo2),
                    rightClick = {
                        selectMap.remove(device.deviceId)
                        val mData_Scene = SceneUtils.scenes_NewPo_linshi
                        mData_Scene.deviceEndpoint.firstOrNull { it.deviceId == device.deviceId }?.let { mData_Scene.deviceEndpoint.remove(it) }
                        mData_Scene.deviceGroupEndpoint.firstOrNull { it.groupId == device.deviceId }?.let { mData_Scene.deviceGroupEndpoint.remove(it) }
                        listAdapter.setNewInstance(getSelectDevices())
                    }).showPopupWindow()
                // Consumes the long press on the mask as well.
                true
            }
            // Taps act only for online devices; for offline ones nothing happens.
            uiDeviceCon.setOnClickListener {
                if (device.checkOnline == 1) {
                    //设置进入单个设备上场景的下发设备参数
                    device.isfromSceneCreate = "SceneCreate"

                    // The title view's callback asks for confirmation, and leftClick removes this
                    // device's endpoint entries while leaving it selected in selectMap.
                    val data_tinyTitleView = SceneTinyTitleView(itemView.context, false) {
                        ComfirmDialog(requireContext(), dialogContent = getString(R.string.app_text2033), leftClick = {
                            val mData_Scene = SceneUtils.scenes_NewPo_linshi
                            val item = mData_Scene.deviceEndpoint.firstOrNull { it.deviceId == device.deviceId }
                            if (item != null) {
                                mData_Scene.deviceEndpoint.remove(item)
                            }
                            mData_Scene.deviceGroupEndpoint.firstOrNull { it.groupId == device.deviceId }?.let { mData_Scene.deviceGroupEndpoint.remove(it) }
                        }).showPopupWindow()
                    }
                    device.openSceneMpass(data_tinyTitleView)
                }
            }
            //离线时显示遮罩
            if (device.checkOnline == 1) {
                uiMask.visibility = View.GONE
            }else{
                uiMask.visibility = View.VISIBLE
            }
            // Group devices are flagged the same way and show the group marker; their scene
            // entries are matched by groupId equal to this deviceId.
            if (device is GroupDevice) {
                device.isfromSceneCreate = "SceneCreate"
                uiGroup.visibility = View.VISIBLE
            } else {
                uiGroup.visibility = View.GONE
            }
        }
    }

    inner class SelectDeviceAdapter : ZqsBaseQuickAdapter<Device, SelectViewHolder>() {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder {
            return SelectViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_scene_device_list, parent, false)
            )
        }

        override fun convert(holder: SelectViewHolder, device: Device) {
            super.convert(holder, device)
            // Assigned before the observers are added so their guard compares against the latest
            // bind of this holder.
            holder.boundDevice = device

            // Removing this screen's observers by the deviceId tag before adding new ones keeps
            // each rebind from stacking another pair for the same device.
            device.openObverse.deleteObserverByTag(device.deviceId)
            device.onlineObverse.deleteObserverByTag(device.deviceId)

            // Both observers are tied to the fragment lifecycle and update this holder's views
            // while the holder is still bound to this device.
            device.onlineObverse.addObserver(lifecycle, device.deviceId){ _, _ ->
                if (holder.boundDevice !== device) return@addObserver

                if (device.checkOnline == 1) {
                    holder.uiMask.visibility = View.GONE
                }else{
                    holder.uiMask.visibility = View.VISIBLE
                }
            }

            //设备开关状态监听
            device.openObverse.addObserver(lifecycle, device.deviceId) { _, value ->
                if (holder.boundDevice !== device) return@addObserver

                //预览后1秒内才更新开关状态
                if (isCanUpDataOn_SceneCreateFragment) {

                    // Only while the preview flag is set; each change seen during that window
                    // launches its own one-second timer that clears the flag.
                    holder.uiStatus.text =
                        if (device.checkOpen == 1) getResString(R.string.app_text530) else getResString(
                            R.string.app_text531
                        )
                    rxLifeScope.launch {
                        withContext(Dispatchers.IO) {
                            // The flag is cleared after one second from an IO thread.
                            delay(1000)
                            isCanUpDataOn_SceneCreateFragment = false
                        }
                    }
                }
            }

            // A stored payload overrides the checkOpen text: if its text contains "\"1\":1" the
            // first status string is used, if it contains "\"1\":0" the second, otherwise the bind
            // text stays. Group entries are checked after device entries, so a group match wins
            // when both exist.
            SceneUtils.scenes_NewPo_linshi.apply{

                //先找单控
                if(SceneUtils.scenes_NewPo_linshi.deviceEndpoint.size > 0){
                    val item = SceneUtils.scenes_NewPo_linshi.deviceEndpoint?.firstOrNull { it.deviceId == device.deviceId }
                    if (item != null) {

                        if(item.payload.toString().contains("\"1\":1")){
                            holder.uiStatus.text = getResString(R.string.app_text530)
                        }
                        else if(item.payload.toString().contains("\"1\":0")){
                            holder.uiStatus.text = getResString(R.string.app_text531)
                        }
                    }
                }

                //再找群控
                if(SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.size > 0){
                    val item = SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint?.firstOrNull { it.groupId == device.deviceId }
                    if (item != null) {
                        if(item.payload.toString().contains("\"1\":1")){
                            holder.uiStatus.text = getResString(R.string.app_text530)
                        }
                        else if(item.payload.toString().contains("\"1\":0")){
                            holder.uiStatus.text = getResString(R.string.app_text531)
                        }
                    }
                }

            }
        }


    }

    /**
     * A null scene sends nothing; otherwise every command is delegated to
     * SceneUtils.sendAllCmdOrder.
     */
    private fun sendAllCmdOrder(mData_Scene : SceneNewPo?) {
        mData_Scene?.let { SceneUtils.sendAllCmdOrder(it) }
    }

    /**
     * 判断场景是不是所有设备都是离线的状态；
     * @param mData_Scene
     * return 真：设备都是离线；假：设备有在线的
     * */
    private fun deviceIsAllOffline(mData_Scene : SceneNewPo):Boolean{
        val filterDeviceEndpoint =  mData_Scene.deviceEndpoint.filter(
            {
                DeviceManage.findDeviceById(it.deviceId)?.let {
                    return@let it.checkOnline == 1
                } ?: false
            }
        )

        if(filterDeviceEndpoint.isNullOrEmpty()){
            val filterDeviceGroupEndpoint =  mData_Scene.deviceGroupEndpoint.filter(
                {
                        filter_isOffLine ->
                    val groupDevice = DeviceManage.findDeviceById(filter_isOffLine.groupId)
                    if (groupDevice != null) {
                        return@filter groupDevice.checkOnline == 1
                    } else {
                        return@filter false
                    }
                }
            )
            if(filterDeviceGroupEndpoint.isNullOrEmpty()){
                return true
            }
        }
        //有在线的设备或群组
        return false

    }


}
