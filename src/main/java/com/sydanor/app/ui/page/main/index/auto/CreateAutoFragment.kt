/*
 * Drives the screen for building and saving an automation rule: conditions, timers and actions are
 * all read from the shared AutoUtils state, which the dialogs and pages opened from here also
 * write to. Each onResume calls updateUI, which rebuilds both lists from that state, so edits made
 * on a pushed page show up on return. Tapping an action re-opens its device, group or scene
 * editor, and on save the result is merged into AutoUtils.missions_NewPo_linshi.directions, the
 * list that both the save and the preview read. onCreate starts that list empty and onDestroy
 * calls AutoUtils.clearData, so each visit to the page begins with no rule data. Saving posts the
 * assembled JSON through repository.toCreateAuto, and preview copies the actions into
 * SceneUtils.scenes_NewPo_linshi and sends them at once.
 */
package com.sydanor.app.ui.page.main.index.auto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.getRxLifeScope

import app.sydanor.app.R

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.mpaas.cnav.AutoTinyTitleView
import com.sydanor.app.lib.mpaas.cnav.SceneTinyTitleView
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.DirectionModel
import com.sydanor.app.lib.utils.GetDevicePropertyUtils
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
import com.sydanor.app.lib.utils.verifyAutoName
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.AuToSceneExecuteResultDialog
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
import com.sydanor.net.device.DeviceManage
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils

import java.util.ArrayList
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_auto_create)
class CreateAutoFragment : BaseVmFragment() {

    @BindView(R.id.condition_list_con)
    lateinit var uiCondition: ViewGroup
    @BindView(R.id.auto_condition_name)
    lateinit var uiName: TextView

    @BindView(R.id.action_list_con)
    lateinit var uiDirection: ViewGroup

    @BindView(R.id.condition_and_or)
    lateinit var uiConditionAndOr: TextView

    @BindView(R.id.condition_tip)
    lateinit var uiConditionTip: View

    @BindView(R.id.direction_tip)
    lateinit var uiDirectionTip: View

    /**
     * Rule name sent on save. It starts empty, and updateUI fills it from the first condition's
     * showText while it is still blank, so a name the user typed in onConditionEdit is never
     * overwritten.
     */
    private var name: String? = ""
    /**
     * Sent as the "switch" field of the create request. Nothing in this class changes it, so every
     * rule is created with 1.
     */
    private var switch: Int = 1


    /**
     * Sets the header texts, a dark-font status bar laid over head_full_screen, and a back button
     * that closes the whole activity rather than popping the fragment.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text40027), getString(R.string.app_text40063))
        val bar = ImmersionBar.with(this).statusBarDarkFont(true)
        bar.statusBarView(view?.findViewById<View>(R.id.head_full_screen)).init()
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }
        // Reset on each lazy load, so the shared flag does not carry over from an earlier page
        // that set it.
        AutoUtils.isAutoInfo = false
    }

    /**
     * Rebuilds three lists from scratch on each call: auto conditions, then timer conditions, both
     * into uiCondition, then actions into uiDirection. Deletions call it again at once, and
     * onResume calls it after returning from editor pages, so the views always mirror AutoUtils.
     */
    fun updateUI() {
        uiCondition.removeAllViews()
        val autoConditionModels = AutoUtils.autoConditionModels
        val timerModels = AutoUtils.timerModels
        // The empty-state tip shows only when there are no conditions of either kind; one timer
        // alone is enough to hide it.
        uiConditionTip.visibility = if (autoConditionModels.isEmpty() && timerModels.isEmpty()) View.VISIBLE else View.GONE
        for (x in autoConditionModels.indices) {
            val conditionItem = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition, uiCondition, false)
            val model = autoConditionModels[x]
            conditionItem.tag = model
            conditionItem.setOnClickListener {
                // A valueType of 1 opens ConditionPage1Fragment and any other value opens
                // ConditionPage2Fragment. Both get model.copyModel rather than model itself.
                if (model.valueType == 1) {
                    SkipUtils.skip(ConditionPage1Fragment(model.copyModel))
                } else {
                    SkipUtils.skip(ConditionPage2Fragment(model.copyModel))
                }
            }
            // Returning true marks the long press as handled, so the item's click listener does
            // not fire after it. The model is removed only when the user confirms the dialog.
            conditionItem.setOnLongClickListener {
                ComfirmDialog(requireContext(), dialogContent = getString(R.string.app_text2033), rightClick = {
                    AutoUtils.rmCondition(model)
                    updateUI()
                }).showPopupWindow()
                true
            }
            conditionItem.findViewById<ImageView>(R.id.condition_icon)?.let { iv ->
                if (model.cndType != 0) {
                    GlideApp.with(this).load(AutoUtils.getWeatherIcon(model.keyName ?: "")).into(iv)
                } else {
                    GlideApp.with(this).load(DeviceManage.findDeviceById(model.deviceId)?.deviceModelIcon).into(iv)
                }
            }
            conditionItem.findViewById<TextView>(R.id.auto_dev_name)?.let { tv ->
                tv.text = model.showText
                // Only the first item of each list can supply the default name. Example: with
                // conditions A, B and timer T, the name becomes A's text, and T's check finds it
                // no longer blank. If there are no conditions, T's text is used.
                if (x == 0 && name.isNullOrBlank()) {
                    name = model.showText
                    uiName.text = name
                }
            }
            uiCondition.addView(conditionItem)
        }

