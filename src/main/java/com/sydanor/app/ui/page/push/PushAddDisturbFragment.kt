/*
 * Lets the user pick a start and end time on four wheels (start hour, start minute, end hour, end
 * minute) and shows both as HH:MM text, with a tip that says whether the range runs past midnight.
 * Each wheel listener writes its value into one of four shared fields and then refreshes the text.
 * When the header action is tapped, the fields are posted on LiveEventBus under
 * EVENT_UPDATE_PUSH_TIME and the host activity finishes.
 */
package com.sydanor.app.ui.page.push

import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.common.utils.getResString
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zyyoona7.wheel.IWheelEntity
import com.zyyoona7.wheel.WheelView

/**
 * @Description: 非打扰时间段 选择
 */
@LayoutId(R.layout.fragment_push_add_disturb)
class PushAddDisturbFragment : BaseFragment() {
    @BindView(R.id.end_hour)
    lateinit var uiEndHour: WheelView<WheelEntity>

    @BindView(R.id.end_min)
    lateinit var uiEndMin: WheelView<WheelEntity>

    @BindView(R.id.start_min)
    lateinit var uiStartMin: WheelView<WheelEntity>

    @BindView(R.id.start_hour)
    lateinit var uiStartHour: WheelView<WheelEntity>

    @BindView(R.id.end_time_tv)
    lateinit var uiEndTv: TextView

    @BindView(R.id.start_time_tv)
    lateinit var uiStartTv: TextView

    @BindView(R.id.end_time_tip_tv)
    lateinit var uiEndTimeTipTv: TextView

    /**
     * Each list starts at 0, so an item's index equals its value, and selecting position 23 shows
     * hour 23.
     */
    private val hours = (0 until 24).map { WheelEntity(it) }
    private val mins = (0 until 60).map { WheelEntity(it) }

    /**
     * The defaults give a range from 23:00 to 07:00, and onLazyLoad reads them to preset the
     * wheels.
     */
    var startHour = 23
    var endHour = 7

    var startMin = 0
    var endMin = 0

    override fun onLazyLoad() {
        super.onLazyLoad()

        setHeadCommonTvHeadEvent(
            getString(R.string.app_text601),
            getString(R.string.app_text602),
            {
                // The payload holds two pairs: index 0 is (startHour, startMin) and index 1 is
                // (endHour, endMin), taken from the fields at tap time.
                LiveEventBus.get<Array<Pair<Int, Int>>>(EVENT_UPDATE_PUSH_TIME)
                    .post(arrayOf(
                        Pair(startHour, startMin),
                        Pair(endHour, endMin)
                    ))
                activity?.finish()
            })

        uiStartHour.setData(hours)
        uiStartMin.setData(mins)
        uiEndHour.setData(hours)
        uiEndMin.setData(mins)

        // Positions are set only after setData, because the wheels need their items before a
        // position can be selected.
        uiStartHour.setSelectedItemPosition(startHour)
        uiEndHour.setSelectedItemPosition(endHour)

        uiStartMin.setSelectedItemPosition(startMin)
        uiEndMin.setSelectedItemPosition(endMin)

        uiStartHour.setOnItemSelectedListener { view, entity, index ->
            this.startHour = (view.data[index] as WheelEntity).value
            updateTimeTv()
        }

        uiEndHour.setOnItemSelectedListener { view, entity, index ->
            this.endHour = (view.data[index] as WheelEntity).value
            updateTimeTv()
        }

        uiStartMin.setOnItemSelectedListener { view, entity, index ->
            startMin = (view.data[index] as WheelEntity).value
            updateTimeTv()
        }
        uiEndMin.setOnItemSelectedListener { view, entity, index ->
            this.endMin = (view.data[index] as WheelEntity).value
            updateTimeTv()
        }

        // Fills the text once so the defaults show before any wheel is scrolled.
        updateTimeTv()
    }

    private fun setEndMinRange(position: Int) {
        val subMins = mins.subList(position, mins.size)
        uiEndMin.setData(subMins)
        val nearEndMin = subMins.firstOrNull { it.value == endMin }
        if (nearEndMin != null) {
            endMin = nearEndMin.value
            uiEndMin.setSelectedItemPosition(subMins.indexOf(nearEndMin))
        } else {
            endMin = startMin
            uiEndMin.setSelectedItemPosition(0)
        }
    }

    private fun setEndHourRange(position: Int) {
        val subHours = hours.subList(position, hours.size)
        uiEndHour.setData(subHours)
        val nearEndHour = subHours.firstOrNull { it.value == endHour }
        if (nearEndHour != null) {
            endHour = nearEndHour.value
            uiEndHour.setSelectedItemPosition(subHours.indexOf(nearEndHour))
        } else {
            endHour = startHour
            uiEndHour.setSelectedItemPosition(0)
        }
    }

    private fun updateTimeTv() {
        // Zero-padding turns hour 7 and minute 5 into "07:05".
        uiStartTv.text = String.format("%02d:%02d", startHour, startMin)
        uiEndTv.text = String.format("%02d:%02d", endHour, endMin)

        // 是否跨天
        val isCrossDay = (startHour * 60 * 60 + startMin * 60) > (endHour * 60 * 60 + endMin * 60)
        // Both times are compared as seconds since midnight: 23:00 is 82800, which is more than
        // 25200 for 07:00, so the range crosses the day and app_text606 is shown. Equal times do
        // not count as crossing.
        uiEndTimeTipTv.text = if (isCrossDay) {
            getResString(R.string.app_text606)
        } else {
            getResString(R.string.app_text605)
        }
    }

    companion object {
        /**
         * The subscriber must use this same key to receive the posted time pairs.
         */
        const val EVENT_UPDATE_PUSH_TIME = "event_update_push_time"
    }

    /**
     * Pads the wheel label with two spaces on each side and zero-pads single digits, so 5 shows as
     * "  05  " and 12 as "  12  ".
     */
    class WheelEntity(val value: Int) : IWheelEntity {
        val space = "  "
        override fun getWheelText() =
            (if (value < 10) "${space}0$value$space" else "$space$value$space")

    }
}
