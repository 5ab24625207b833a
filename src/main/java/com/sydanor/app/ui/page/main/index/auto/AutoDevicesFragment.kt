/*
 * Shows one row per device listed in a condition JSON object, with the icon for that device's
 * model and the device name. Tapping a row fetches the conditions for that model and opens a
 * condition page with the result. The condition comes from the secondary constructor or, after
 * recreation, from the saved bundle read in onLazyLoad. onSaveInstanceState keeps it available in
 * both cases, and setUI needs it set first.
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
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.main.index.auto.condition.DeviceConditionFragment
import com.sydanor.common.utils.toJson
import com.sydanor.net.device.DeviceManage
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_auto_device)
class AutoDevicesFragment() : BaseVmFragment() {
    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    /**
     * Assigned by the secondary constructor or restored in onLazyLoad; reading it before either
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var condition: JSONObject

    constructor(condition: JSONObject) : this() {
        this.condition = condition
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        // When condition was never assigned, for example when state is saved again before lazy
        // load runs, the previously saved string is passed through so it survives another
        // recreation.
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

        // A saved bundle takes precedence over any constructor value, and its string is parsed
        // back into a JSONObject.
        instanceState?.also {
            condition = JSONObject.parseObject(it.getString("condition"))
        }

        ImmersionBar
            .with(this)
            .statusBarDarkFont(true)
            .statusBarView(view?.findViewById<View>(R.id.head_full_screen))
            .init()

        view?.findViewById<View>(R.id.head_back)?.setOnClickListener {
            activity?.finish()
        }

        setUI()
    }

    private fun setUI() {
        // Each entry in the "devices" array supplies device_id, device_model_id and device_name to
        // the row built for it.
        val devices = condition.getJSONArray("devices")
        for (i in 0 until devices.size) {
            val temp = devices.getJSONObject(i)
            val layout =
                LayoutInflater.from(requireContext()).inflate(R.layout.item_auto_condition, uiCondition, false)
            layout.findViewById<ImageView>(R.id.condition_icon).also {
                GlideApp.with(this).load(DeviceManage.findDeviceById(temp.getString("device_id"))?.deviceModelIcon)
                    .into(it)
            }
            // Loads the conditions for this device's model and opens the condition page
            layout.setOnClickListener {
                // The four lambdas are the request, the error handler, the start hook and the
                // finish hook, so the loading dialog covers the whole request.
                rxLifeScope.launch({
                    val datapointList =
                        repository.getAutoDeviceConditionById(temp.getInteger("device_model_id")).await()
                    SkipUtils.skip(DeviceConditionFragment(datapointList, temp))
                }, {
                    ToastUtils.show(it.message)
                }, {
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            }
            layout.findViewById<TextView>(R.id.auto_dev_name).text = temp.getString("device_name")

            // Rows are appended in the same order as the devices array.
            uiCondition.addView(layout)
        }
    }


}
