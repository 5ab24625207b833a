/*
 * Shows the weather conditions as a list of tappable rows and opens an editor page for the tapped
 * one. onLazyLoad sets up the header, loads the entries from getWeatherCondition and then calls
 * setUI, which inflates one row per entry into uiCondition. Tapping a row fills a ConditionModel
 * from its entry and hands it to ConditionPage1Fragment or ConditionPage2Fragment through
 * SkipUtils.skip. onSaveInstanceState stores the entries as JSON under the key "condition", and
 * onLazyLoad parses them back from instanceState.
 */
package com.sydanor.app.ui.page.main.index.auto.condition

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.sydanor.app.R

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.AutoConditionPo
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.ConditionModel
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.getWeatherCondition
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.toJson
import com.gyf.immersionbar.ImmersionBar

@LayoutId(R.layout.fragment_weather_change)
class WeatherConditionFragment : BaseVmFragment() {

    @BindView(R.id.weather_condition)
    lateinit var uiCondition: ViewGroup
    /**
     * Assigned in onLazyLoad and uninitialized before that, which is why onSaveInstanceState
     * checks it with isInitialized.
     */
    private lateinit var condition: List<AutoConditionPo>

    override fun onSaveInstanceState(outState: Bundle) {
        // Taken before super runs so the JSON saved earlier survives; a fragment saved twice
        // before onLazyLoad passes the same condition string through each time.
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::condition.isInitialized) {
            outState.putString("condition", condition.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            outState.putString("condition", restoredState?.getString("condition"))
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.let {
            condition = JSONObject.parseArray(it.getString("condition")).toJavaList(AutoConditionPo::class.java)
        }

        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarView(view?.findViewById(R.id.head_full_screen))
                .init()
        // The back control finishes the whole hosting activity instead of popping only this
        // fragment.
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }
        condition = getWeatherCondition()
        setUI()
    }

    private fun setUI() {
        for (po in condition) {
            val v = LayoutInflater.from(requireContext())
                    .inflate(
                            R.layout.item_auto_condition2,
                            uiCondition,
                            false
                    )
            // Attaches the source entry to its row view.
            v.tag = po
            val name = v.findViewById<TextView>(R.id.name)
            name.text = po.keyName
            // While AutoUtils reports a timer conflict, the row whose name matches the
            // app_text2054 string is greyed out, has imageView19 hidden and gets no click
            // listener.
            if (AutoUtils.isTimerConflict() && po.keyName == getString(R.string.app_text2054)) {
                name.setTextColor(Color.parseColor("#FFA0A0A0"))
                v.findViewById<View>(R.id.imageView19).visibility = View.INVISIBLE
            } else {
                v.setOnClickListener {
                    val valueType = po.valueType
                    val conditionModel = ConditionModel()
                    conditionModel.conditions = po.conditions
                    // The first sub-condition is the initial selection, so each entry needs at
                    // least one; an empty conditions list throws IndexOutOfBoundsException on tap.
                    conditionModel.selCondition = po.conditions[0]
                    conditionModel.parentName = po.keyName
                    conditionModel.cndType = 1
                    // valueType 1 keeps the sub-condition's keyName as it is, and any other value
                    // appends _lt, so a keyName of temp becomes temp_lt for valueType 2.
                    if (valueType == 1) {
                        conditionModel.keyName = "${conditionModel.selCondition.keyName}"
                    } else {
                        conditionModel.keyName = "${conditionModel.selCondition.keyName}_lt"
                    }
                    // Only valueType 1 and 2 lead to a page; for any other value the model is
                    // built and then dropped.
                    if (valueType == 1) {
                        SkipUtils.skip(
                                ConditionPage1Fragment(conditionModel)
                        )
                    } else if (valueType == 2) {
                        SkipUtils.skip(
                                ConditionPage2Fragment(conditionModel)
                        )
                    }
                }
            }

            uiCondition.addView(v)
        }
    }

}
