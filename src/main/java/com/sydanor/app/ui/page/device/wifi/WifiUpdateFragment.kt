/*
 * Runs a device firmware upgrade screen: it loads the latest firmware info, asks the user to
 * confirm, sends an OTA message to the device, then turns reported stage numbers into a progress
 * bar. Two message listeners feed updateProgress. It drops stages that are not above currentSch
 * and maps each remaining stage to a target percentage in progressLv, whose observer redraws the
 * bar and label. startUpdate does nothing until the info request has stored firmwareVersionInfoPo.
 * A two-minute timer asks the server for the device's version and shows success or failure if
 * progress never reached 100.
 */
package com.sydanor.app.ui.page.device.wifi

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.FirmwareVersionInfoPo
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_wifi_update)
class WifiUpdateFragment : BaseFragment {

    /**
     * Leaves device unset; onLazyLoad fills it from the saved deviceId if one is found, otherwise
     * any access to device throws.
     */
    constructor()

    constructor(device: Device) : this() {
        this.device = device
    }

    private lateinit var device: Device

    @BindView(R.id.wifi_update_desc)
    lateinit var uiDesc: TextView

    @BindView(R.id.wifi_update_version)
    lateinit var uiVersion: TextView

    @BindView(R.id.wifi_update_size)
    lateinit var uiSize: TextView

    @BindView(R.id.update_info)
    lateinit var uiInfoCon: ViewGroup

    @BindView(R.id.update_progress)
    lateinit var uiProgressCon: ViewGroup

    @BindView(R.id.update_progress_seekbar)
    lateinit var uiProgress: ProgressBar

    @BindView(R.id.update_progress_tv)
    lateinit var uiProgressTv: TextView

    @BindView(R.id.update_progress_version)
    lateinit var uiProgressVersion: TextView

    @BindView(R.id.update_progress_warn)
    lateinit var uiProgressWarn: TextView

    var firmwareVersionInfoPo: FirmwareVersionInfoPo? = null

    val progressLv = MutableLiveData<Int>()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the id lets onLazyLoad look the device up again through DeviceManage after the
        // fragment is recreated.
        outState.putString("deviceId", device.deviceId)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()


        instanceState?.let {

            // If no device matches the id, device keeps whatever the constructor set.
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let {
                device = it
            }
        }

        setHeadCommonTvHeadEvent(getString(R.string.wifi_update_fragment_title), null)

        rxLifeScope.launch({
            // The !! throws when produceId is null, so the failure ends this block and the views
            // keep their layout text.
            val po = repository.getFirmwareVerInfo(device.produceId!!).await()

            uiVersion.setText(String.format(getString(R.string.wifi_update_fragment_text2), po.firmwareVersion))
            // File size is shown in kilobytes with two decimals, e.g. fileSize 2048 shows 2.00kb.
            uiSize.setText(String.format("%.2fkb", (po.fileSize.toFloat() / 1024)))
            uiDesc.setText(if (po.desc.isNullOrBlank()) getString(R.string.wifi_update_fragment_text4) else po.desc)
            // Stored only after the request succeeds, so startUpdate stays a no-op if it fails.
            firmwareVersionInfoPo = po
            uiProgressVersion.setText(String.format(getString(R.string.app_text511), po.firmwareVersion))

        }, onStart = {
            showLoadingDialog()
        }, onFinally = {
            hideLoadingDialog()
        })

