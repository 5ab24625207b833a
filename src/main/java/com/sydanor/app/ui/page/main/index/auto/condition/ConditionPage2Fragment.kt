/*
 * Lets the user set a numeric threshold for one automation condition. A seek bar picks a value
 * between the condition's min and max, and three tabs pick less-than, equal or greater-than. For
 * conditions with no device, a city is also chosen: from the model, from the last saved selection,
 * from a location lookup or from a city dialog. Every choice is written straight into the shared
 * ConditionModel. onClickNext then stores it through AutoUtils.putCondition and goes back to the
 * screen that started the flow. The model comes from the constructor or, after recreation, from
 * JSON saved under "model", so onLazyLoad must restore it before setUI reads it.
 */
package com.sydanor.app.ui.page.main.index.auto.condition

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.getLoginInfo
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.ConditionModel
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.CitySelectDialog
import com.sydanor.app.ui.page.main.index.auto.AutoInfoFragment
import com.sydanor.app.ui.page.main.index.auto.CreateAutoFragment
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.toJson
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.noober.background.drawable.DrawableCreator

/**
 * 选择范围
 */
@LayoutId(R.layout.fragment_condition_page2)
class ConditionPage2Fragment : BaseVmFragment {

    /**
     * One drawable instance shared by all three tabs; resetTab removes it from the others before
     * the clicked tab takes it.
     */
    private val tabBgSelect by lazy {
        DrawableCreator.Builder().setSolidColor(getResColor(R.color.sydanor_theme_blue_548CFF)).setCornersRadius(ScreenUtils.dip2px(20f).toFloat()).build()
    }

    @BindView(R.id.current_city)
    lateinit var uiCurrentCity: TextView

    @BindView(R.id.current_min)
    lateinit var uiMin: TextView

    @BindView(R.id.current_max)
    lateinit var uiMax: TextView

    @BindView(R.id.seekbar)
    lateinit var uiSeek: SeekBar

    @BindView(R.id.current_value)
    lateinit var uiCurrentValue: TextView

    @BindView(R.id.current_value_unit)
    lateinit var uiCurrentUnit: TextView

    @BindView(R.id.ui_lt)
    lateinit var uiLt: TextView

    @BindView(R.id.ui_eq)
    lateinit var uiEq: TextView

    @BindView(R.id.ui_gt)
    lateinit var uiGt: TextView

    /**
     * Set only by the second constructor or by onLazyLoad from saved JSON; with the empty
     * constructor it stays unset until onLazyLoad runs.
     */
    private lateinit var model: ConditionModel

    constructor() : super()

    constructor(model: ConditionModel) : super() {
        this.model = model
    }

