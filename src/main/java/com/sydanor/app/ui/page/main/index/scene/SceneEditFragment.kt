/*
 * Edits an existing scene: it takes a SceneNewPo from its constructor or from a saved bundle, lets
 * the user rename it, pick a background index and add or remove devices, and then either saves the
 * edit through the repository or previews it on the devices. Selection is kept in two places that
 * move together. One is selectMap, keyed by device or group id. The other is the endpoint lists of
 * the shared SceneUtils.scenes_NewPo_linshi object, which onCreate empties, onLazyLoad fills from
 * the scene, and the adapter and delete dialogs read and trim. The list shows DeviceManage devices
 * marked true in selectMap and is rebuilt on resume and after each delete; onDestroy swaps in a
 * fresh shared SceneNewPo.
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
import com.sydanor.common.utils.toJson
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

/**
 * The one-argument constructor is used for a new edit; after re-creation through the no-argument
 * constructor, sceneNewPo stays unset until onLazyLoad parses it from instanceState.
 */
@LayoutId(R.layout.fragment_scene_edit)
class SceneEditFragment() : BaseVmFragment() {

    /**
     * Set to true when a preview starts; nothing in this class sets it back to false.
     */
    var isCanUpDataOn: Boolean = false

    /**
     * Reading it before assignment throws, which is why onSaveInstanceState checks isInitialized
     * first.
     */
    private lateinit var sceneNewPo: SceneNewPo

    constructor(sceneNewPo: SceneNewPo) : this() {
        this.sceneNewPo = sceneNewPo
    }

    /**
     * Writes the scene JSON, background index and edited name under the same keys onLazyLoad
     * reads. If the scene was never loaded, it copies those three values from the earlier bundle
     * instead, so a second save before onLazyLoad keeps them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        // 保存当前场景数据和 UI 状态
        if (::sceneNewPo.isInitialized) {
            outState.putString("sceneNewPo", sceneNewPo.toJson())
            outState.putInt("currentSelectBgIndex", currentSelectBgIndex)
            outState.putString("sceneName", sceneName)
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            restoredState?.let {
                outState.putString("sceneNewPo", it.getString("sceneNewPo"))
                // The -1 default matches the default onLazyLoad uses when reading this key.
                outState.putInt("currentSelectBgIndex", it.getInt("currentSelectBgIndex", -1))
                outState.putString("sceneName", it.getString("sceneName"))
            }
        }
    }

    @BindView(R.id.scene_save)
    lateinit var uiButton: RadiusButton

    @BindView(R.id.scene_device_list)
    lateinit var uiList: RecyclerView

    @BindView(R.id.scene_bg)
    lateinit var uiSceneBg: ImageView

    @BindView(R.id.scene_name)
    lateinit var uiSceneName: TextView


    /**
     * The edited name, which is the one sent on save; the header title keeps sceneNewPo.sceneName.
     */
    private lateinit var sceneName: String
    val listAdapter by lazy { SelectDeviceAdapter() }
    /**
     * Holds device ids and group ids; true means selected. It is passed to SceneAddDeviceFragment,
     * and onResume rebuilds the list from it.
     */
    internal val selectMap = mutableMapOf<String, Boolean>()
    /**
     * Filled by the three listeners below, keyed by deviceId, with the latest property data each
     * one received.
     */
    private val payloads = mutableMapOf<String, Map<String, Any>>()
    /**
     * Replaced in onLazyLoad by either the saved value or the scene's iconCode, and sent as a
     * string on save.
     */
    private var currentSelectBgIndex = 1

