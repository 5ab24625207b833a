/*
 * Shows the device models carried by a DeviceModelV2Po as a table, grouped into sections by each
 * model's network code, and sends a tap on a model to the matching setup step. onLazyLoad filters
 * the visible models for five codes in a fixed order and passes each non-empty group to
 * addTableLayout. addTableLayout inflates a titled section and lays the models out three to a row.
 * Each filled cell's click goes to onClickDeviceModelView, which either opens a config guide or
 * binds the device through the repository and returns to the main screen. openScanApp checks
 * Bluetooth, location permission and the location service before it starts a scan.
 */
package com.sydanor.app.ui.page.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.mpaas.ScanBleThirdMpaas
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.skipToAppDetail
import com.sydanor.app.lib.utils.skipToConfigGuide
import com.sydanor.app.lib.utils.skipToConfigGuide2
import com.sydanor.app.lib.utils.skipToMain
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.GPSUtils
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleHelper
import com.hjq.toast.ToastUtils
import com.permissionx.guolindev.PermissionX

@LayoutId(R.layout.temple_layout_single_table)
class ProductListFragmentTT() : BaseVmFragment() {

    /**
     * Outer table that receives one inflated section view per non-empty network group.
     */
    @BindView(R.id.temple_table)
    lateinit var uiTempleTable: TableLayout

    /**
     * Stays null when the fragment is created through the no-argument constructor, and onLazyLoad
     * then returns without adding any section.
     */
    private var deviceModelPo: DeviceModelV2Po? = null

    /**
     * Stores the model list that onLazyLoad reads to build the sections.
     */
    constructor(deviceModelPo: DeviceModelV2Po) : this() {
        this.deviceModelPo = deviceModelPo
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // All three columns keep their natural width, which matches the three cells that
        // addTableLayout puts in each row.
        uiTempleTable.setColumnStretchable(0,false)
        uiTempleTable.setColumnStretchable(1,false)
        uiTempleTable.setColumnStretchable(2,false)
        if(deviceModelPo?.deviceModels == null) {
            return
        }
        deviceModelPo?.deviceModels?.let {
            // A model is listed only when isShow equals 1. The order of these five blocks sets the
            // order of the sections on screen, and a code with no matching model adds no section
            // at all.
            val list = it.filter { it.network == "02" && it.isShow == 1 }
            if(list.isNotEmpty()) {
                val title = getString(R.string.app_text40046)
                addTableLayout(title, list)
            }
            val list1 = it.filter { it.network == "00" && it.isShow == 1 }
            if(list1.isNotEmpty()) {
                val title = getString(R.string.app_text40047)
                addTableLayout(title, list1)
            }
            val list2 = it.filter { it.network == "01" && it.isShow == 1 }
            if(list2.isNotEmpty()) {
                val title = getString(R.string.app_text40048)
                addTableLayout(title, list2)
            }
            val list3 = it.filter { it.network == "03" && it.isShow == 1 }
            if(list3.isNotEmpty()) {
                val title = getString(R.string.app_text40049)
                addTableLayout(title, list3)
            }
            val list4 = it.filter { it.network == "04" && it.isShow == 1 }
            if(list4.isNotEmpty()) {
                // Unlike the other four sections, this one takes its title from a literal string,
                // not a string resource.
                val title = "ZIGBEE"
                addTableLayout(title, list4)
            }
        }
    }

    /**
     * Builds one section: sets the title, fills the inner table row by row, and appends the whole
     * section to uiTempleTable.
     */
    private fun addTableLayout(title: String, models: List<DeviceModelV2Po.DeviceModel>) {
        val tableLayout : View = LayoutInflater.from(context).inflate(R.layout.item_product_list, uiTempleTable, false)
        tableLayout.findViewById<TextView>(R.id.item_title).text = title
        val tableSubLayout = tableLayout.findViewById<TableLayout>(R.id.item_device_model_con)
        var index = 0
        // The inner for loop always advances index three times, so the row count is the model
        // count divided by three, rounded up. With five models, the first row gets models 0 to 2,
        // and the second row gets models 3 and 4 plus one empty cell.
        while(index < models.size) {
            val tableRow = TableRow(context)
            // each row holds three cells; cells past the end of the list stay empty
            for(column in 0 until 3) {
                val subLayout : View = LayoutInflater.from(context).inflate(R.layout.item_product_device_mode, tableRow, false)
                // Filled cells load the icon with Glide, show the model name and get a click
                // handler.
                if(index < models.size) {
                    val model = models[index]
                    GlideApp.with(subLayout).load(model.icon).into(subLayout.findViewById<ImageView>(R.id.sub_type_icon))
                    subLayout.findViewById<TextView>(R.id.sub_type_name).text = model.deviceModelName
                    subLayout.setOnClickListener {
                        onClickDeviceModelView(subLayout, model)
                    }
                    tableRow.addView(subLayout)
                }
                else {
                    // The padding cell is still added so that a short last row keeps three equal
                    // slots. It gets no listener and is marked non-clickable.
                    tableRow.addView(subLayout)
                    subLayout.isClickable = false
                }
                index++
            }
            tableSubLayout.addView(tableRow)
        }
        uiTempleTable.addView(tableLayout)
    }