    /**
     * Saves the model as JSON under "model". If the model was never loaded, the previously
     * restored JSON is passed on unchanged, so a further recreation still finds it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::model.isInitialized) {
            outState.putString("model", model.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            outState.putString("model", restoredState?.getString("model"))
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // After recreation the empty constructor has left model unset, so it is rebuilt here from
        // the saved JSON.
        instanceState?.run {
            model = JSONObject.parseObject(getString("model")).toJavaObject(ConditionModel::class.java)
        }
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarView(view?.findViewById(R.id.head_full_screen)).init()
        (uiCurrentCity.parent as View).visibility = if (model.deviceId == null) {
            if (AutoUtils.isAutoInfo) {
                if (model.cityId != null) uiCurrentCity.text = model.cityName
                else retryPosition()
            } else {
                if (model.cityId.isNullOrBlank()) {
                    if (AutoUtils.selCityId != null && AutoUtils.selCityName != null) {
                        uiCurrentCity.text = AutoUtils.selCityName
                        model.cityId = AutoUtils.selCityId
                        model.cityName = AutoUtils.selCityName
                    } else retryPosition()
                } else uiCurrentCity.text = model.cityName
            }
            View.VISIBLE
        } else View.GONE
        view?.findViewById<TextView>(R.id.head_title)?.text = model.parentName
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }
        setUI()
    }

    /**
     * Runs only after location permissions are granted; the fetched city's "id" and "adm2" fields
     * become the model's cityId and cityName, and errors are shown as a toast.
     */
    private fun retryPosition() {
        requestPermission(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), { _: List<String> ->
            rxLifeScope.launch({
                val pos = repository.getPositionCity().await()
                val cities = pos.getJSONObject("cities")
                val cityName = "${cities.getString("adm2")}"
                val cityId = "${cities.getString("id")}"
                uiCurrentCity.text = cityName
                model.cityId = cityId
                model.cityName = cityName
            }, {
                ToastUtils.show(it.message)
            })
        })
    }

    private fun setUI() {
        val selCondition = model.selCondition

        val min = selCondition.min
        val max = selCondition.max
        val unit = selCondition.unit
        uiMin.text = "${min}$unit"
        uiMax.text = "${max}$unit"

        // Progress is an offset from min: for min 10 and max 40 the bar runs 0..30, and progress 5
        // means value 15.
        uiSeek.max = max - min
        uiSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onStartTrackingTouch(seekBar: SeekBar) {}


            override fun onStopTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The value is kept as a string in the model; setUI converts it back with toInt
                // when the page is reopened.
                val value = progress + min
                uiCurrentValue.text = value.toString()
                uiCurrentUnit.text = unit
                model.value = value.toString()
            }
        })
        // Set after the listener is attached so onProgressChanged fills the value label and
        // model.value. With no saved value it starts mid-range: (40 - 10) / 2 = 15, which is value
        // 25.
        uiSeek.progress = if (model.value != null) model.value!!.toInt() - min else (max - min) / 2

        // Restores the tab from the suffix of a saved keyName; a null keyName or any other suffix
        // defaults to equal.
        when {
            model.keyName != null && model.keyName!!.contains("_lt") -> onClickLt()
            model.keyName != null && model.keyName!!.contains("_gt") -> onClickGt()
            else -> onClickEq()
        }
    }

    @OnClick(R.id.ui_lt)
    fun onClickLt() {
        resetTab()
        uiLt.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
        uiLt.background = tabBgSelect

        // Built from the condition's base keyName each time, so switching tabs replaces the suffix
        // instead of appending to it.
        model.keyName = model.selCondition.keyName + "_lt"
    }

    @OnClick(R.id.ui_eq)
    fun onClickEq() {
        resetTab()
        uiEq.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
        uiEq.background = tabBgSelect

        model.keyName = model.selCondition.keyName + "_eq"
    }

    @OnClick(R.id.ui_gt)
    fun onClickGt() {
        resetTab()
        uiGt.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
        uiGt.background = tabBgSelect

        model.keyName = model.selCondition.keyName + "_gt"
    }

    /**
     * Puts all three tabs back to dark text with no background before the caller highlights one.
     */
    private fun resetTab() {
        uiLt.setTextColor(getResColor(R.color.sydanor_color_ff222222))
        uiLt.background = null

        uiEq.setTextColor(getResColor(R.color.sydanor_color_ff222222))
        uiEq.background = null

        uiGt.setTextColor(getResColor(R.color.sydanor_color_ff222222))
        uiGt.background = null
    }

    @PreventQuickOnClick(R.id.index_next)
    fun onClickNext() {
        // A city is required only for conditions without a device; a missing id or a missing name
        // shows the same message.
        if (model.deviceId == null) {
            if (model.cityId == null) {
                ToastUtils.show(getString(R.string.app_text2019))
                return
            }
            if (model.cityName == null) {
                ToastUtils.show(getString(R.string.app_text2019))
                return
            }
        }

        // In create mode the chosen city is remembered in AutoUtils, where onLazyLoad picks it up
        // to prefill the next condition.
        if (!AutoUtils.isAutoInfo) {
            AutoUtils.selCityId = model.cityId
            AutoUtils.selCityName = model.cityName
        }
        model.cndName = null
        AutoUtils.putCondition(model)
        // The return target depends on the model's own isAutoInfo flag, not on
        // AutoUtils.isAutoInfo, and is passed as the class name of the screen to go back to.
        if (!model.isAutoInfo) {
            ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
        } else {
            ActivityUtils.finishToActivity(AutoInfoFragment::class.java.name)
        }
    }

    @PreventQuickOnClick(R.id.index_device_region)
    fun onClickPosition() {
        // Without a login country code the click does nothing.
        val loginInfo = repository.getLoginInfo()
        val countryCode = loginInfo?.countryNumberCode ?: return

        // A cached city list opens the dialog at once; otherwise the list is fetched for the
        // country code while a loading dialog is shown, and a failure is shown as a toast.
        val cacheCity = AppParams.citys
        if (cacheCity != null) {
            // The callback writes the picked city's name and locationId into both the label and
            // the model.
            CitySelectDialog(this, model, cacheCity) {
                uiCurrentCity.text = it.name
                model.cityId = it.locationId
                model.cityName = it.name
            }.showPopupWindow()
        } else {
            rxLifeScope.launch({
                val list = repository.getCitys(countryCode).await()
                CitySelectDialog(this@ConditionPage2Fragment, model, list) {
                    uiCurrentCity.text = it.name
                    model.cityId = it.locationId
                    model.cityName = it.name
                }.showPopupWindow()
            }, {
                ToastUtils.show(it.message)
            }, {
                showLoadingDialog()
            }, {
                hideLoadingDialog()
            })
        }
    }
}