    /**
     * Restores or initialises name and background, marks every endpoint of the scene as selected,
     * copies it into the shared object, and then sets up the list.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()

        // A restored bundle takes priority over the constructor argument; the scene is rebuilt
        // from its fastjson text.
        instanceState?.let { bundle ->
            // 恢复场景数据
            sceneNewPo = JSONObject.parseObject(bundle.getString("sceneNewPo", ""))
                .toJavaObject(SceneNewPo::class.java)

            // 恢复 UI 状态
            currentSelectBgIndex = bundle.getInt("currentSelectBgIndex", -1)
            sceneName = bundle.getString("sceneName", "")
        }

        // On a fresh open, the name and background index come from the scene itself.
        if (instanceState == null) {
            sceneName = sceneNewPo.sceneName
            currentSelectBgIndex = sceneNewPo.iconCode
        }
        setHeadCommonTvHeadEvent(sceneNewPo.sceneName, getString(R.string.app_text40063))

        // 初始化 UI
        uiSceneName.text = sceneName
        // A fresh open uses the scene's own bgRes; a restored one maps the saved index through
        // getSceneRes, for example index 3 becomes getSceneRes("3").
        if (instanceState == null) {
            uiSceneBg.setImageResource(sceneNewPo.bgRes)
        } else {
            uiSceneBg.setImageResource(SceneUtils.getSceneRes(currentSelectBgIndex.toString()))
        }

        // 恢复设备选择状态
        sceneNewPo.deviceGroupEndpoint?.forEach {
            selectMap[it.groupId] = true
            SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.add(
                SceneNewPo.GroupEndpointItem().apply {
                    groupId = it.groupId
                    payload = it.payload
                }
            )
        }

        sceneNewPo.deviceEndpoint?.forEach {
            selectMap[it.deviceId] = true
            SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.add(
                SceneNewPo.DeviceEndpointItem().apply {
                    deviceId = it.deviceId
                    payload = it.payload
                }
            )
        }

        // 更新设备列表
        uiList.adapter = listAdapter
        // Only devices that DeviceManage returns are shown; ids that are selected but unknown to
        // it are not listed yet still count when saving.
        listAdapter.setNewInstance(getSelectDevices())
        uiList.layoutManager = LinearLayoutManager(uiList.context)

        // 设置空视图
        listAdapter.isUseEmpty = true
        // When nothing is selected, this dashed row fills the list, and tapping it opens the add
        // screen with the same map.
        val emptyView =
            LayoutInflater.from(uiList.context).inflate(R.layout.item_scene_head_dash, uiList, false)
        emptyView.setOnClickListener {
            skipToFragment(SceneAddDeviceFragment(selectMap))
        }
        listAdapter.setEmptyView(emptyView)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the rows so devices chosen on the add screen appear when this screen is shown
        // again.
        listAdapter.setNewInstance(getSelectDevices())
    }

    /**
     * Keeps DeviceManage's order and includes group devices, whose deviceId is the key the adapter
     * compares against groupId.
     */
    private fun getSelectDevices(): MutableList<Device> {
        return DeviceManage.getAllDevice().filter {
            selectMap[it.deviceId] == true
        }.toMutableList()
    }

    @OnClick(R.id.scene_add_txt)
    fun onClickAdd(){
        skipToFragment(SceneAddDeviceFragment(selectMap))
    }

