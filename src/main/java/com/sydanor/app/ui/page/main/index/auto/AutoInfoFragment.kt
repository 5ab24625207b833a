/*
 * Edits an existing automation mission: onLazyLoad takes the MissionsPo from the constructor or
 * from saved state, hands it to AutoUtils and copies its directions into
 * AutoUtils.missions_NewPo_linshi, and updateUI rebuilds the condition, timer and action rows from
 * AutoUtils lists on every resume. Rows open editor pages through SkipUtils or dialogs, and those
 * share data with this fragment through the static state in AutoUtils and SceneUtils. onCreate
 * must reset the shared directions list before onLazyLoad fills it, and onDestroy clears
 * AutoUtils. The header button and onClickPreview2 turn the directions into a SceneNewPo sent by
 * SceneUtils, while onClickSave writes the name and and/or choice back into missions and runs
 * SaveAutoUpdater.
 */
package com.sydanor.app.ui.page.main.index.auto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.cnav.AutoTinyTitleView
import com.sydanor.app.lib.mpaas.cnav.SceneTinyTitleView
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.ConditionModel
import com.sydanor.app.lib.utils.DirectionModel
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.OnClicks
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.openSceneMpass
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.verifyAutoForm
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.AutoAddActionDialog
import com.sydanor.app.ui.page.alert.AutoAddConditionDialog
import com.sydanor.app.ui.page.alert.AutoSelectConditionDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.app.ui.page.main.index.auto.action.ActionSceneFragment
import com.sydanor.app.ui.page.main.index.auto.condition.ConditionPage1Fragment
import com.sydanor.app.ui.page.main.index.auto.condition.ConditionPage2Fragment
import com.sydanor.app.ui.page.main.index.auto.condition.TimeConditionFragment
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.sydanor.net.device.DeviceManage
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils

/**
 * Layout comes from the LayoutId annotation; the no-argument constructor is what the framework
 * uses on recreation, in which case missions is only filled from saved state in onLazyLoad.
 */
@LayoutId(R.layout.fragment_auto_info)
class AutoInfoFragment() : BaseVmFragment() {
    /**
     * Shown name; updateUI refreshes it from missions.name until the user edits it, and the first
     * timer's text fills it when it is blank.
     */
    var name: String? = ""
    /**
     * These views are lateinit, so touching one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    @BindView(R.id.auto_condition_name)
    lateinit var uiName: TextView

    @BindView(R.id.condition_list_con)
    lateinit var uiCondition: ViewGroup

    @BindView(R.id.condition_tip)
    lateinit var uiConditionTip: View

    @BindView(R.id.condition_and_or)
    lateinit var uiConditionAndOr: TextView

    @BindView(R.id.action_list_con)
    lateinit var uiDirection: ViewGroup

    @BindView(R.id.direction_tip)
    lateinit var uiDirectionTip: View

    /**
     * Used in onLazyLoad as the button that builds and runs a scene from the current actions.
     */
    @BindView(R.id.head_right_text)
    lateinit var uiOnClick: TextView


    /**
     * Value returned by AutoSelectConditionDialog; starts as "0".
     */
    private var fullfill: String = "0"
    /**
     * Both flags stop updateUI from overwriting a user's edit with the mission's stored values
     * when the fragment resumes.
     */
    private var nameEdited = false
    private var fullfillPicked = false
    /**
     * Set by the secondary constructor or from saved state in onLazyLoad; reading it before either
     * happens throws.
     */
    lateinit var missions: MissionsPo

    constructor(missions: MissionsPo) : this() {
        this.missions = missions
    }

    override  fun onLazyLoad(){
        super.onLazyLoad()
        // Placeholder title; it is replaced below once the mission is known to have a non-empty
        // name.
        setHeadCommonTvHeadEvent(
            "编辑自动化",
            getString(R.string.app_text40063)
        )

        // Saved state wins over the constructor value: the "missions" JSON written by
        // onSaveInstanceState is parsed with fastjson back into a MissionsPo.
        val instanceState=this.instanceState
        if (instanceState != null) {
            val missionss = JSONObject.parseObject(instanceState.getString("missions"))
            missions = missionss.toJavaObject(MissionsPo::class.java)
        }
        if(missions.name!=null&&missions.name.isNotEmpty())
            setHeadCommonTvHeadEvent(
                missions.name,
                getString(R.string.app_text40063)
            )


        ImmersionBar
            .with(this)
            .statusBarDarkFont(true)
            .statusBarView(view?.findViewById<View>(R.id.head_full_screen))
            .init()
        // Back arrow closes the whole hosting activity rather than popping a fragment.
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }

