/*
 * Shows one tappable row per condition of a device and opens a condition editor page for the row
 * tapped. The two-argument constructor supplies the condition list and the device JSON.
 * onSaveInstanceState stores both as JSON strings, and onLazyLoad rebuilds them from instanceState
 * before calling setUI. setUI inflates the rows into uiCondition. A tap fills a ConditionModel
 * from that condition and the device fields, then navigates by the condition's valueType.
 */
package com.sydanor.app.ui.page.main.index.auto.condition

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import com.sydanor.app.lib.utils.ConditionModel
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.toJson
import com.gyf.immersionbar.ImmersionBar

@LayoutId(R.layout.fragment_auto_device)
class DeviceConditionFragment : BaseVmFragment {
    /**
     * Set by the two-argument constructor or rebuilt in onLazyLoad; setUI reads it, so it must be
     * initialized before setUI runs.
     */
    private lateinit var conditions: List<AutoConditionPo>
    private lateinit var deviceJson: JSONObject
    constructor() : super()
    constructor(conditions: List<AutoConditionPo>, deviceJson: JSONObject) : super() {
        this.conditions = conditions
        this.deviceJson = deviceJson
    }

    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    override fun onSaveInstanceState(outState: Bundle) {
        // Captured before super runs, because super clears instanceState.
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        // If the fragment was restored but never lazily loaded, the fields are still unset, so the
        // saved strings are passed on unchanged instead.
        if (::conditions.isInitialized) {
            outState.putString("conditions", conditions.toJson())
            // deviceJson is set together with conditions, so the conditions check covers both.
            outState.putString("deviceJson", deviceJson.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            restoredState?.let {
                outState.putString("conditions", it.getString("conditions"))
                outState.putString("deviceJson", it.getString("deviceJson"))
            }
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When a saved state exists, its strings replace whatever the constructor set.
        instanceState?.apply {
            conditions =
                JSONObject.parseArray(getString("conditions")).toJavaList(AutoConditionPo::class.java)
            deviceJson = JSONObject.parseObject(getString("deviceJson"))
        }
        ImmersionBar.with(this).statusBarDarkFont(true)
            .statusBarView(view?.findViewById(R.id.head_full_screen)).init()
        view?.findViewById<View?>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }
        setUI()
    }

    private fun setUI() {
        conditions.forEach { po ->
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_auto_condition2, uiCondition, false)
            view.setOnClickListener {
                val valueType: Int = po.valueType
                val model = ConditionModel()
                model.conditions = po.conditions
                // The first entry becomes the default selection, so each condition's list must be
                // non-empty.
                model.selCondition = po.conditions[0]
                model.parentName = po.keyName
                model.deviceId = deviceJson.getString("device_id")
                model.deviceName = deviceJson.getString("device_name")
                model.deviceModelId = deviceJson.getInteger("device_model_id")
                model.cndType = 0
                // Value type 1 uses the condition as the key; any other type appends "_lt", so
                // condition 5 gives "5_lt".
                if (valueType == 1) {
                    model.keyName = model.selCondition.condition.toString()
                } else {
                    model.keyName = "${model.selCondition.condition}_lt"
                }

                // A valueType other than 1 or 2 still builds the model but opens no page.
                when (valueType) {
                    1 -> SkipUtils.skip(ConditionPage1Fragment(model))
                    2 -> SkipUtils.skip(ConditionPage2Fragment(model))
                }
            }
            view.findViewById<TextView>(R.id.name).text = po.keyName
            uiCondition.addView(view)
        }

    }
}
