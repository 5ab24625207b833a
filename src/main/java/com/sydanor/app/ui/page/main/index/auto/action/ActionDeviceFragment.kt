/*
 * Builds a tappable list of the devices that are not GroupDevice and are WifiBleDevice or
 * SingleWifiDevice. Each row shows the device icon and name, plus an offline mask that follows the
 * device's online state. Tapping an online row opens the device's scene page through
 * openSceneMpass. When that page's callback fires, the device's properties are fetched, the
 * resulting direction is stored in AutoUtils, and it is added to the draft mission's directions.
 * The activity then finishes. onLazyLoad sets up the status bar and the back button before setUI
 * fills uiCondition, so uiCondition must already be bound by then.
 */
package com.sydanor.app.ui.page.main.index.auto.action

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.mpaas.cnav.AutoTinyTitleView
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.GetDevicePropertyUtils
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.openSceneMpass
import com.sydanor.app.lib.http.pojo.MissionsPo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_action_device)
class ActionDeviceFragment : BaseVmFragment() {


    @BindView(R.id.device_con)
    lateinit var uiCondition: ViewGroup

    override fun onLazyLoad() {
        super.onLazyLoad()

        val immersionBar = ImmersionBar.with(this)
            .statusBarDarkFont(true)
        immersionBar.statusBarView(view?.findViewById<View>(R.id.head_full_screen)).init()


        view?.findViewById<View>(R.id.head_back)?.also {
            it.setOnClickListener {
                activity?.finish()
            }
        }


        setUI()
    }

    /**
     * 设备列表
     */
    @SuppressLint("SetTextI18n")
    private fun setUI() {


        /**
         * 只显示非群组的 wifi / 双模设备
         */
        DeviceManage.allDevice.filter {
            // GroupDevice is checked first, so a group that is also one of the two Wi-Fi types is
            // still left out.
            return@filter it !is GroupDevice && (it is WifiBleDevice || it is SingleWifiDevice)
        }.forEach { model ->
            val context = requireContext()
            // The row is inflated with attachToRoot false. It is only attached by the addView call
            // at the end of the loop, once its views are filled in.
            val item = LayoutInflater.from(context)
                .inflate(R.layout.item_auto_condition, uiCondition, false)



            //条件图标
            item.findViewById<ImageView>(R.id.condition_icon).also {
                GlideApp.with(this).load(model.deviceModelIcon).into(it)
            }

            item.setOnClickListener {
                // Only a checkOnline of exactly 0 blocks the tap. The mask logic below treats
                // anything other than 1 as offline, so any value other than 0 or 1 shows the mask
                // but can still be tapped.
                if (model.checkOnline == 0) {
                    ToastUtils.show(getString(R.string.app_text2016))
                    return@setOnClickListener
                }
                model.isfromAutoCreate = "AutoCreate"
                model.openSceneMpass(AutoTinyTitleView(requireContext()) {
                    // The four lambdas are, in order: the result handler, showing the loading
                    // dialog, hiding it, and showing the failure message as a toast.
                    GetDevicePropertyUtils.getDeviceProperty(lifecycle, model, { directionM, jsonParam ->
                        AutoUtils.putDirection(directionM)
                        // The draft's directions are scanned by targetId to avoid duplicates. For
                        // example, with entries for targets A and B, a new direction for B sets
                        // isExit, and nothing is added. If the draft or its list is null, nothing
                        // is added, but the activity still finishes.
                        var isExit = false
                        AutoUtils.missions_NewPo_linshi?.directions?.forEach {
                            if (it.targetId == directionM.targetId) {
                                isExit = true
                            }
                        }
                        if (!isExit) {
                            AutoUtils.missions_NewPo_linshi?.directions?.add(
                                MissionsPo.DirectionsItem().apply {
                                    targetId = directionM.targetId
                                    // The payload is stored in its string form on the mission
                                    // item.
                                    payload = directionM.payload.toString()
                                    target = directionM.target
                                }
                            )
                        }
                        activity?.finish()
                    }, {
                        showLoadingDialog()
                    }, {
                        hideLoadingDialog()
                    }, {
                        ToastUtils.show(it.message)
                    })
                })
            }

            //设备名称
            item.findViewById<TextView>(R.id.auto_dev_name).also {
                it.text = model.deviceName
            }

            //离线遮罩
            val item_mask: View = item.findViewById<View>(R.id.item_mask)
            // This sets the initial mask state. The observer below repeats the same branch so the
            // row updates when the online state changes while the fragment's lifecycle is active.
            if (model.checkOnline == 1) {
                item_mask.visibility = View.GONE
                item.findViewById<View>(R.id.imageView19).visibility = View.VISIBLE
            } else {
                item_mask.visibility = View.VISIBLE
                item.findViewById<View>(R.id.imageView19).visibility = View.GONE
            }
            model.onlineObverse.addObserver(lifecycle) { _, _ ->
                if (model.checkOnline == 1) {
                    item_mask.visibility = View.GONE
                    item.findViewById<View>(R.id.imageView19).visibility = View.VISIBLE
                } else {
                    item_mask.visibility = View.VISIBLE
                    item.findViewById<View>(R.id.imageView19).visibility = View.GONE
                }
            }
            uiCondition.addView(item)
        }
    }


    /**
     * Does nothing beyond the superclass behaviour.
     */
    override fun onDestroy() {
        super.onDestroy()

    }
}
