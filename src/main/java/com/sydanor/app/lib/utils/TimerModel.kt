/*
 * Holds one timer in one of two modes: a one-shot time as Unix seconds in onceTimer, or a
 * repeating time of day as seconds since midnight in daySecond plus weekday indices. A non-empty
 * weekday set selects repeating mode. hour and min are derived from the active mode and fall back
 * to the device's current time when neither mode is set, and showText and showWeeksText format
 * them for display. toOverrideModel writes the active mode into another model and zeroes the other
 * mode's fields.
 */
package com.sydanor.app.lib.utils

import app.sydanor.app.R

import com.sydanor.common.utils.getResString

import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/** app.中解析和存储使用
 * 定时数据封装
 */
class TimerModel {
    /**
     * Each new instance gets a random id, and copies take over the source's id instead.
     */
    var localId = UUID.randomUUID().toString() //本地uuid
    var onceTimer = 0        //单次定时时间戳
    //setOnceTimer 和 getOnceTimer
    var daySecond = 0        //如果是重复设备，那这个字段为小时对应秒数
    //setDaySecond 和 getDaySecond
    var weekday: MutableSet<Int> = LinkedHashSet()            //如果是重复设备，这个字段有值

    /**
     * Example: daySecond 30600 gives hour 8 and min 30 (30600 % 3600 = 1800, and 1800 / 60 = 30).
     * The one-shot mode uses the zone from AutoUtils.getTimezone, and the fallback uses the device
     * zone.
     */
    val hour: Int
        get() = if (weekday.isNotEmpty() && daySecond != 0) {
            daySecond / 3600
        } else if (weekday.isEmpty() && onceTimer != 0) {
            Calendar.getInstance(TimeZone.getTimeZone(AutoUtils.getTimezone()))
                .apply { timeInMillis = onceTimer * 1000L}.get(Calendar.HOUR_OF_DAY)
        } else {
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        }

    val min: Int
        get() = if (weekday.isNotEmpty() && daySecond != 0) {
            daySecond % 3600 / 60
        } else if (weekday.isEmpty() && onceTimer != 0) {
            Calendar.getInstance(TimeZone.getTimeZone(AutoUtils.getTimezone()))
                .apply { timeInMillis = onceTimer * 1000L}.get(Calendar.MINUTE)
        } else {
            Calendar.getInstance().get(Calendar.MINUTE)
        }

    /**
     * 显示的时间格式 天:时:分
     */
    val showText: String get() {

        val day = getResString(R.string.app_text2300)
        // The fields are zero-padded to two digits, so 8 and 5 give "08:05".
        val hour = String.format("%02d", this.hour)
        val minute = String.format("%02d", this.min)

        return day + ":" + hour + ":" + minute
    }

    /**
     * 显示的周期格式 周1,周2,周3
     */
    val showWeeksText: String get() {
        val weekText = StringBuilder()
        // Each stored index looks up AutoUtils.weeks in insertion order, and trim(',') removes the
        // trailing comma.
        for (weekIndex in weekday) {
            weekText.append(AutoUtils.weeks[weekIndex] + ",")
        }

        return weekText.toString().trim(',')
    }

    /**
     * Each read builds a new model.
     */
    val copyModel: TimerModel get() {
        val model = TimerModel()
        toOverrideModel(model)
        return model
    }

    fun toOverrideModel(model: TimerModel) {
        model.localId = localId
        if (weekday.isNotEmpty()) {
            // This assigns a copy of the set, so later changes to either model's weekday stay
            // separate.
            model.weekday = LinkedHashSet(weekday)
            model.daySecond = daySecond
            model.onceTimer = 0
        } else {
            // Clears the target's own set in place instead of replacing it.
            model.weekday.clear()
            model.daySecond = 0
            model.onceTimer = onceTimer
        }
    }

}
