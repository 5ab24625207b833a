/*
 * Shows a screen where the user picks one condition from a ConditionModel and, when the model has
 * no device, a city, then hands the model to AutoUtils and returns to the create or info screen.
 * The model comes from the constructor or, after recreation, from the JSON saved under "model",
 * which onLazyLoad restores before any UI work. onLazyLoad fills the city row and header, then
 * setUI builds the condition rows. retryPosition and onClickPosition fill the city asynchronously,
 * and onClickNext validates before leaving. The model, the selected icon and static AutoUtils
 * fields are shared state.
 */
package com.sydanor.app.ui.page.main.index.auto.condition

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.loginInfo
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.ConditionModel
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.CitySelectDialog
import com.sydanor.app.ui.page.main.index.auto.AutoInfoFragment
import com.sydanor.app.ui.page.main.index.auto.CreateAutoFragment
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.toJson
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_condition_page1)
class ConditionPage1Fragment : BaseVmFragment {

    /**
     * Set by the second constructor or by onLazyLoad from saved state; every method below reads
     * it, so one of these must run first.
     */
    private lateinit var model: ConditionModel

    /**
     * Used on recreation, where the model comes only from the saved "model" string.
     */
    constructor() : super()

    constructor(model: ConditionModel) : super() {
        this.model = model
    }

    @BindView(R.id.conditon_con)
    lateinit var uiCondition: ViewGroup

    @BindView(R.id.current_city)
    lateinit var uiCurrentCity: TextView

    override fun onSaveInstanceState(outState: Bundle) {
        // Read before calling super, because the else branch needs the bundle that super clears.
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
        // When saved state exists, the parsed copy replaces any model passed to the constructor.
        instanceState?.let {
            model = JSONObject.parseObject(it.getString("model")).toJavaObject(ConditionModel::class.java)
        }

        ImmersionBar.with(this).statusBarDarkFont(true).statusBarView(view?.findViewById(R.id.head_full_screen)).init()

        (uiCurrentCity.parent as View).run {
            if (model.deviceId != null)
                visibility = View.GONE
            else {
                if (AutoUtils.isAutoInfo) {
                    if (model.cityId != null) {
                        uiCurrentCity.text = model.cityName
                    } else {
                        retryPosition()
                    }
                } else {
                    if (model.cityId.isNullOrBlank()) {
                        if (AutoUtils.selCityId != null && AutoUtils.selCityName != null) {
                            uiCurrentCity.text = AutoUtils.selCityName
                            model.cityId = AutoUtils.selCityId
                            model.cityName = AutoUtils.selCityName
                        } else {
                            retryPosition()
                        }
                    } else {
                        uiCurrentCity.text = model.cityName
                    }
                }
                visibility = View.VISIBLE
            }
        }

        view?.findViewById<TextView>(R.id.head_title)?.text = model.parentName
        view?.findViewById<View>(R.id.head_back)?.setOnClickListener { activity?.finish() }

        setUI()

    }

    private lateinit var currentSelectIv: ImageView

    /**
     * Adds one row per condition, so an empty list adds nothing. The row whose condition equals
     * keyName starts checked and becomes currentSelectIv. Tapping a row unchecks the previous icon
     * and checks this one, so only one row shows as checked, and it updates selCondition and
     * keyName.
     */
    private fun setUI() {
        for (condition in model.conditions) {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_condition1, uiCondition, false)
            val iv = view.findViewById<ImageView>(R.id.check_image)
            if (model.keyName == condition.condition) {
                currentSelectIv = iv
                iv.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                model.selCondition = condition
            }
            view.setOnClickListener {
                model.selCondition = condition
                model.keyName = condition.condition
                // Unset when no row matched keyName, so the first tap has nothing to uncheck.
                if (::currentSelectIv.isInitialized)
                    currentSelectIv.setImageResource(R.mipmap.app_check_flag25_unselected)
                iv.setImageResource(R.mipmap.app_check_flag25_blue_selected)
                currentSelectIv = iv
            }
            view.findViewById<TextView>(R.id.name).text = condition.name
            uiCondition.addView(view)
        }
    }

    /**
     * Once location permission is granted, asks the repository for the position city and reads its
     * "adm2" as the name and "id" as the id; failures are shown as a toast.
     */
    private fun retryPosition() {
        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), {
            rxLifeScope.launch({
                val city = repository.getPositionCity().await().getJSONObject("cities")
                val cityName = "${city.getString("adm2")}"
                val cityId = "${city.getString("id")}"
                uiCurrentCity.text = cityName
                model.cityId = cityId
                model.cityName = cityName
            }, {
                ToastUtils.show(it.message)
            })
        })
    }

    @PreventQuickOnClick(R.id.lay_next)
    fun onClickNext() {
        // A city is needed only without a device, and both the id and the name must be non-null.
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
        // In create mode this remembers the city so the next opening of this page can prefill it.
        if (!AutoUtils.isAutoInfo) {
            AutoUtils.selCityId = model.cityId
            AutoUtils.selCityName = model.cityName
        }
        // cndName is cleared before the model goes to AutoUtils.putCondition.
        model.cndName = null
        AutoUtils.putCondition(model)
        // Branches on the model's own isAutoInfo flag, not on AutoUtils.isAutoInfo, to choose the
        // class name passed to finishToActivity.
        if (!model.isAutoInfo) {
            ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
        } else {
            val clazz = AutoInfoFragment::class.java.name
            ActivityUtils.finishToActivity(clazz)
        }
    }

    @PreventQuickOnClick(R.id.rel_pos)
    fun onClickPosition() {
        // Runs only with login info and a country code. The cached AppParams.citys list is used
        // directly; otherwise the list for the country is fetched while a loading dialog is shown.
        // Picking a city writes its name and locationId into the label and the model.
        repository.loginInfo?.run {
            countryNumberCode?.let {country->
                if (AppParams.citys!=null){
                    CitySelectDialog(this@ConditionPage1Fragment,model, AppParams.citys!!) {
                        uiCurrentCity.text = it.name
                        model.cityId = it.locationId
                        model.cityName = it.name
                    }.showPopupWindow()
                }else{
                    rxLifeScope.launch({
                        val citys = repository.getCitys(country).await()
                        CitySelectDialog(this@ConditionPage1Fragment,model, citys) {
                            uiCurrentCity.text = it.name
                            model.cityId = it.locationId
                            model.cityName = it.name
                        }.showPopupWindow()
                    },{
                        ToastUtils.show(it.message)
                    },{
                        showLoadingDialog()
                    },{
                        hideLoadingDialog()
                    })
                }
            }
        }
    }

}
