/*
 * A popup that shows one device alarm: its title and message, a time read from the alarm's sn
 * field, and the device's model icon and name. The companion's newInstance builds each dialog,
 * takes its time from tempDialog when one is set, and keeps the highest alarmPriority seen for
 * each device id in a shared map. The dialog cannot be closed by touching outside it, and outside
 * touches are not passed through. Cancel dismisses it, while confirm looks the device up again and
 * calls open on what getMpaas returns.
 */
package com.sydanor.app.ui.page.alert

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.AlarmMessagePo
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.getDeviceModelIcon
import com.sydanor.app.lib.utils.getMpaas
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.DeviceManage

import java.text.SimpleDateFormat
import java.util.Date

import razerdp.basepopup.BasePopupWindow

@LayoutId(R.layout.dialog_device_alarm)
class DeviceAlarmDialog(
    context: Context,
    private val devieId: String,
    private val alarmPo: AlarmMessagePo
) : BaseDialog(context) {
    companion object {
        @SuppressLint("StaticFieldLeak")
        var tempDialog: DeviceAlarmDialog? = null

        // Highest alarm priority seen per device id
        val priorityCache = mutableMapOf<String, Int>()

        fun newInstance(con: Context, dev: String, alarm: AlarmMessagePo): DeviceAlarmDialog {
            val deviceAlarmDialog = DeviceAlarmDialog(con, dev, alarm)
            // When tempDialog is non-null, the new dialog takes that dialog's time instead of its
            // own creation time.
            tempDialog?.also {
                deviceAlarmDialog.time = it.time
            }
            // The first alarm for a device seeds its entry, and later alarms only raise it. With a
            // cached 2, an alarm of 3 stores 3, but an alarm of 1 leaves 2 in place.
            if (priorityCache[dev] == null) {
                priorityCache[dev] = alarm.alarmPriority
            }

            priorityCache[dev]?.also { event ->
                if (alarm.alarmPriority > event) {
                    priorityCache[dev] = alarm.alarmPriority
                }
            }
            return deviceAlarmDialog
        }
    }

    @BindView(R.id.alarm_title)
    lateinit var uiTitle: TextView

    @BindView(R.id.alarm_content)
    lateinit var uiContent: TextView

    @BindView(R.id.alarm_time)
    lateinit var uiTime: TextView

    @BindView(R.id.alarm_dialog_img)
    lateinit var uiImg: ImageView

    @BindView(R.id.alarm_dialog_cancle)
    lateinit var cancle: TextView

    @BindView(R.id.device_alarm_confim)
    lateinit var confirm: TextView

    @BindView(R.id.alarm_name)
    lateinit var uiName: TextView

    /**
     * Defaults to the moment of construction in epoch milliseconds, unless newInstance replaces
     * it.
     */
    var time = System.currentTimeMillis()

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // Outside taps do not dismiss, so the user must press cancel or confirm.
        setOutSideDismiss(false)
        uiContent.text = "${getResString(R.string.dialog_alarm_message)}${alarmPo.message}"
        uiTitle.text = alarmPo.title
        uiImg = findViewById(R.id.alarm_dialog_img)
        val timeText = getResString(R.string.dialog_alarm_time)
        // Without an explicit Locale, this formatter uses the default locale.
        val convertDtf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // sn is read as epoch milliseconds; a non-numeric sn makes toLong throw.
        uiTime.text = "${timeText}${convertDtf.format(Date(alarmPo.sn.toLong()))}"
        cancle = findViewById(R.id.alarm_dialog_cancle)
        confirm = findViewById(R.id.device_alarm_confim)
        val deviceById = DeviceManage.findDeviceById(devieId)
        // If the device id is unknown, Glide is given a null model.
        GlideApp.with(context)
            .load(if (deviceById != null) deviceById.getDeviceModelIcon() else null)
            .into(uiImg)
        // An unknown device sets null text, which leaves the name empty.
        uiName.text = deviceById?.deviceName
    }

    /**
     * The argument is ignored and false is always passed up, so outside touches never reach views
     * behind the popup.
     */
    override fun setOutSideTouchable(touchable: Boolean): BasePopupWindow =
        super.setOutSideTouchable(false)

    @OnClick(R.id.alarm_dialog_cancle)
    fun onClickCancle(tv: TextView) {
        dismiss()
    }

    @OnClick(R.id.device_alarm_confim)
    fun onClickConfirm(tv: TextView) {
        // The device is looked up again at click time; if it is missing, the tap does nothing and
        // the dialog stays open.
        val device = DeviceManage.findDeviceById(devieId)
        device?.let {
           device.getMpaas()?.open()
        }
    }
}