    @OnClick(R.id.scene_name_con)
    fun onClickNameCon() {
        // An invalid name shows verifySceneName's message and keeps the old name; a valid one
        // replaces both the field and the label.
        EditDialog(
            this,
            title = getString(R.string.app_text532),
            content = sceneName,
            rightClick = { newName ->
                val verify = verifySceneName(newName)
                if (verify != null) {
                    ToastUtils.show(verify)
                } else {
                    sceneName = newName
                    uiSceneName.text = newName
                }
            }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.scene_bg)
    fun onClickSceneBg() {
        // The dialog opens at the current index, and its callback stores the new index and redraws
        // the image from it.
        SelectSceneBgDialog(
            this,
            currentSelectBgIndex,
            selectCallback = {
                currentSelectBgIndex = it
                uiSceneBg.setImageResource(SceneUtils.getSceneRes(it.toString()))
            },
        ).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.scene_save)
    fun onClickSceneSave() {
        // Saving requires a valid name and at least one entry set to true; each failure shows a
        // message and stops.
        val verify = verifySceneName(sceneName)
        if (verify != null) {
            ToastUtils.show(verify)
            return
        }
        // Only true entries are copied, so an id whose value is false counts as unselected.
        val selectDevices = mutableMapOf<String, Boolean>()
        selectMap.forEach {
            if (it.value) {
                selectDevices[it.key] = it.value
            }
        }
        if (selectDevices.values.isEmpty()) {
            AlertDialog(requireContext(), dialogContent = getString(R.string.app_text542))
                .showPopupWindow()
            return
        }
        // The launch arguments are, in order, the request block, the error handler, the start hook
        // (a loading dialog with a 20000 ms limit) and the finally hook.
        rxLifeScope.launch({
            // If the request takes longer than 15000 ms, it throws TimeoutCancellationException,
            // which the error handler turns into a fixed message.
            withTimeout(15000L) {
                val newPo = SceneUtils.scenes_NewPo_linshi!!
                // The endpoints come from the shared object rather than sceneNewPo, so the deletes
                // and payload changes made on this screen are what gets sent.
                val devArr = newPo.deviceEndpoint.toTypedArray()
                val groups = newPo.deviceGroupEndpoint.toTypedArray()
                repository.toEditScene(
                    sceneNewPo.sceneId.toString(),
                    sceneName,
                    currentSelectBgIndex.toString(),
                    devArr,
                    groups
                ).await()
            }
            // On success the scene list is refreshed and the hosting activity is closed.
            ToastUtils.show(getString(R.string.app_text540))
            mainVM.updateSceneList()
            activity?.finish()
        }, {
            if (it is ParseException) {
                ToastUtils.show(it.message)
            } else if (it is TimeoutCancellationException) {
                ToastUtils.show(getString(R.string.app_text539))
            } else {
                ToastUtils.show(it.message)
            }
        }, { showLoadingDialog(20000L) }, {
            hideLoadingDialog()
        })
    }


    /**
     * Binds each selected device, keeps its offline mask in step with an online observer, and then
     * lets a stored scene payload override the on/off text.
     */
    inner class SelectDeviceAdapter : ZqsBaseQuickAdapter<Device, SelectViewHolder>() {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder {
            return SelectViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_scene_device_list, parent, false)
            )
        }

