/*
 * Edits the time of an automation timer and saves it through AutoUtils.putTimer. The timer repeats
 * on the weekdays in model.weekday, or fires once when that set is empty. The model comes from the
 * constructor, or from the JSON that onSaveInstanceState stored in instanceState. The hour and
 * minute wheels feed selectHour and selectMin. The header's next-step action turns these into
 * daySecond for a repeating timer or into an epoch-second onceTimer for a one-off timer, then
 * finishes the activity. The mode dialog replaces model.weekday and updates the mode label.
 */
package com.sydanor.app.ui.page.main.index.auto.condition

import android.os.Bundle
import android.widget.TextView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.TimerModel
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.AutoSelectHandleTimeDialog
import com.sydanor.app.ui.page.push.PushAddDisturbFragment
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.zyyoona7.wheel.WheelView
import java.util.Calendar
import java.util.TimeZone

@LayoutId(R.layout.fragment_condition_time)
class TimeConditionFragment : BaseFragment {

    @BindView(R.id.select_hour)
    lateinit var uiSelectHour: WheelView<PushAddDisturbFragment.WheelEntity>

    @BindView(R.id.select_min)
    lateinit var uiSelectMin: WheelView<PushAddDisturbFragment.WheelEntity>

    /**
     * Each entry's position equals its value, which lets setSelectedItemPosition take an hour or
     * minute directly.
     */
    private val hours =
        (0..23).map { PushAddDisturbFragment.WheelEntity(it) }
    private val mins =
        (0..59).map { PushAddDisturbFragment.WheelEntity(it) }

    private lateinit var model: TimerModel


    constructor() : super()
    constructor(model: TimerModel) : super() {
        this.model = model
    }

    @BindView(R.id.select_mode)
    lateinit var uiSelectMode: TextView

    /**
     * These current-time defaults are replaced by the model's values in onLazyLoad.
     */
    private var selectMin = Calendar.getInstance().get(Calendar.MINUTE)
    private var selectHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    override fun onLazyLoad() {
        super.onLazyLoad()
        instanceState?.apply {
            this@TimeConditionFragment.model =
                JSONObject.parseObject(getString("model")).toJavaObject(TimerModel::class.java)
        }
        setHeadCommonTvHeadEvent(getString(R.string.app_text2300),
            getResString(R.string.add_device_guide_fragment_next_step), {
                // Repeating timers store seconds since midnight, so 07:30 gives (7*60+30)*60 =
                // 27000.
                if (model.weekday.isNotEmpty()) {
                    model.daySecond = (selectHour * 60 + selectMin) * 60
                } else {
                    // The hour and minute are read in the zone AutoUtils returns, not the device
                    // zone.
                    var timeZone = AutoUtils.getTimezone()
                    // one-off timer: if the chosen time has already passed today, schedule it for tomorrow
                    model.onceTimer = (Calendar.getInstance(TimeZone.getTimeZone(timeZone)).apply {
                        set(Calendar.HOUR_OF_DAY, selectHour)
                        set(Calendar.MINUTE, selectMin)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis / 1000L).let {
                        // Both sides are epoch seconds. A time equal to now counts as passed and
                        // moves forward 86400 seconds.
                        if (it <= System.currentTimeMillis() / 1000L) {
                            it + 24 * 60 * 60L
                        } else {
                            it
                        }
                    }.toInt()
                }
                // The timer is stored before the activity closes.
                AutoUtils.putTimer(model)
                requireActivity().finish()
            })

        uiSelectHour.setData(hours)
        uiSelectMin.setData(mins)

        // model.hour and model.min are used as wheel positions, so they must lie within 0..23 and
        // 0..59.
        selectHour = model.hour
        selectMin = model.min

        uiSelectHour.setSelectedItemPosition(selectHour)
        uiSelectMin.setSelectedItemPosition(selectMin)

        if (model.weekday.isEmpty()) {
            uiSelectMode.setText(R.string.app_text2301)
        } else {
            uiSelectMode.text = model.showWeeksText
        }
        // The wheels update only these fields; the model changes only when the header action runs.
        uiSelectHour.setOnItemSelectedListener { wv, data, pos ->
            selectHour = data.value
        }

        uiSelectMin.setOnItemSelectedListener { wv, data, pos ->
            selectMin = data.value
        }


    }

    override fun onSaveInstanceState(outState: Bundle) {
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        // If onLazyLoad has not yet rebuilt the model, the saved JSON string is carried over.
        if (::model.isInitialized) {
            outState.putString("model", model.toJson())
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            // With no saved state, a null string is stored under "model".
            outState.putString("model", restoredState?.getString("model"))
        }
    }

    @OnClick(R.id.select_mode)
    fun onClickSelectTimeMode() {
        AutoSelectHandleTimeDialog(
            this.requireContext(),
            model.weekday
        ) {
            // An empty selection switches the timer to one-off mode, which the label below
            // reflects.
            model.weekday = it.toMutableSet()
            if (it.isEmpty()) {
                uiSelectMode.setText(R.string.app_text2301)
            } else {
                uiSelectMode.text = model.showWeeksText
            }
        }.showPopupWindow()

    }

}
