/*
 * Builds a tappable list of every WifiGroupDevice, showing each group's icon and name. Tapping a
 * row opens the group's scene page through openSceneMpass. When that page's callback fires, the
 * group's properties are fetched, the direction is stored in AutoUtils, and it is added to the
 * draft mission's directions unless an entry with the same targetId is already there. Afterwards,
 * finishToActivity is called with the class name of the create or info fragment. Unlike the device
 * list, there is no online check, no offline mask and no loading or error handling. onLazyLoad
 * sets up the status bar and back button before setUI runs.
 */
package com.sydanor.app.ui.page.main.index.auto.action

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.lib.device.group.WifiGroupDevice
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
import com.sydanor.app.ui.page.main.index.auto.AutoInfoFragment
import com.sydanor.app.ui.page.main.index.auto.CreateAutoFragment
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.net.device.DeviceManage
import com.gyf.immersionbar.ImmersionBar

@LayoutId(R.layout.fragment_action_group)
class ActionGroupFragment : BaseVmFragment() {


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
     * 群组列表
     */
    @SuppressLint("SetTextI18n")
    private fun setUI() {


        DeviceManage.allDevice.filter {
            // Only WifiGroupDevice entries are listed. Other group types and single devices are
            // skipped.
            return@filter (it is WifiGroupDevice)
        }.forEach { model ->
            val context = requireContext()
            // The row is inflated without attaching and is added to uiCondition only after its
            // icon, click handler and name are set.
            val item = LayoutInflater.from(context)
                .inflate(R.layout.item_auto_condition, uiCondition, false)



            //条件图标
            item.findViewById<ImageView>(R.id.condition_icon).also {
                GlideApp.with(this).load(model.deviceModelIcon).into(it)
            }

            // A row can be tapped whatever the group's online state, since no checkOnline test is
            // made here.
            item.setOnClickListener {
                model.isfromAutoCreate = "AutoCreate"
                model.openSceneMpass(AutoTinyTitleView(requireContext()) {
                    // Only a result handler is passed here, so this screen shows no loading dialog
                    // and no failure toast.
                    GetDevicePropertyUtils.getGroupPerperty(lifecycle, model) { directionM, jsonParam ->
                        AutoUtils.putDirection(directionM)
                        // The duplicate check compares targetId against each existing direction.
                        // With entries for A and B, a new direction for A is not added again. A
                        // null draft or list skips the add, but the finishToActivity step below
                        // still runs.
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
                                    // The payload is kept as its string form on the mission item.
                                    payload = directionM.payload.toString()
                                    target = directionM.target
                                }
                            )
                        }

                        // Rather than finishing only this screen, finishToActivity is given
                        // CreateAutoFragment's name, or AutoInfoFragment's when
                        // AutoUtils.isAutoInfo is true.
                        if (!AutoUtils.isAutoInfo) {
                            ActivityUtils.finishToActivity(CreateAutoFragment::class.java.name)
                        } else {
                            ActivityUtils.finishToActivity(AutoInfoFragment::class.java.name)
                        }

                    }
                })
            }

            //设备名称
            item.findViewById<TextView>(R.id.auto_dev_name).also {
                it.text = model.deviceName
            }


            // The row is attached last, after everything in it has been set up.
            uiCondition.addView(item)
        }
    }


}