        // Only cmd 5 messages are read; their nested sch value is the upgrade stage.
        NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, device.deviceId!!) { msg: JSONObject, device: Device ->
            when (msg.getInteger("cmd")) {
                5 -> {
                    msg.getJSONObject("msg")?.getInteger("sch")?.also { sch ->
                        updateProgress(sch)
                    }
                }
            }
        }

        // Server-pushed messages carry the same stage inside a JSON string under the "message"
        // key.
        NetApi.addServerSendMessageToClientListener(lifecycle, device.deviceId!!) { map: Map<String, String>, device: Device ->
            map["message"]?.let<String, Unit> {
                JSONObject.parseObject(it).getJSONObject("msg")?.let {
                    it.getInteger("sch")?.also {
                        updateProgress(it)
                    }
                }
            }
        }

        progressLv.observe(this) { sch ->
            uiProgress.setProgress(sch)
            uiProgressTv.setText(String.format(getString(R.string.wifi_update_fragment_text5), sch.toString()))
        }

        // Seeding 0 keeps the !! reads of progressLv in updateProgress from throwing and shows an
        // empty bar before any stage arrives.
        progressLv.value = 0

    }

    /**
     * Starting at -1 lets the first stage through, even stage 0.
     */
    private var currentSch: Int = -1

    fun updateProgress(sch: Int) {
        // Drops repeats and regressions: after stage 3, a late 2 or a second 3 is ignored.
        if(currentSch >= sch){
            return
        }
        currentSch = sch
        viewScope.launch(Dispatchers.Main) {
            when (sch) {
                0 -> 0
                1 -> {
                    // Creep the progress forward while the device is downloading
                    viewScope.async {
                        // 70 steps 100 ms apart, about seven seconds, each adding one point while
                        // the value is under 90, e.g. from 10 up to at most 80 if no later stage
                        // arrives.
                        for (i in 0 until 7 * 10) {
                            withContext(Dispatchers.Main) {
                                if (progressLv.value!! < 90) {
                                    progressLv.value = progressLv.value!! + 1
                                }
                            }
                            delay(100)
                        }
                    }
                    10
                }
                2 -> 20
                3 -> 50
                4 -> 90
                // Stage 5 shows the success dialog and reports the new version to the server;
                // firmwareVersionInfoPo must be non-null here or the !! throws.
                5 -> {
                    showUpdateSuccess()

                    rxLifeScope.launch {
                        repository.toUpdateFirmwareVerInfo(
                            device.deviceId!!,
                            firmwareVersionInfoPo!!.firmwareVersion
                        ).await()
                    }

                    100
                }
                else -> null
            }?.also { toProgress ->
                if (progressLv.value!! < toProgress) {
                    // Targets only raise the bar: if the creep has reached 35, stage 2 with target
                    // 20 leaves it at 35.
                    progressLv.value = toProgress
                }
            }
        }
    }

    /**
     * 开始更新
     */
    @PreventQuickOnClick(R.id.wifi_update_btn_binding_aute)
    fun onClickConfirm() {
        // The right button starts the upgrade; leftText only labels the other button.
        ComfirmDialog(
            context,
            dialogTitle = getString(R.string.wifi_update_fragment_text3),
            dialogContent = getString(R.string.wifi_update_fragment_text1),
            leftText = getString(R.string.app_text1040),
            rightClick = {
                startUpdate()
            }).showPopupWindow()
    }

    fun startUpdate() {
        if (firmwareVersionInfoPo == null) {
            return
        }

        // Swaps the info panel for the progress panel shown below.
        uiInfoCon.visibility = View.GONE

        // If the update hasn't finished after two minutes, ask the server for the device's version
        viewScope?.async(Dispatchers.IO) {
            delay(TimeUnit.MINUTES.toMillis(2))

            // A null or non-100 value means no stage 5 was processed within the wait.
            if (progressLv.value == null || progressLv.value != 100) {

                rxLifeScope.launch {
                    // Matching versions count as success even though no stage-5 message arrived.
                    if(repository.getDviceInfo(device.deviceId!!).await().firmwareVersion != firmwareVersionInfoPo?.firmwareVersion){
                        showUpdateFail()
                    }else{
                        showUpdateSuccess()
                    }

                }
            }

        }

        uiProgressCon.visibility = View.VISIBLE

        rxLifeScope.launch {
            firmwareVersionInfoPo?.let {
                device.sendOtaMessage(
                    it.downloadUrl,
                    it.fileSize,
                    it.firmwareVersion
                )
            }
        }

        // Resetting to 0 lets a retry start over; with currentSch at 0 a later stage 0 is dropped
        // and stage 1 is the first one shown.
        progressLv.value = 0
        currentSch = 0

    }

    fun showUpdateSuccess() {
        firmwareVersionInfoPo?.let {
            // Updates the version on the shared Device object.
            device.firmwareVersion = it.firmwareVersion
        }

        AlertDialog(
            context, null,
            getString(R.string.app_text149),
            getString(R.string.app_text150),
            {
                // Closing the dialog finishes the host activity; back and outside dismissal are
                // turned off, so this button is the only way out.
                activity?.finish()
            }).apply {
            setBackPressEnable(false)
            setOutSideDismiss(false)
        }.showPopupWindow()
    }

    fun showUpdateFail() {
        AlertDialog(
            context, null,
            getString(R.string.app_text151),
            null,
            {
                // Retrying reruns startUpdate, which resends the OTA message and schedules another
                // two-minute check.
                startUpdate()
            }).showPopupWindow()
    }

}
