/*
 * Lists device models in sections grouped by network code and starts setup for the model the user
 * taps. onLazyLoad first replaces deviceModelPo from instanceState when that bundle is present,
 * then filters the visible models for each code and hands each non-empty group to addTableLayout.
 * addTableLayout builds a titled section with rows of three cells and wires each filled cell to
 * onClickDeviceModelView. That method either opens the config guide or binds the device through
 * the repository and returns to the main page. deviceModelPo is shared by saving, restoring and
 * rendering.
 */
package com.sydanor.app.ui.page.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.skipToConfigGuide
import com.sydanor.app.lib.utils.skipToMain
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.toJson
import com.sydanor.net.device.abs.DeviceNetType
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.temple_layout_single_table)
class ProductListFragment(private var deviceModelPo: DeviceModelV2Po? = null) :
    BaseVmFragment() {


    @BindView(R.id.temple_table)
    lateinit var uiTempleTable: TableLayout

    /**
     * The model is written as JSON under the key "deviceModelPo", and only when it is non-null;
     * onLazyLoad reads the same key back, so the two keys must stay equal.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        deviceModelPo?.let {
            outState.putString("deviceModelPo", it.toJson())
        }
    }

    override fun isOpenLog(): Boolean {
        return false
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // When instanceState is non-null, the parsed JSON overrides the model passed to the
        // constructor.
        instanceState?.let {
            deviceModelPo =
                JSONObject.parseObject(it.getString("deviceModelPo"))
                    .toJavaObject(DeviceModelV2Po::class.java)
        }
        // Columns 0 to 2 are the three cells that addTableLayout puts in each row; none of them
        // stretches.
        uiTempleTable.setColumnStretchable(0, false)
        uiTempleTable.setColumnStretchable(1, false)
        uiTempleTable.setColumnStretchable(2, false)

        // Sections appear in a fixed order of codes: "02", "00", "01", "03", "04". Only models
        // with isShow == 1 are listed. A code with no such models gets no section, and models with
        // any other code are never shown.
        deviceModelPo?.deviceModels?.let {
             it.filter { it.network=="02" && it.isShow ==1 }.let { it1 ->
                if (it1.isNotEmpty()){
                    addTableLayout(getString(R.string.product_list_fragment_wifible),it1)
                }
            }
            it.filter { it.network=="00" && it.isShow ==1 }.let { it1 ->
                if (it1.isNotEmpty()){
                    addTableLayout(getString(R.string.product_list_fragment_wifi),it1)
                }
            }
            it.filter { it.network=="01" && it.isShow ==1 }.let { it1 ->
                if (it1.isNotEmpty()){
                    addTableLayout(getString(R.string.product_list_fragment_ble),it1)
                }
            }
            it.filter { it.network=="03" && it.isShow ==1 }.let { it1 ->
                if (it1.isNotEmpty()){
                    addTableLayout(getString(R.string.product_list_fragment_g24),it1)
                }
            }
            it.filter { it.network=="04" && it.isShow ==1 }.let { it1 ->
                if (it1.isNotEmpty()){
                    addTableLayout("ZIGBEE device",it1)
                }
            }
        }
    }
    /**
     * For example, with 4 models the first row holds models 1 to 3 and the second row holds model
     * 4 plus two empty cells, after which the exhausted iterator ends the loop. An empty list
     * would give a title with no rows.
     */
    private fun addTableLayout(title: String, data:List<DeviceModelV2Po.DeviceModel>) {
        val addLayout = LayoutInflater.from(context)
            .inflate(R.layout.item_product_list, uiTempleTable, false)
        val itemTitle = addLayout.findViewById<TextView>(R.id.item_title)
        itemTitle.text = title
        val itemDeviceModelCon = addLayout.findViewById<TableLayout>(R.id.item_device_model_con)
        val iterator = data.iterator()
        // This flag becomes true at the first cell that finds no model left, and it then stays
        // true, so every remaining cell in that last row is left empty.
        var isIteratorNext = false
        // Rows of three cells; cells after the last model stay empty and unclickable
        while (iterator.hasNext()) {
            val addRow = TableRow(context)
            for (i in 0 until 3) {
                // The cell is inflated against addRow only to get layout params; it is attached
                // later by addView.
                val addDeviceModeLayout = LayoutInflater.from(context)
                    .inflate(R.layout.item_product_device_mode, addRow, false)
                if (iterator.hasNext() && !isIteratorNext) {
                    val next = iterator.next()

                    GlideApp.with(addDeviceModeLayout).load(next.icon)
                        .into(addDeviceModeLayout.findViewById<ImageView>(R.id.sub_type_icon))
                    addDeviceModeLayout.findViewById<TextView>(R.id.sub_type_name).text =
                        next.deviceModelName
                    // Each listener captures its own next, so a tap passes the model shown in that
                    // cell.
                    addDeviceModeLayout.setOnClickListener {
                        this.onClickDeviceModelView(it, next)
                    }
                } else {
                    isIteratorNext = true
                    addDeviceModeLayout.isClickable = false
                }
                addRow.addView(addDeviceModeLayout)
            }
            itemDeviceModelCon.addView(addRow)
        }
        // The section joins the table only after all of its rows are built.
        uiTempleTable.addView(addLayout)
    }

    private fun onClickDeviceModelView(
        modelView: View,
        deviceModel: DeviceModelV2Po.DeviceModel
    ) {
        val deviceNetType = DeviceNetType.switch(deviceModel.network)

        // Only the four types listed below react to a click; any other type does nothing.
        when(deviceNetType) {
            DeviceNetType.BLE,DeviceNetType.WIFI_BLE,DeviceNetType.WIFI -> {
                 skipToConfigGuide(deviceNetType)
            }
            DeviceNetType.G24 -> {
                // Bound directly, then back to the main page
                rxLifeScope.launch({
                    val commandTimestamp = System.currentTimeMillis().toString()
                    // Both timestamps come from the clock in milliseconds, so they can differ by
                    // one if the clock ticks between the two calls.
                    val bindTimestamp = System.currentTimeMillis().toString()
                    // await suspends until the bind finishes, so the device list is refreshed and
                    // the page changes only after a successful bind. Any exception goes to the
                    // error lambda, which shows its message.
                    val g24Deploy = repository.toAddBindDevice(
                        commandTimestamp,bindTimestamp,deviceModel.deviceProductId,null,null
                    ).await()
                    mainVM.updateUserDeviceList()
                    skipToMain()
                }, {
                    ToastUtils.show(it.message)
                }, {
                    // The third lambda runs when the coroutine starts and the fourth runs when it
                    // ends, on success or failure, so the loading dialog is always hidden again.
                    showLoadingDialog()

                }, {
                    hideLoadingDialog()
                })
            }
            else -> {}
        }

    }
}
