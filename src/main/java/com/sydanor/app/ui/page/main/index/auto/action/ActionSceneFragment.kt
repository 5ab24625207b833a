/*
 * Lets the user pick target scenes for an automation by tapping scene rows on and off. The picks
 * are held in selectSceneModels as DirectionModel entries with target 3. Each tap also adds or
 * removes a matching direction in the shared pending mission kept in AutoUtils. onLazyLoad
 * restores or seeds the picks and builds the rows, and onSaveInstanceState writes the state as
 * JSON so a recreated fragment can rebuild it. Pressing next copies the picks into
 * AutoUtils.autoDirectionModels and returns to the create or info page.
 */
package com.sydanor.app.ui.page.main.index.auto.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.DirectionModel
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.main.index.auto.AutoInfoFragment
import com.sydanor.app.ui.page.main.index.auto.CreateAutoFragment
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.toJson
import com.gyf.immersionbar.ImmersionBar

@LayoutId(R.layout.fragment_action_scene)
class ActionSceneFragment() : BaseVmFragment() {

    /**
     * Set only by the secondary constructor or by restoring saved JSON in onLazyLoad; reading it
     * before either throws.
     */
    private lateinit var scenes: List<SceneNewPo>

    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    private var currentSelectIv: ImageView? = null
    private var model: DirectionModel? = null

    private lateinit var selectSceneModels: MutableList<DirectionModel>

    /**
     * When the fragment is recreated it uses the empty constructor, so these arguments come back
     * only from the saved state.
     */
    constructor(scenes: List<SceneNewPo>, model: DirectionModel? = null) : this() {
        this.scenes = scenes
        this.model = model
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Kept before calling super because, as noted below, super clears instanceState.
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        // When scenes is set, the live values are written; otherwise the strings restored earlier
        // are copied through unchanged.
        if (::scenes.isInitialized) {
            outState.putString("scenes", scenes.toJson())
            model?.let {
                outState.putString("model", it.toJson())
            }
            outState.putString("selectSceneModels", selectSceneModels.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            restoredState?.let {
                outState.putString("scenes", it.getString("scenes"))
                outState.putString("model", it.getString("model"))
                outState.putString("selectSceneModels", it.getString("selectSceneModels"))
            }
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.let {
            // A saved state is expected to always hold "scenes"; the model and selection keys may
            // be missing.
            scenes = JSONObject.parseArray(it.getString("scenes")).toJavaList(SceneNewPo::class.java)
            it.getString("model")?.let {kt ->
                model = JSONObject.parseObject(kt).toJavaObject(DirectionModel::class.java)
            }
            it.getString("selectSceneModels")?.let {kt ->
                selectSceneModels = JSONObject.parseArray(kt).toJavaList(DirectionModel::class.java)
            }
        }

        //创建自动化 新增 目标场景
        if (!::selectSceneModels.isInitialized) {
            // On a fresh start, the picks begin as the scene directions already on the automation;
            // target 3 marks a scene.
            selectSceneModels = AutoUtils.autoDirectionModels.filter { it.target == 3 }.toMutableList()
        }

        ImmersionBar.with(this).statusBarDarkFont(true).statusBarView(view?.findViewById(R.id.head_full_screen)).init()
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener { activity?.finish() }


        setUI(scenes)

    }

    private fun setUI(scenes: List<SceneNewPo>) {
        for (s in scenes) {
            val design = LayoutInflater.from(requireContext()).inflate(R.layout.item_condition1, uiCondition, false)
            val checkImage = design.findViewById<ImageView>(R.id.check_image)
            design.findViewById<TextView>(R.id.name).text = s.sceneName
            design.setOnClickListener {
                // A scene counts as picked when a model with its id as targetId exists, so a tap
                // toggles: absent adds it, present removes it.
                val model = selectSceneModels.firstOrNull { it.targetId ==   s.sceneId.toString()}

                if (model == null) {
                    checkImage.setImageResource(R.mipmap.app_check_flag25_blue_selected)

                    val directionModel = DirectionModel()
                    directionModel.target = 3 // 3: sceneid
                    directionModel.targetId = "${s.sceneId}"
                    directionModel.payload = JSONObject()
                    directionModel.name = s.sceneName
                    selectSceneModels.add(directionModel)

                    // add the scene to the pending mission unless it is already there
                    if(AutoUtils.missions_NewPo_linshi?.directions?.any { it.targetId == s.sceneId.toString() } == false ) {
                        // The check above compares against false, so directions is non-null here
                        // and does not yet hold this scene; a null mission or list skips the add.
                        val directions = AutoUtils.missions_NewPo_linshi!!.directions!!
                        MissionsPo.DirectionsItem().apply {
                            this.targetId = s.sceneId.toString()
                            // The payload is stored as the text of an empty JSON object, matching
                            // the empty JSONObject on the model.
                            this.payload = JSONObject().toString()
                            this.target  = 3
                            this.deviceName = s.sceneName
                            directions.add(this)
                        }

                    }
                } else {
                    checkImage.setImageResource(R.mipmap.app_check_flag25_unselected)
                    // Only the first mission direction with this id is removed; nothing happens
                    // when the mission or its list is null.
                    AutoUtils.missions_NewPo_linshi?.directions?.find { it.targetId == model.targetId }?.let {
                        AutoUtils.missions_NewPo_linshi!!.directions!!.remove(it)
                    }
                    selectSceneModels.remove(model)
                }

            }

            uiCondition.addView(design)


            // Rows already picked, whether restored or seeded, start with the selected icon.
            val find = selectSceneModels.find { it.targetId == s.sceneId.toString() }
            if (find != null) {
                currentSelectIv = checkImage
                checkImage.setImageResource(R.mipmap.app_check_flag25_blue_selected)
            }

        }
    }

    @PreventQuickOnClick(R.id.head_next)
    fun onClickNext() {
        val firstOrNull = AutoUtils.autoDirectionModels.firstOrNull { it.target == 3 }

        // Every existing scene direction is dropped before the current picks are added back with
        // putDirection, so scenes that were unpicked disappear.
        AutoUtils.autoDirectionModels.removeAll { it.target == 3 }
        selectSceneModels.forEach {
            AutoUtils.putDirection(it)
        }

        // When isAutoInfo is set, control returns to the info page; otherwise it returns to the
        // create page.
        if(!AutoUtils.isAutoInfo){
           ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
        }else{
            ActivityUtils.finishToActivity(AutoInfoFragment::class.java.name)

        }


    }
}
