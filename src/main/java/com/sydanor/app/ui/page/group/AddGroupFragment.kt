/*
 * Lets the user pick devices of one product and create a group from them. On lazy load, COMMON and
 * ZIGBEE devices that are not gateways are bucketed by product id. One section is then built for
 * each product, or only for the product matching pid. Device checkbox observers keep the selection
 * limited to one product at a time. The header action asks for a name through EditDialog, and
 * createGroup sends the selected device ids, refreshes the user's device list, then finishes the
 * host activity.
 */
package com.sydanor.app.ui.page.group

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.DeviceType
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.deviceNetIcon
import com.sydanor.app.lib.utils.deviceType
import com.sydanor.app.lib.utils.isNetGateway
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.verifyGroupName
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.getResColor
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.hjq.toast.ToastUtils
import rxhttp.wrapper.exception.ParseException

@LayoutId(R.layout.fragment_group_add)
class AddGroupFragment : BaseVmFragment {

    @BindView(R.id.product_con)
    lateinit var uiProductCon: ViewGroup

    /**
     * Restricts the page to one product. It is read back from instanceState in onLazyLoad and
     * written in onSaveInstanceState, so a fragment rebuilt through the no-arg constructor keeps
     * it.
     */
    private var pid: String? = null
    val productDevice: MutableMap<String, MutableList<Device>> = LinkedHashMap()
    /**
     * Holds devices of currentSelectProductId only; it is cleared whenever a checkbox of another
     * product changes.
     */
    private val selectProductDevice: MutableList<Device> = ArrayList()
    /**
     * Device checkboxes per product id, used by the section toggle and to compare against the
     * selection size.
     */
    private val uiCbs: MutableMap<String, MutableList<CheckBoxImage>> = LinkedHashMap()

    private var currentSelectProductId: String? = null

    constructor(pid: String?) : super() {
        this.pid = pid
    }

    constructor() : super()

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Restored before the sections are built so the pid filter below applies after recreation.
        instanceState?.let { pid = it.getString("pid") }
        setHeadCommonTvHeadEvent(
            title = getString(R.string.app_text156),
            rightText = getString(R.string.app_text157),
            rightClick = { onClickCreate() }).apply {
            getView()?.findViewById<TextView>(R.id.head_right_text)
                ?.setTextColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        }
        DeviceManage.allDevice.forEach {
            if (it.deviceType == DeviceType.COMMON || it.deviceType == DeviceType.ZIGBEE) {
                // Gateways are skipped even when their type is COMMON or ZIGBEE.
                if (it.isNetGateway()) {
                    return@forEach
                }
                val produceId = it.produceId
                if (produceId != null) {
                    // Creates the bucket on a product's first device; the LinkedHashMap keeps
                    // first-seen product order, which becomes the section order.
                    val list = productDevice.getOrDefault(produceId, ArrayList())
                    productDevice[produceId] = list
                    productDevice[produceId]?.add(it)
                }

            }
        }