    private fun onClickDeviceModelView(modelView: View, model : DeviceModelV2Po.DeviceModel) {
        // The network code is mapped to a DeviceNetType, and the branch is chosen on that type.
        // Any type not listed here does nothing on tap.
        val type = DeviceNetType.switch(model.network)
        when(type) {
            DeviceNetType.BLE,
            DeviceNetType.WIFI_BLE,
            DeviceNetType.WIFI -> {
                // These two product ids open the second config guide. Every other model of these
                // three types opens the first guide with the same type.
                if (model.deviceProductId == "VIXQEI" || model.deviceProductId == "IRxsfm") {
                    skipToConfigGuide2(type)
                } else {
                    skipToConfigGuide(type)
                }
            }
            DeviceNetType.G24 -> {
                //需要绑定运行添加此设备
                rxLifeScope.launch({
                    // Both the device id and the time value come from the current clock in
                    // milliseconds, so they are normally equal or differ by one.
                    val devTid = System.currentTimeMillis().toString()

                    val time = System.currentTimeMillis().toString()

                    val result = repository.toAddBindDevice(
                        devTid,
                        time,
                        model.deviceProductId, null,null).await()

                    // The user's device list is refreshed before navigating, so the main screen
                    // can include the newly bound device.
                    mainVM.updateUserDeviceList()
                    this@ProductListFragmentTT.skipToMain()
                }, {
                    // Shows the error message as a toast when the bind request or the list refresh
                    // throws.
                    ToastUtils.show( it.message)
                }, {
                    // Runs before the bind request starts; the next lambda hides the dialog again
                    // when the coroutine ends.
                    showLoadingDialog()
                }, {
                    hideLoadingDialog()
                })
            }
            else -> {

            }
        }
    }

    /**
     * The body neither calls super nor writes anything, so nothing is added to outState for this
     * fragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
    }
    override fun isOpenLog(): Boolean {
        return false
    }

    @Deprecated("")
    private fun openScanApp(url : String) {
        // Scanning needs Bluetooth to be on. Otherwise the else branch offers to turn it on.
        if(BleHelper.ble.isBleEnable()) {
            //打开蓝牙配网页面
            this@ProductListFragmentTT.requestPermission(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), { permissions ->
                    run {
                        // Even with the location permission granted, scanning also needs the
                        // location service, so a dialog offers to open the system location
                        // settings.
                        if (!GPSUtils.isLocationProviderEnabled()) {
                            //权限获取成功
                            val gpsViewDialog = ComfirmDialog(activity as Context, null, null,
                                getString(R.string.app_text570),
                                getString(R.string.app_text571),{},{
                                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    startActivity(intent)
                                }
                            )
                            gpsViewDialog.showPopupWindow()
                        } else {
                            // Reached only when Bluetooth is on, location permission is granted
                            // and a location provider is enabled.
                            ScanBleThirdMpaas().openScan(url)
                        }
                    }
                },{ permissions ->
                    // 权限拒绝
                    // 弹框提示用户手动打开
                    val openViewDialog = ComfirmDialog(activity as Context, null, null,
                        getString(R.string.add_device_fragment_text13),
                        getResString(R.string.add_device_fragment_text12),{},{
                            // If a rationale may still be shown, the permission request is made
                            // again. Otherwise the user is sent to this app's detail page to grant
                            // it by hand.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                // 弹出权限请求
                                this@ProductListFragmentTT.requestPermission(
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))
                            } else {
                                // 跳转到应用详情
                               this@ProductListFragmentTT.skipToAppDetail()
                            }
                        },
                    )
                    openViewDialog.showPopupWindow()
                }
            )
        } else {
            //打开手机蓝牙
            val openBleDialog = ComfirmDialog(context, null, null,
                getString(R.string.add_device_fragment_text15),
                getString(R.string.add_device_fragment_text16),{},{
                    // Android versions after R need the runtime permissions BLUETOOTH_SCAN,
                    // BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE before Bluetooth is turned on. If
                    // any of them is denied, Bluetooth stays off.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        val permissions = listOf(Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE)
                        val request = PermissionX.init(requireActivity())
                            .permissions(permissions)
                        request.request { allGranted, grantedList, deniedList ->
                            if(allGranted) {
                                BleHelper.ble.turnOnBlueTooth(activity as Activity)
                            }
                        }
                    } else {
                        BleHelper.ble.turnOnBlueTooth(activity as Activity)
                    }
                }
            )
            openBleDialog.showPopupWindow()
        }
    }
}