        override fun convert(holder: SelectViewHolder, item: Device) {
            super.convert(holder, item)
            // A recycled holder gets a new boundDevice, so an observer left from its old item
            // returns early instead of changing the wrong row.
            holder.boundDevice = item
            // Observers tagged with this deviceId are removed before one is added, so rebinding
            // the same device does not pile up online observers.
            item.openObverse.deleteObserverByTag(item.deviceId)
            item.onlineObverse.deleteObserverByTag(item.deviceId)
            // The observer is tied to the fragment's lifecycle.
            item.onlineObverse.addObserver(this@SceneEditFragment.lifecycle, item.deviceId) { _, _ ->
                if (holder.boundDevice !== item) return@addObserver

                // 判断是否在线
                if (item.checkOnline == 1) {
                    holder.uiMask.visibility = View.GONE
                } else {
                    holder.uiMask.visibility = View.VISIBLE
                }
            }
            //设置item的开关状态
            holder.uiStatus.text =
                if (item.checkOpen == 1) getResString(R.string.app_text530) else getResString(R.string.app_text531)

            //场景开关状态设置
            if (SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.size > 0) {
                SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.find { it.deviceId == item.deviceId }
                    ?.let {
                        if (it.payload.toString().contains("\"1\":1")) {
                            holder.uiStatus.setText(getResString(R.string.app_text530))
                        } else if (it.payload.toString().contains("\"1\":0")) {
                            holder.uiStatus.setText(getResString(R.string.app_text531))
                        }

                    }
            }

            //场景开关状态设置
            if (SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.size > 0) {
                // Group endpoints are matched by comparing groupId to the row's deviceId.
                SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.find { it.groupId == item.deviceId }
                    ?.let {
                        if (it.payload.toString().contains("\"1\":1")) {
                            holder.uiStatus.setText(getResString(R.string.app_text530))
                        } else if (it.payload.toString().contains("\"1\":0")) {
                            holder.uiStatus.setText(getResString(R.string.app_text531))
                        }
                    }
            }

        }
    }

    /**
     * Looks up the row's views once; boundDevice is the last item bound, which the online observer
     * checks against.
     */
    inner class SelectViewHolder(view: View) : ZqsBaseViewHolder<Device>(view) {
        var uiIcon: ImageView = itemView.findViewById(R.id.item_scene_device_image)
        var uiName: TextView = itemView.findViewById(R.id.item_secne_setting_device_name)
        var uiStatus: TextView = itemView.findViewById(R.id.item_secne_status)
        var uiMask: View = itemView.findViewById(R.id.index_device_list_mask)

        val uiDeviceCon: View = view.findViewById(R.id.device_item_con)

        val uiGroup: View = view.findViewById(R.id.group_iv)
        var boundDevice: Device? = null


        /**
         * Sets the icon, name, status, group marker and mask from the item, and installs open and
         * delete handlers on every bind.
         */
        override fun bind(item: Device, position: Int) {
            super.bind(item, position)
            GlideApp.with(itemView).load(item.deviceModelIcon).into(uiIcon)
            uiName.text = item.deviceName
            uiStatus.text =
                if (item.checkOpen == 1) getResString(R.string.app_text530) else getResString(
                    R.string.app_text531
                )

            // Tags the device with "SceneCreate" and then calls openSceneMpass with a title view
            // whose callback does nothing.
            uiDeviceCon.setOnClickListener {
                item.isfromSceneCreate = "SceneCreate"

                item.openSceneMpass(SceneTinyTitleView(itemView.context, false) {})
            }


            // After confirmation, the id is removed from selectMap and any matching device or
            // group endpoint is removed from the shared object, then the list is rebuilt. It
            // returns true so the long press counts as handled.
            uiDeviceCon.setOnLongClickListener {
                ComfirmDialog(itemView.context, dialogContent = getResString(R.string.device_list_fragment_text3), rightClick = {
                    selectMap.remove(item.deviceId)
                    if (SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.size > 0) {
                        SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.find { it.deviceId == item.deviceId }
                            ?.let { SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.remove(it) }
                    }
                    if (SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.size > 0) {
                        SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.find { it.groupId == item.deviceId }
                            ?.let { SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.remove(it) }
                    }
                    listAdapter.setNewInstance(getSelectDevices())
                }, rightColor = getResColor(R.color.app_colo2)).showPopupWindow()

                true
            }

            // 点击确认执行删除逻辑
            uiMask.setOnLongClickListener {
                ComfirmDialog(itemView.context, dialogContent = getResString(R.string.device_list_fragment_text3), rightClick = {
                    selectMap.remove(item.deviceId)
                    SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.find { it.deviceId == item.deviceId }
                        ?.let { SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.remove(it) }
                    SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.find { it.groupId == item.deviceId }
                        ?.let { SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.remove(it) }
                    listAdapter.setNewInstance(getSelectDevices())
                }, rightColor = getResColor(R.color.app_colo2)).showPopupWindow()

                true
            }

            if (item.checkOnline == 1) {
                uiMask.visibility = View.GONE
            } else {
                uiMask.visibility = View.VISIBLE
            }
            // Only GroupDevice rows show the group marker.
            if (item is GroupDevice) {
                uiGroup.visibility = View.VISIBLE
            } else {
                uiGroup.visibility = View.GONE
            }


        }
    }


    /**
     * Stores properties only for cmd 2 or 10, casting the result to BleCmd2Or3Or10Result; a null
     * deviceId throws.
     */
    val bleListener: (Int, BleCmdResult, Device) -> Unit = { cmd, bytes, device ->
        if (cmd == 2 || cmd == 10) {
            (bytes as BleCmd2Or3Or10Result).propertys?.also { payloads[device.deviceId!!] = it }
        }
    }
    /**
     * Stores msg.data only when both objects are present.
     */
    val wifiListener: (JSONObject, Device) -> Unit = { jsonObject, device ->
        val dataJsonObject = jsonObject.getJSONObject("msg")?.getJSONObject("data")
        dataJsonObject?.let {
            payloads[device.deviceId!!] = it
        }
    }
    /**
     * Parses the "message" string and stores msg.data only when cmd is 2; other cmds are ignored.
     */
    val serverListener: (Map<String, String>, Device) -> Unit = { message, device ->
        message["message"]?.let { messageStr ->
            val json = JSONObject.parseObject(messageStr)
            val cmd = json.getIntValue("cmd")
            when (cmd) {
                2 -> {
                    json.getJSONObject("msg")?.let {
                        val data = it.getJSONObject("data")
                        data?.let {
                            payloads[device.deviceId!!] = data
                        }
                    }
                }
            }
        }
    }


    /**
     * Removes all three listeners for every id still marked true.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        selectMap.filter { it.value }.forEach {
            NetApi.rmBleCmdResultListener(it.key, bleListener)
            NetApi.rmWifiDeviceSendMessageToClientListener(it.key, wifiListener)
            NetApi.rmServerSendMessageToClientListener(it.key, serverListener)
        }
    }

    /**
     * The next screen starts from an empty shared scene; onCreate depends on this object not being
     * null.
     */
    override fun onDestroy() {
        super.onDestroy()
        SceneUtils.scenes_NewPo_linshi = SceneNewPo()

    }

    /**
     * Empties both endpoint lists before onLazyLoad copies the scene into them, so no endpoints
     * are left over from an earlier screen; a null shared object throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint = mutableListOf()
        SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint = mutableListOf()

    }

    // 定义最后操作时间变量
    var lastOperationTime = 0L

    // 预览效果 发送控制命令
    @OnClick(R.id.preview_tv)
    fun onClickPreviewEffect() {
        // 检查时间间隔
        val currentTime = System.currentTimeMillis()
        // Ignored taps do not update the time: with taps at 10000, 11000 and 11600 ms, the second
        // is dropped (1000 < 1500) and the third passes (1600).
        if (currentTime - lastOperationTime < 1500) { // 1.5秒内忽略操作
            return
        }
        lastOperationTime = currentTime
        val verify = verifySceneName(sceneName)
        if (verify != null) {
            ToastUtils.show(verify)
            return
        }
        val selectDevices = mutableMapOf<String, Boolean>()
        selectMap.forEach {
            if (it.value) {
                selectDevices[it.key] = it.value
            }
        }
        if (selectDevices.values.isEmpty()) {
            AlertDialog(requireContext(), dialogContent = getString(R.string.app_text542))
                .showPopupWindow()
            return
        }

        // The edited name is copied onto the shared object before it is sent and shown.
        SceneUtils.scenes_NewPo_linshi!!.sceneName = sceneName
        if (SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.size > 0) {
            for (i in 0 until SceneUtils.scenes_NewPo_linshi!!.deviceEndpoint.size) {
            }
        }
        if (SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.size > 0) {
            for (i in 0 until SceneUtils.scenes_NewPo_linshi!!.deviceGroupEndpoint.size) {
            }
        }

        isCanUpDataOn = true

        // Sends the commands for the shared scene, waits 1500 ms and then opens the result dialog;
        // back cannot close the loading dialog while this runs.
        rxLifeScope.launch({
            sendAllCmdOrder(SceneUtils.scenes_NewPo_linshi!!)

            withContext(Dispatchers.IO) {
                delay(1500)
            }

            // 显示控制结果列表 Dialog
           ScenePreviewResultDialog(this@SceneEditFragment, SceneUtils.scenes_NewPo_linshi!!).showPopupWindow()

        }, onStart = { showLoadingDialog(enableBackpressed = false) },
            onFinally = { hideLoadingDialog() }
        )

        // This runs right after launching, without waiting for the preview to finish.
        mainVM.updateSceneList()
    }

    /**
     * Passes straight to SceneUtils; the preview always calls it with the shared object.
     */
    private fun sendAllCmdOrder(sceneNewPo: SceneNewPo) {
        SceneUtils.sendAllCmdOrder(sceneNewPo)
    }


}
