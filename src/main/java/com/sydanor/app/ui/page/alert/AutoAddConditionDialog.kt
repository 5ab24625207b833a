/*
 * Offers three ways to start a new automation condition: device, time and weather. Each option
 * opens its own fragment through SkipUtils and then closes the dialog. The time option is checked
 * against AutoUtils.isTimerConflict twice: when the view is built, to grey it out, and when it is
 * tapped, to ignore the tap. The device option first fetches the device list from the repository
 * and only moves on when that list has entries.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.TimerModel
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.page.main.index.auto.AutoDevicesFragment
import com.sydanor.app.ui.page.main.index.auto.condition.TimeConditionFragment
import com.sydanor.app.ui.page.main.index.auto.condition.WeatherConditionFragment
import com.sydanor.common.utils.getResString
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.dialog_auto_add_condition)
class AutoAddConditionDialog(context: Context) : BaseDialog(context) {

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // Greys the icon and label so the blocked time option looks disabled; onClickConditionTime
        // applies the same check to the tap.
        if (AutoUtils.isTimerConflict()) {
            findViewById<ImageView>(R.id.condition_icon3).setImageResource(R.mipmap.app_auto_time_gray)
            findViewById<TextView>(R.id.auto_condition_time).setTextColor(Color.parseColor("#FFA0A0A0"))
        }
    }

    @OnClick(R.id.auto_condition_device)
    fun onClickConditionDevice() {
        // The four lambdas are the request, the error handler, a start hook and a finish hook, so
        // the loading dialog covers the whole request and is hidden whether it succeeds or fails.
        rxLifeScope.launch({
            val model = repository.getAutoDevice().await()
            val devices = model.getJSONArray("devices")
            // A null or empty "devices" array leaves the dialog open and shows a message instead
            // of opening an empty device list.
            if (devices != null && devices.isNotEmpty()) {
                SkipUtils.skip(AutoDevicesFragment(model))
                dismiss()
            } else {
                ToastUtils.show(getResString(R.string.app_text2117))
            }
        }, {
            ToastUtils.show(it.message)
        }, {
            showLoadingDialog()
        }, {
            hideLoadingDialog()
        })
    }

    @OnClick(R.id.auto_condition_time)
    fun onClickConditionTime() {
        // Without this return, a tap on the greyed option would still open the time editor.
        if (AutoUtils.isTimerConflict()) {
            return
        }
        // A fresh TimerModel starts the time condition with no earlier values.
        SkipUtils.skip(TimeConditionFragment(TimerModel()))
        dismiss()
    }

    @OnClick(R.id.auto_condition_weather)
    fun onClickConditionWeather() {
        SkipUtils.skip(WeatherConditionFragment())
        dismiss()
    }
}