        productDevice.forEach lit@{
            // With pid set, only the matching product gets a section; if no device has that
            // product id the page stays empty.
            if (pid != null) {
                if (it.key == pid) {
                    addGroupToView(pid.toString(), it.value)
                } else {
                    return@lit
                }
            } else {
                addGroupToView(it.key, it.value)
            }
        }
    }

    fun addGroupToView(productId: String, devices: MutableList<out Device>) {
        val deviceListConView = LayoutInflater.from(context).inflate(
            R.layout.item_add_group_list_con,
            uiProductCon, false
        )
        deviceListConView.findViewById<TextView>(R.id.item_product_name).text =
            DeviceModelManage.getDeviceModelByPid(productId)?.deviceModelName
        val cb =
            deviceListConView.findViewById<CheckBoxImage>(R.id.group_device_list_switch)
        val group = deviceListConView.findViewById<ViewGroup>(R.id.item_group_con)
        // Starts a fresh checkbox list for this product before its device rows are added.
        this.uiCbs[productId] = ArrayList()
        cb.setOnClickListener {
            // Flips relative to the section box's own state: unchecked or unset means check every
            // device box, otherwise uncheck them all.
            val boolean = cb.checkedObservable.value != true
            this.uiCbs[productId]?.forEach {
                it.setCheckedStatus(boolean)
            }
        }

        devices.forEach { dev ->
            val itemView = LayoutInflater.from(context).inflate(
                R.layout.item_add_group_device_list, uiProductCon, false
            )

            // 设备网络图标
            val typeView = itemView.findViewById<ImageView>(R.id.group_device_list_type)
            GlideApp.with(typeView).load(dev.deviceNetIcon).into(typeView)
            val iconView = itemView.findViewById<ImageView>(R.id.group_device_list_icon)
            GlideApp.with(iconView).load(dev.deviceModelIcon).into(iconView)
            itemView.findViewById<TextView>(R.id.group_device_list_name).text = dev.deviceName
            val checkBoxImage =
                itemView.findViewById<CheckBoxImage>(R.id.group_device_list_switch)
            this.uiCbs[productId]?.add(checkBoxImage)
            checkBoxImage.checkedObservable.observe(this) {
                // Touching a box of a different product first unchecks every box of the previously
                // selected product and empties the selection, so a group never mixes products.
                if (currentSelectProductId != productId) {
                    this.uiCbs[currentSelectProductId]?.forEach {
                        it.setCheckedStatus(false)
                    }
                    currentSelectProductId = productId
                    selectProductDevice.clear()
                }
                if (it) {
                    selectProductDevice.add(dev)
                    // Example: a product with 3 devices; when the third is checked the selection
                    // size is 3, equal to the box count, so the section box is checked too.
                    if (selectProductDevice.size == this.uiCbs[productId]?.size) {
                        cb.setCheckedStatus(true)
                    }
                } else {
                    selectProductDevice.remove(dev)
                    // Unchecking any single device always unchecks the section box.
                    cb.setCheckedStatus(false)
                }

            }
            checkBoxImage.setOnClickListener {
                checkBoxImage.changeCheckedStatus()
            }
            // Tapping anywhere on the row toggles the same checkbox as tapping the box itself.
            itemView.setOnClickListener {
                checkBoxImage.changeCheckedStatus()
            }
            group.addView(itemView)
        }

        uiProductCon.addView(deviceListConView)
    }

    private fun onClickCreate() {
        // Creation is refused with a toast while nothing is selected.
        if (selectProductDevice.isEmpty()) {
            ToastUtils.show(getString(R.string.app_text158))
            return
        }
        EditDialog(
            fragment = this,
            title = getString(R.string.app_text159),
            rightClick = {
                val errorMsg = verifyGroupName(it)
                if (errorMsg != null) {
                    ToastUtils.show(errorMsg)
                } else {
                    // Only names for which verifyGroupName returns null reach the request.
                    createGroup(it)
                }

            }).showPopupWindow()


    }

    /**
     * 创建群组
     */
    private fun createGroup(groupName: String) {
        rxLifeScope.launch(
            {
                val deviceIds = selectProductDevice.map {
                    // A device without an id throws here and ends in the error callback below.
                    it.deviceId!!
                }.toTypedArray()
                val await =
                    repository.toCreateGroup(deviceIds = deviceIds, groupName = groupName)
                val group = await.await()
                ToastUtils.show(getString(R.string.app_text160))
                // Runs once the device list is refreshed. When opened for a specific product,
                // MainActivity is started and the new group, looked up by device_group_id, is
                // opened; the activity is finished either way.
                mainVM.updateUserDeviceList {
                    if (pid != null) {
                        val groupId =
                            group.getString("device_group_id")
                        startActivity(Intent(context, MainActivity::class.java))
                        val group1 = DeviceManage.findDeviceById(groupId)
                        group1?.mpaas?.open()
                    }

                    activity?.finish()
                }

            },
            {
                // Only ParseException messages are shown; other failures end with no message.
                if (it is ParseException) {
                    ToastUtils.show(it.message)
                }
            },
            {
                // The third and fourth callbacks bracket the request with the loading dialog.
                showLoadingDialog()
            },
            {
                hideLoadingDialog()
            }
        )
    }

    fun selectAllDevice(productId: String, isAllSelect: Boolean) {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when set, so a missing key leaves pid null on restore.
        if(pid!=null)outState.putString("pid",pid)
    }
}