        // Puts AutoUtils into this mode and hands it the mission; updateUI later reads
        // autoConditionModels, timerModels and autoDirectionModels from AutoUtils.
        AutoUtils.isAutoInfo = true
        AutoUtils.initAutoModel(missions)
        // Each direction is copied field by field into a new DirectionsItem in the shared list, so
        // later payload rewrites touch these copies, not missions.directions.
        missions.directions?.forEach {
            AutoUtils.missions_NewPo_linshi.directions.add(
                MissionsPo.DirectionsItem().also { item ->
                    item.targetId = it.targetId
                    item.payload = it.payload
                    item.target = it.target
                    item.deviceName = it.deviceName
                }
            )
        }

        uiOnClick.setOnClickListener {
            // The guard checks AutoUtils.autoDirectionModels, while the scene below is built from
            // missions_NewPo_linshi.directions.
            if (AutoUtils.autoDirectionModels.isEmpty()) {
                ToastUtils.show(getResString(R.string.app_text2124))
                return@setOnClickListener
            }
            // A fresh SceneNewPo with three empty lists per press keeps endpoints from an earlier
            // press out of this one.
            SceneUtils.scenes_NewPo_linshi = SceneNewPo()
            SceneUtils.scenes_NewPo_linshi.deviceEndpoint = ArrayList<SceneNewPo.DeviceEndpointItem>()
            SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint = ArrayList<SceneNewPo.GroupEndpointItem>()
            SceneUtils.scenes_NewPo_linshi.aotuEndpoint = ArrayList<SceneNewPo.AotuEndpointItem>()
            SceneUtils.scenes_NewPo_linshi.sceneName = "" + uiName.text
            var isScene = false
            if (AutoUtils.missions_NewPo_linshi?.directions!!.size > 0) {
                // Mapping by target: 1 becomes a device endpoint keyed by deviceId, 2 a group
                // endpoint keyed by groupId, 3 a scene endpoint named by deviceName; anything else
                // hits continue. Example: targets [1, 4, 3] give one device endpoint and one scene
                // endpoint, and isScene ends true.
                for (i in 0 until AutoUtils.missions_NewPo_linshi.directions.size ) {
                    if(AutoUtils.missions_NewPo_linshi.directions[i].target == 1){
                        SceneUtils.scenes_NewPo_linshi.deviceEndpoint.add(
                            SceneNewPo.DeviceEndpointItem().also {item->
                                item.deviceId = AutoUtils.missions_NewPo_linshi.directions[i].targetId
                                item.payload = AutoUtils.missions_NewPo_linshi.directions[i].payload
                            }
                        )
                    }else if (AutoUtils.missions_NewPo_linshi.directions[i].target == 2){
                        SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.add(
                            SceneNewPo.GroupEndpointItem().also {item ->
                                item.groupId = AutoUtils.missions_NewPo_linshi.directions[i].targetId
                                item.payload = AutoUtils.missions_NewPo_linshi.directions[i].payload
                            }
                        )
                    }else if (AutoUtils.missions_NewPo_linshi.directions[i].target == 3){
                        SceneUtils.scenes_NewPo_linshi.aotuEndpoint.add(
                            SceneNewPo.AotuEndpointItem().also {item ->
                                item.aotuScenename = AutoUtils.missions_NewPo_linshi.directions[i].deviceName
                            }
                        )
                        // For target 3 the shared item's payload is replaced with an empty JSON
                        // object string inside a launched coroutine whose start shows a loading
                        // dialog.
                        rxLifeScope.launch(
                            {
                                AutoUtils.missions_NewPo_linshi.directions[i].payload = JSONObject().toString()
                            },{
                                it.printStackTrace()
                            },{
                                showLoadingDialog(title = "加载中")
                            },{
                            }
                        )
                    } else {
                        continue
                    }
                    // Reached only for targets 1 to 3, so isScene is true when at least one
                    // endpoint was added.
                    isScene = true
                }
            }

            // On finish the dialog title changes, and the dialog is hidden only when
            // AutoUtils.isAddTwoScene is false.
            if (isScene) {
                rxLifeScope.launch({
                    sendAllCmdOrder(SceneUtils.scenes_NewPo_linshi)
                }, onStart = {
                    showLoadingDialog(title = "")
                }, onFinally = {
                    showLoadingDialog(title = "正在添加场景")
                    if(!AutoUtils.isAddTwoScene) {
                        hideLoadingDialog()
                    }
                }
                )
            } else {
                // No direction matched targets 1 to 3, so nothing is sent and only the completion
                // toast shows.
                ToastUtils.show("自动化场景预览执行完成！")
            }

        }
    }
    /**
     * Rebuilding on resume shows changes made in pages opened through SkipUtils once the user
     * returns.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Rebuilds every row from AutoUtils each call; the row click and long-click handlers capture
     * the model they were built for.
     */
    fun updateUI() {
    //场景名称
        if (!nameEdited) name = missions.name
        uiName.text = name
    //满足所有条件 动态显示
        if (!fullfillPicked) uiConditionAndOr.setText(  if (missions.fullfill == 0) getString(R.string.app_text2028) else getString(
            R.string.app_text2032)
        )
//遍历条件
        uiCondition.removeAllViews()
        val conditionModels = AutoUtils.autoConditionModels
        val timerModels = AutoUtils.timerModels
        // The empty tip shows only when there are neither device conditions nor timers.
        if(conditionModels.isEmpty() && timerModels.isEmpty()){
            uiConditionTip.visibility=View.VISIBLE
        }else{
            uiConditionTip.visibility=View.GONE
        }

        for (model in conditionModels) {
            val condition = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition, uiCondition, false)
            condition.tag = model
            condition.setOnClickListener {
                clickConditionItem(model)
            }
            // Long press asks for confirmation, then removes the condition from AutoUtils and
            // rebuilds; returning true consumes the event so no click follows.
            condition.setOnLongClickListener {
                ComfirmDialog(
                    requireContext(),
                    dialogContent = getString(R.string.app_text2033),
                    rightClick = {
                        AutoUtils.rmCondition(model)
                        updateUI()
                    }).showPopupWindow()
                true
            }
            val uiIcon:ImageView?=condition.findViewById(R.id.condition_icon)
            if(uiIcon!=null){
                // Nonzero cndType takes its icon from AutoUtils.getWeatherIcon with keyName or an
                // empty string; zero uses the device model icon looked up by deviceId, which is
                // null if the device is not found.
                if( model.cndType != 0 ){
                    GlideApp.with(this)
                        .load(AutoUtils.getWeatherIcon(model.keyName ?: "")).into(uiIcon)
                }else{
                    GlideApp.with(this)
                        .load(DeviceManage.findDeviceById(model.deviceId)?.deviceModelIcon)
                        .into(uiIcon)
                }
            }
            val uiTitle:TextView?=condition.findViewById(R.id.auto_dev_name)
            if(uiTitle!=null){
                uiTitle.text=model.showText
            }
            uiCondition.addView(condition)
        }
        // Timers use their own row layout; a click opens TimeConditionFragment with
        // timer.copyModel.
        for ((index, timer) in timerModels.withIndex()) {
            val condition = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition3, uiCondition, false)
            condition.setOnClickListener {
                SkipUtils.skip(TimeConditionFragment(timer.copyModel))
            }
            condition.setOnLongClickListener {
                ComfirmDialog(
                    requireContext(),
                    dialogContent = getString(R.string.app_text2033),
                    rightClick = {
                        AutoUtils.rmTimer(timer)
                        updateUI()
                    }).showPopupWindow()
                true
            }
            val uiIcon:ImageView?=condition.findViewById(R.id.condition_icon)
            if(uiIcon!=null){
                GlideApp.with(this).load(R.mipmap.app_auto_time).into(uiIcon)
            }
            val uiTitle:TextView?=condition.findViewById(R.id.auto_dev_name)
            if(uiTitle!=null){
                uiTitle.text = timer.showText

                // With no name set, the first timer's text serves as the name
                if (index == 0 && name.isNullOrBlank()) {
                    name = timer.showText
                    uiName.text = timer.showText
                }
            }
            // The weeks label is filled only when the inflated layout has a week_name view.
            val uiWeeks:TextView?=condition.findViewById(R.id.week_name)
            if(uiWeeks!=null){
                uiWeeks.text=timer.showWeeksText
            }
            uiCondition.addView(condition)
        }
        uiDirection.removeAllViews()
        val directionModels = AutoUtils.autoDirectionModels
        if(directionModels.isEmpty()){
            uiDirectionTip.visibility=View.VISIBLE
        }else{
            uiDirectionTip.visibility=View.GONE
        }
        for (model in directionModels) {
            // Inflated with uiCondition only for layout parameters; attachToRoot is false, so the
            // row is added only to uiDirection below.
            val condition = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition, uiCondition, false)
            condition.setOnClickListener {
                clickDirectionItem(model)
            }
            // Deletion is handed to RemoveDirection, which is built and invoked at once with this
            // fragment.
            condition.setOnLongClickListener {
                ComfirmDialog(
                    requireContext(),
                    dialogContent = getString(R.string.app_text2033),
                    rightClick = {
                        RemoveDirection(model, this@AutoInfoFragment)()
                    }).showPopupWindow()
                true
            }
            val uiIcon:ImageView?=condition.findViewById(R.id.condition_icon)
            if(uiIcon!=null){
                // Icon by target: 1 or 2 use the device model icon for targetId, 3 uses the scene
                // image, and any other value the app logo.
                if(model.target!=1&&model.target!=2){
                    if(model.target==3){
                        GlideApp.with(this).load(R.mipmap.app_auto_scene)
                            .into(uiIcon)
                    }else GlideApp.with(this).load(R.mipmap.app_logo).into(uiIcon)
                }else GlideApp.with(this)
                    .load(DeviceManage.findDeviceById(model.targetId)?.deviceModelIcon).into(uiIcon)
            }
            val uiTitle:TextView?=condition.findViewById(R.id.auto_dev_name)
            if(uiTitle!=null){
                uiTitle.text=model.getShowName()
            }
            uiDirection.addView(condition)
        }
    }

    /**
     * 点击选中状态(对比某个设备状态)
     */
    private fun clickConditionItem(model: ConditionModel) {
        // valueType 1 opens ConditionPage1Fragment, any other value ConditionPage2Fragment, each
        // with model.copyModel.
        try {
            if(model.valueType==1){
                SkipUtils.skip(ConditionPage1Fragment(model.copyModel))
            }else{
                SkipUtils.skip(ConditionPage2Fragment(model.copyModel))
            }
        }catch (e:UninitializedPropertyAccessException){
            // If building the page reads an unassigned lateinit, the device model data is
            // refreshed by deviceModelId instead; the page is not opened afterwards, so the user
            // has to tap again, and a failed refresh shows a toast.
            if (model.deviceModelId != null) {
                rxLifeScope.launch({
                    ConditionModel.Companion.refreshModel(model.deviceModelId.toString())
                }, {
                    ToastUtils.show("请更新APP或关闭并重新打开APP后再试！")
                }, { showLoadingDialog(title = "加载中\uD83D\uDC4C") }, { hideLoadingDialog() })
            }
        }

    }

    /**
     * 点击执行命令(命令设备或组或场景)
     */
    private fun clickDirectionItem(model: DirectionModel) {
        // Target 1 is a device: it must exist and have checkOnline equal to 1, otherwise a toast
        // shows and nothing opens.
        if(model.target==1) {
            val device=DeviceManage.findDeviceById(model.targetId)
            if(device!=null){
                if (device.checkOnline != 1) {
                    ToastUtils.show(getString(R.string.app_text2016))
                    return
                }
                // The marker is set while the device panel is open and cleared in the title view's
                // callback, just before DirectionItemPropertyFetch reads the chosen properties.
                device.isfromAutoCreate = "AutoCreate"
                device.openSceneMpass(
                    AutoTinyTitleView(requireContext()) {
                        device.isfromAutoCreate = ""
                        DirectionItemPropertyFetch(this@AutoInfoFragment, device)()
                    }
                )
            }
        }
        else if(model.target==2)
        {
            // Target 2 is a group, also looked up through DeviceManage; unlike devices it has no
            // online check and uses SceneTinyTitleView with GroupPropertyFetch.
            val device = DeviceManage.findDeviceById(model.targetId)
            if(device!=null){
                device.isfromAutoCreate = "AutoCreate"
                device.openSceneMpass(
                    SceneTinyTitleView(requireContext()) {
                        device.isfromAutoCreate = ""
                        GroupPropertyFetch(this@AutoInfoFragment, device)()
                    }
                )

            }
        }
        else if (model.target == 3) {//自动化场景
            // Target 3 uses the cached scene list; when it is null the coroutine reads it again
            // and falls back to an empty list, showing a loading dialog meanwhile.
            val scene = SydaNorApplication.mainVM.screenListData.value
            if (scene != null) {
                SkipUtils.skip(ActionSceneFragment(scene, model))
            } else {
                rxLifeScope.launch({
                    val sceneList = SydaNorApplication.mainVM.screenListData.value ?: emptyList()
                    SkipUtils.skip(ActionSceneFragment(sceneList, model))
                }, {
                    ToastUtils.show(getResString(R.string.app_text53))
                }, {
                    showLoadingDialog(title = getString(R.string.app_text16))
                }, {
                    hideLoadingDialog()
                })
            }

        }
    }

    /**
     * 编辑名字
     */
    @OnClicks(OnClick(R.id.auto_condition_name_con), OnClick(R.id.auto_condition_name))
    fun onConditionEdit() {
        // Setting nameEdited keeps updateUI from restoring missions.name over the new text on the
        // next resume.
        EditDialog(
            fragment = this,
            title = getString(R.string.app_text168),
            content = name,
            rightClick = {
                name = it
                nameEdited = true
                uiName.text = it
            }).showPopupWindow()
    }

    /**
     * 选择条件
     */
    @OnClick(R.id.select_condition_con)
    fun onSelectCondition() {
        // Shows the dialog's text in the label; onClickSave later reads the label, not fullfill.
        AutoSelectConditionDialog(
            requireContext()
        ) { value, text ->
            uiConditionAndOr.text = text
            fullfill = value
            fullfillPicked = true
        }.showPopupWindow()
    }


    /**
     * 增加条件
     */
    @OnClicks(OnClick(R.id.add_condition_sel_con), OnClick(R.id.condition_tip))
    fun onAddCondition() {
        // The dialog adds conditions through its own flow; the list here refreshes when this
        // fragment resumes.
        AutoAddConditionDialog(requireContext())
            .showPopupWindow()
    }

    /**
     * 增加执行
     */
    @OnClicks(OnClick(R.id.add_action_sel_con), OnClick(R.id.direction_tip))
    fun onAddAction() {
        AutoAddActionDialog(requireContext())
            .showPopupWindow()
    }


    /**
     * Builds one JSON object per shared direction with keys target, target_id and payload.
     * Example: a target 3 item always gets the string "{}" as payload, while a target 1 item keeps
     * its own payload.
     */
    fun getNewPoArrays(): JSONArray {
        val newPoList = JSONArray()
        AutoUtils.missions_NewPo_linshi.directions.forEach {
            val itemStringObject = JSONObject()
            itemStringObject["target"] = it.target
            itemStringObject["target_id"] = it.targetId
            if(it.target == 3){
                itemStringObject["payload"] = JSONObject().toString()
            }else{
                itemStringObject["payload"] = it.payload
            }
            newPoList.add(itemStringObject)
        }
        return newPoList
    }



    /**
     * 保存
     */
    @OnClick(R.id.btn_auto_save)
    fun onClickSave() {
        // verifyAutoForm returns an error message or null; any message is shown and the save
        // stops.
        verifyAutoForm(name)?.also {
            ToastUtils.show(it)
            return
        }
        // Overlapping timers block the save with an alert instead of a request.
        if (AutoUtils.isTimerConflict()) {
            AlertDialog(requireContext(),
                dialogContent = getString(R.string.app_text2303),
                rightText = getString(R.string.app_text2302),).showPopupWindow()
            return
        }
            rxLifeScope.launch({

                // The label must hold exactly the app_text2028 string for 0; any other text,
                // including app_text2032, saves 1.
                missions.fullfill = if (uiConditionAndOr.text.toString() == getString(R.string.app_text2028)) 0 else 1
                missions.name = name

                // SaveAutoUpdater is built and invoked with this fragment; errors show a toast
                // with the message, and the finally step closes the activity after either outcome.
                SaveAutoUpdater(this@AutoInfoFragment)()
            }, {
                    ToastUtils.show("更新自动化错误：${it.message}")
            }, {
                showLoadingDialog(title = "正在更新自动化")
            }, {
                hideLoadingDialog()
                activity?.finish()
            })

    }


    /**
     * 场景预览
     */
    fun onClickPreview2() {

        // Same conversion as the header button, except that target 3 items are not added to the
        // scene; only their payload is reset.
        if (AutoUtils.autoDirectionModels.isEmpty()) {
            ToastUtils.show(getResString(R.string.app_text2124))
            return
        }
        SceneUtils.scenes_NewPo_linshi = SceneNewPo()
        SceneUtils.scenes_NewPo_linshi.deviceEndpoint = ArrayList<SceneNewPo.DeviceEndpointItem>()
        SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint = ArrayList<SceneNewPo.GroupEndpointItem>()
        SceneUtils.scenes_NewPo_linshi.sceneName = "" + uiName.text//场景名字

        if (AutoUtils.missions_NewPo_linshi?.directions!!.size > 0) {
            for (i in 0 until AutoUtils.missions_NewPo_linshi.directions.size ) {
                if(AutoUtils.missions_NewPo_linshi.directions[i].target == 1){ // 设备
                    SceneUtils.scenes_NewPo_linshi.deviceEndpoint.add(
                        SceneNewPo.DeviceEndpointItem().also {item->
                            item.deviceId = AutoUtils.missions_NewPo_linshi.directions[i].targetId
                            item.payload = AutoUtils.missions_NewPo_linshi.directions[i].payload
                        }
                    )
                }else if (AutoUtils.missions_NewPo_linshi.directions[i].target == 2){ // 分组
                    SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.add(
                        SceneNewPo.GroupEndpointItem().also {item ->
                            item.groupId = AutoUtils.missions_NewPo_linshi.directions[i].targetId
                            item.payload = AutoUtils.missions_NewPo_linshi.directions[i].payload
                        }
                    )
                }else if (AutoUtils.missions_NewPo_linshi.directions[i].target == 3){ // 自动化
                    rxLifeScope.launch(
                        {
                            AutoUtils.missions_NewPo_linshi.directions[i].payload = JSONObject().toString()
                        },{it.printStackTrace()},{
                            showLoadingDialog(title = "加载中")
                        },{
                        }
                    )
                } else {
                    continue
                }
            }

        }
        // The loading dialog starts with app_text16; in the finally step an empty scene leads to a
        // call with null.
        rxLifeScope.launch({
            sendAllCmdOrder(SceneUtils.scenes_NewPo_linshi)
        }, onStart = {
            showLoadingDialog(title = getString(R.string.app_text16))
        }, onFinally = {
            if (SceneUtils.scenes_NewPo_linshi.deviceEndpoint.size <= 0
                && SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint.size <= 0
                && SceneUtils.scenes_NewPo_linshi.aotuEndpoint.size <= 0) {
                sendAllCmdOrder(null)
            }
        }
        )
    }


    /**
     * Null is ignored; a non-null scene is forwarded to SceneUtils.sendAllCmdOrder.
     */
    fun sendAllCmdOrder(scenes: SceneNewPo?) {
        scenes?.let { SceneUtils.sendAllCmdOrder(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Captured before super runs, because of the reset noted below.
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        // Once missions is set it is saved as JSON; otherwise the previous bundle's string is
        // carried forward, so a second recreation before onLazyLoad runs still restores the
        // mission.
        if (::missions.isInitialized) {
            outState.putString("missions", missions.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            outState.putString("missions", restoredState?.getString("missions"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears AutoUtils' shared data when this screen is destroyed, so the next automation page
        // does not start from it.
        AutoUtils.clearData()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh list before onLazyLoad copies this mission's directions keeps entries from an
        // earlier automation out of the preview and out of getNewPoArrays.
        AutoUtils.missions_NewPo_linshi.directions=ArrayList<MissionsPo.DirectionsItem>()
    }
}