        // Timer rows use their own layout, always show the fixed time icon, and also fill
        // week_name from showWeeksText.
        for (x in timerModels.indices) {
            val conditionItem = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition3, uiCondition, false)
            val model = timerModels[x]
            conditionItem.setOnClickListener {
                SkipUtils.skip(TimeConditionFragment(model.copyModel))
            }
            conditionItem.setOnLongClickListener {
                ComfirmDialog(requireContext(), dialogContent = getString(R.string.app_text2033), rightClick = {
                    AutoUtils.rmTimer(model)
                    updateUI()
                }).showPopupWindow()
                true
            }
            conditionItem.findViewById<ImageView>(R.id.condition_icon)?.let { iv ->
                GlideApp.with(this).load(R.mipmap.app_auto_time).into(iv)
            }
            conditionItem.findViewById<TextView>(R.id.auto_dev_name)?.let { tv ->
                tv.text = model.showText
                if (x == 0 && name.isNullOrBlank()) {
                    name = model.showText
                    uiName.text = name
                }
            }
            conditionItem.findViewById<TextView>(R.id.week_name)?.let { tv ->
                tv.text = model.showWeeksText
            }
            uiCondition.addView(conditionItem)
        }

        // Action rows are rebuilt after the conditions, and their own tip follows only whether
        // autoDirectionModels is empty.
        uiDirection.removeAllViews()
        val autoDirectionModels = AutoUtils.autoDirectionModels
        if (autoDirectionModels.isEmpty()) {
            uiDirectionTip.visibility = View.VISIBLE
        } else {
            uiDirectionTip.visibility = View.GONE
        }
        for (x in autoDirectionModels.indices) {
            val directionItem = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition, uiCondition, false)
            val model = autoDirectionModels[x]
            directionItem.setOnClickListener {
                clickDirection(model)
            }
            directionItem.setOnLongClickListener {
                ComfirmDialog(requireContext(), dialogContent = getString(R.string.app_text2033), rightClick = {
                    AutoUtils.rmDirection(model)
                    // Drops every mission direction that shares this targetId, so it is left out of
                    // the save payload. This runs only when the user confirms.
                    if (AutoUtils.missions_NewPo_linshi!!.directions.size > 0) {
                        // walk backwards so removals do not shift the remaining indices
                        for (i in AutoUtils.missions_NewPo_linshi!!.directions.size - 1 downTo 0) {
                            // Matching is by targetId alone, so every mission entry for that
                            // device, group or scene is dropped together, whatever its target
                            // type.
                            if (AutoUtils.missions_NewPo_linshi!!.directions[i].targetId == model.targetId) {
                                AutoUtils.missions_NewPo_linshi!!.directions.remove(AutoUtils.missions_NewPo_linshi!!.directions[i])
                            }
                        }
                    }
                    updateUI()
                }).showPopupWindow()
                true
            }
            directionItem.findViewById<ImageView>(R.id.condition_icon)?.let { iv ->
                if (model.target == 1 || model.target == 2) {
                    GlideApp.with(this)
                        .load(DeviceManage.findDeviceById(model.targetId)?.deviceModelIcon)
                        .into(iv)
                } else if (model.target == 3) {
                    GlideApp.with(this).load(R.mipmap.app_auto_scene).into(iv)
                } else {
                    GlideApp.with(this).load(R.mipmap.app_logo).into(iv)
                }
            }
            directionItem.findViewById<TextView>(R.id.auto_dev_name)?.let { tv ->
                tv.text = model.getShowName()
            }
            uiDirection.addView(directionItem)
        }
    }

    private fun sendAllCmdOrder(mPo: SceneNewPo) {
        SceneUtils.sendAllCmdOrder(mPo)
    }

    /**
     * Re-opens the editor for an existing action. Target 1 is a device, target 2 goes through the
     * group property call, and target 3 is a scene picker. Any other target value does nothing.
     */
    private fun clickDirection(model: DirectionModel) {
        if (model.target == 1) {
            val device = DeviceManage.findDeviceById(model.targetId)
            if (device != null) {
                // An offline device (checkOnline other than 1) shows a toast, and its editor does
                // not open.
                if (device.checkOnline != 1) {
                    ToastUtils.show(getString(R.string.app_text2016))
                    return
                }
                device.isfromAutoCreate = "AutoCreate"
                // When the user saves in the title view, the device's current properties are
                // fetched. The callback then stores the resulting DirectionModel in AutoUtils,
                // merges its payload into the mission list and redraws the lists. The fetch shows
                // the loading dialog and reports errors as toasts.
                device.openSceneMpass(
                    AutoTinyTitleView(
                        requireContext(),
                        saveClickListener = {
                            GetDevicePropertyUtils.getDeviceProperty(
                                lifecycle,
                                device,
                                { directionModel, property ->
                                    AutoUtils.putDirection(directionModel)
                                    var isAdd = false
                                    AutoUtils.missions_NewPo_linshi?.directions?.apply {
                                        // isAdd becomes true if any entry already has this
                                        // targetId. An existing entry gets the new payload; only
                                        // a new target gets an item.
                                        for (item in this) {
                                            if (item.targetId == directionModel.targetId) {
                                                isAdd = true
                                                item.payload = directionModel.payload.toString()
                                            }
                                        }
                                    }
                                    // Reached only when no entry had this targetId. The new item
                                    // copies targetId, target and the payload as a string.
                                    if (!isAdd) {
                                        val item = MissionsPo.DirectionsItem()
                                        item.targetId = directionModel.targetId
                                        item.payload = directionModel.payload.toString()
                                        item.target = directionModel.target
                                        AutoUtils.missions_NewPo_linshi?.directions?.add(item)
                                    }
                                    updateUI()
                                },
                                { showLoadingDialog() },
                                { hideLoadingDialog() },
                                {
                                    ToastUtils.show(it.message)
                                }
                            )
                        })
                )
            }
        } else if (model.target == 2) {
            // A group target has no online check, and its property call gets no loading or error
            // callbacks. The merge into the mission list is the same as for devices.
            val device = DeviceManage.findDeviceById(model.targetId)
            if (device != null) {
                device.isfromAutoCreate = "AutoCreate"
                device.openSceneMpass(SceneTinyTitleView(requireContext(), saveClickListener = {
                    GetDevicePropertyUtils.getGroupPerperty(
                        lifecycle,
                        device,
                        { directionModel, property ->
                            AutoUtils.putDirection(directionModel)
                            var isAdd = false
                            AutoUtils.missions_NewPo_linshi?.directions?.apply {
                                for (item in this) {
                                    if (item.targetId == directionModel.targetId) {
                                        isAdd = true
                                        item.payload = directionModel.payload.toString()
                                    }
                                }
                            }
                            if (!isAdd) {
                                val item = MissionsPo.DirectionsItem()
                                item.targetId = directionModel.targetId
                                item.payload = directionModel.payload.toString()
                                item.target = directionModel.target
                                AutoUtils.missions_NewPo_linshi?.directions?.add(item)
                            }
                            updateUI()
                        }
                    )
                }))
            }
        } else if (model.target == 3) {
            // Uses the scene list already held by the main view model when there is one. Otherwise
            // the list is fetched once, stored through setSceneList for later taps, and then the
            // scene picker opens.
            val list = SydaNorApplication.mainVM.screenListData.value as List<SceneNewPo>?
            if (null != list) {
                SkipUtils.skip(ActionSceneFragment(list, model))
            } else {
                getRxLifeScope().launch(
                    {
                        repository.getSceneNewList().await().apply {
                            SydaNorApplication.mainVM.setSceneList(this)
                            SkipUtils.skip(ActionSceneFragment(this, model))
                        }
                    }, onError = {
                        ToastUtils.show(it.message)
                    }, onStart = {
                        showLoadingDialog()
                    }, onFinally = {
                        hideLoadingDialog()
                    }
                )
            }
        }
    }

    /**
     * Redraws on every return to the page, which is how changes made in the condition and action
     * pages get shown.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    @OnClicks(
        OnClick(R.id.auto_con_edit),
        OnClick(R.id.auto_con_edit2)
    )
    /**
     * The `?: { ... }()` form defines a lambda and calls it at once. It runs only when
     * verifyAutoName returns null, that is, when there is no error message. A message is shown as
     * a toast and the old name is kept.
     */
    fun onConditionEdit() {
        EditDialog(this, title = getString(R.string.app_text168), content = name, rightClick = {
            verifyAutoName(it)?.let { msg ->
                ToastUtils.show(msg)
            } ?: {
                name = it
                uiName.text = it
            }()
        }).showPopupWindow()
    }

    @OnClick(R.id.condition_and_layout)
    fun onSelectCondition() {
        // The chosen value goes into AutoUtils.fullfill, which is read again at save time. The
        // label only shows the matching name.
        AutoSelectConditionDialog(requireContext(), clickListener = { value, name ->
            AutoUtils.fullfill = value
            uiConditionAndOr.text = name
        }).showPopupWindow()
    }

    @OnClicks(
        OnClick(R.id.btn_condition_add),
        OnClick(R.id.auto_con_add)
    )
    fun onAddCondition() {
        AutoAddConditionDialog(requireContext()).showPopupWindow()
    }

    @OnClicks(
        OnClick(R.id.btn_action_add),
        OnClick(R.id.action_add)
    )
    fun onAddAction() {
        AutoAddActionDialog(requireContext()).showPopupWindow()
    }

    /**
     * Builds the "directions" array from the mission list, each entry with target, target_id and
     * payload. Scene entries (target 3) always send an empty JSON object as a string. Example:
     * {target 3, targetId "s1", payload "x"} becomes {"target":3,"target_id":"s1","payload":"{}"},
     * while device payloads are sent as stored.
     */
    fun getNewPoArrays(): JSONArray {
        val directions = JSONArray()
        for (item in AutoUtils.missions_NewPo_linshi.directions) {
            val direction = JSONObject()
            direction.put("target", item.target)
            direction.put("target_id", item.targetId)
            if (item.target == 3) {
                direction.put("payload", JSONObject().toString())
            } else {
                direction.put("payload", item.payload)
            }
            directions.add(direction)
        }
        return directions
    }

    @OnClick(R.id.btn_auto_save)
    fun onClickSave() {
        verifyAutoForm(name)?.let {
            ToastUtils.show(it)
            return
        }
        if (AutoUtils.isTimerConflict()) {
            AlertDialog(requireContext(), dialogContent = getString(R.string.app_text2303)
            , rightText = getString(R.string.app_text2302)).showPopupWindow()
            return
        }

        // While the request runs, the loading dialog is shown. On success the main automation list
        // is refreshed before the activity closes. On any failure a toast appears, and the page
        // stays open with its data intact.
        getRxLifeScope().launch(
            {
                val param = JSONObject()
                param.put("name", name)
                param.put("switch", switch)
                param.put("fullfill", AutoUtils.fullfill)
                param.put("conditions", AutoUtils.conditionArrays)
                param.put("directions", getNewPoArrays())
                // The rule carries the device's default zone ID, so the timer conditions are read
                // in that zone.
                val tz = TimeZone.getDefault() as TimeZone
                param.put("timezone", tz.id)
                val onceTimerArrays = AutoUtils.onceTimerArrays
                // The once and loop timer keys are added only when they have entries. A rule
                // without timers sends neither key.
                if (onceTimerArrays.isNotEmpty()) {
                    param.put("once_timer_conditions", onceTimerArrays)
                }
                val loopTimerArrays = AutoUtils.loopTimerArrays
                if (loopTimerArrays.isNotEmpty()) {
                    param.put("loop_timer_conditions", loopTimerArrays)
                }
                repository.toCreateAuto(param).await()
                mainVM.updateAutoList()
                activity?.finish()
            }, onError = {
                ToastUtils.show(it.message)
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            }
        )
    }

    @OnClick(R.id.btn_auto_test)
    fun onClickPreviewEffect() {
        if (AutoUtils.autoDirectionModels.isEmpty()) {
            ToastUtils.show(getResString(R.string.app_text2124))
            return
        }
        // A new object with empty endpoint lists each time, so a second preview does not keep the
        // endpoints from the first.
        SceneUtils.scenes_NewPo_linshi = SceneNewPo()
        SceneUtils.scenes_NewPo_linshi.deviceEndpoint = ArrayList()
        SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint = ArrayList()
        SceneUtils.scenes_NewPo_linshi.aotuEndpoint = ArrayList()
        SceneUtils.scenes_NewPo_linshi.sceneName = "${uiName.text}"

        // Becomes true if any direction has target 1, 2 or 3. Other target values are skipped and
        // leave it false.
        var isSet = false
        if (AutoUtils.missions_NewPo_linshi.directions.size > 0) {
            for (i in 0 until AutoUtils.missions_NewPo_linshi.directions.size) {
                val dirTemp = AutoUtils.missions_NewPo_linshi.directions[i]
                if (dirTemp.target == 1) {
                    isSet = true
                    val item = SceneNewPo.DeviceEndpointItem()
                    item.deviceId = dirTemp.targetId
                    item.payload = dirTemp.payload
                    SceneUtils.scenes_NewPo_linshi.deviceEndpoint?.add(item)
                } else if (dirTemp.target == 2) {
                    isSet = true
                    val item = SceneNewPo.GroupEndpointItem()
                    item.groupId = dirTemp.targetId
                    item.payload = dirTemp.payload
                    SceneUtils.scenes_NewPo_linshi.deviceGroupEndpoint?.add(item)
                } else if (dirTemp.target == 3) {
                    isSet = true
                    val item = SceneNewPo.AotuEndpointItem()
                    item.aotuScenename = dirTemp.deviceName
                    SceneUtils.scenes_NewPo_linshi.aotuEndpoint?.add(item)
                    // One coroutine is launched per scene action, inside the loop, so several
                    // scene requests can run alongside the later command send.
                    getRxLifeScope().launch(
                        {
                            val param = JSONObject()
                            param.put("token", AppParams.token)
                            param.put("target_id", AutoUtils.missions_NewPo_linshi.directions[i].targetId)
                            param.put("type", "scene")
                            // target_id comes from direction i, and the payload is taken from
                            // the scene entry of autoDirectionModels with the same targetId.
                            param.put("payload", AutoUtils.autoDirectionModels.firstOrNull { it.target == 3 && it.targetId == dirTemp.targetId }?.payload)
                            repository.toAutoEffectScene(param).await()
                        }, onError = {
                            ToastUtils.show(it.message)
                        }, onStart = {
                            showLoadingDialog()
                        }, onFinally = {
                            hideLoadingDialog()
                        }
                    )
                }
            }
        }

        if (isSet) {
            // Sends all collected endpoint commands, then opens the result dialog on the same
            // scenes_NewPo_linshi. The loading dialog cannot be closed with the back key while
            // this runs.
            getRxLifeScope().launch(
                {
                    sendAllCmdOrder(SceneUtils.scenes_NewPo_linshi)
                    withContext(Dispatchers.IO) {
                    }
                    AuToSceneExecuteResultDialog(this@CreateAutoFragment, SceneUtils.scenes_NewPo_linshi).showPopupWindow()
                },
                onFinally = {
                    hideLoadingDialog()
                },
                onStart = {
                    showLoadingDialog(enableBackpressed = false)
                }
            )
        } else {
            // When no direction had a usable target, nothing is sent and only a fixed completion
            // toast is shown.
            ToastUtils.show("自动化场景预览执行完成！")
        }
    }

    /**
     * Clears the shared AutoUtils rule data when this page is destroyed, so the next creation
     * starts empty.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoUtils.clearData()
    }

    /**
     * The mission direction list is replaced before any view is built, so entries from an earlier
     * page are not shown or sent. If missions_NewPo_linshi is null, the safe call skips the reset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AutoUtils.missions_NewPo_linshi?.directions = ArrayList()
    }
}
