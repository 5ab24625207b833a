/*
 * Drives Bluetooth discovery for adding devices. It gets location and Bluetooth permission,
 * restarts the BLE scan on a background handler, and listens for two kinds of scan results: parsed
 * packets become rows in uiSydaNorList, and third-party advertisements become rows in uiThirdList.
 * Each list has a compare list whose entries carry a MAC and a last-seen second count, and the
 * removal loops require that compare list, the data list and the row views to share indices. Below
 * the scan area, a tab column and a ViewPager2 show device models from DeviceModelManage. On
 * confirm, the selected parsers are read back from row tags and passed, with an optional WifiInfo
 * and the third-party list, to BleConfigNet2Fragment.
 */
package com.sydanor.app.ui.page.device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import app.sydanor.app.R

import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.mpaas.BleThirdMpaas
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.MarketUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.language.SpUtil
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.setHeadCommonTwoIvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.AlertCommonDialog
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.BleDiscoveryDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.alert.IndexSelectAddDeviceDialog
import com.sydanor.app.ui.page.alert.InputWifiPwdDirectConnectionDialog
import com.sydanor.app.ui.page.alert.PermissionRationalDialog
import com.sydanor.app.ui.page.device.ble.BleConfigNet2Fragment
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.createView
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.tryCatch
import com.sydanor.common.utils.GPSUtils
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.permissionx.guolindev.PermissionX

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Screen for BLE device discovery and model browsing; every listener it uses is registered in
 * onLazyLoad against the fragment lifecycle.
 */
@LayoutId(R.layout.fragment_search_product)
class ProductToSearchFragment : BaseVmFragment() {
    @BindView(R.id.head_title)
    lateinit var uiHeadTitle: TextView

    @BindView(R.id.head_right_iv)
    lateinit var uiHeadRightIv: ImageView

    @BindView(R.id.head_right_iv_two)
    lateinit var uiHeadRightIvTwo: ImageView
    /**
     * Container for the discovery results, shown only while at least one of the two compare lists
     * has entries when a scan callback runs.
     */
    @BindView(R.id.includetoconstraint)
    lateinit var includeToconstraint: ConstraintLayout
    @BindView(R.id.discovery_device_all_select)
    lateinit var uiAllSelect: ImageView
    @BindView(R.id.discovery_device_list)
    lateinit var uiSydaNorList: LinearLayout

    @BindView(R.id.third_device_title)
    lateinit var uiThirdDeviceTitle: TextView
    @BindView(R.id.appTextScanning)
    lateinit var uiTextScanning:TextView
    @BindView(R.id.discovery_third_device_list)
    lateinit var uiThirdList: LinearLayout
    private var uiThridDeviceSelectCheck: ImageView? = null
    @BindView(R.id.discovery_device_confirm)
    lateinit var uiConfirm: RadiusButton
    /**
     * Kept so that a scan error arriving while the previous error dialog is still showing does not
     * stack a second one.
     */
    private var errorDialog:AlertDialog? = null
    var isScanSydaNor = false//是否扫描到了有效的cozylife设备
    var isScanThirdDevice = false//是否扫描到了有效的第三方设备
    @BindView(R.id.ble_device_search_refresh)
    lateinit var uiRefresh: SwipeRefreshLayout
    /**
     * Emptied on pull-to-refresh together with the device lists.
     */
    private val selectDeviceTypes = mutableMapOf<String, DeviceNetType>()
    private var isAllSelect = false
    private var selectNum = 0//当前选择的设备数
    /**
     * Reused by updateBleBottomUI so that only one Bluetooth/location prompt is shown at a time,
     * and it is dismissed once all conditions hold.
     */
    var  BleDialogsnew: BleDiscoveryDialog? = null
    /**
     * Hint dialog for a confirm press with no discovered devices; the isShowing check in
     * onClickConfirm keeps a second tap from opening another.
     */
    var  tisDialog: AlertCommonDialog? = null

    /**
     * 设备列表数据
     */
    val dataDiscoveryList = mutableListOf<DiscoveryDevicePo>()
    /**
     * 扫描到的第三方设备List
     */
    val thridDeviceList = mutableListOf<ThirdDevicePo>()
    /**
     * Iterated once in onLazyLoad to prefill discovery rows before live scan results arrive; each
     * parser whose productId has no model is skipped.
     */
    private var scanPkgParsers: MutableList<BleScanPkgParser> = mutableListOf()
    /**
     * Each entry's timeCompare is a count of seconds since the epoch. The packet listener
     * refreshes it when the MAC is seen again and drops the entry once it is older than cleartime.
     */
    var discoveryComparePo:MutableList<DiscoveryComparePo> = mutableListOf()
    /**
     * Third-party counterpart of discoveryComparePo, matched on bleDevice.bleAddress and expired
     * with the same cleartime rule.
     */
    var discoveryThirdComparePo:MutableList<DiscoveryThirdComparePo> = mutableListOf()
    /**
     * Age limit in seconds, compared with a strict greater-than: an entry last seen at 1000
     * survives a callback at 1030 and is removed by one at 1031 or later.
     */
    val cleartime:Int = 30
    /**
     * Set false while a packet callback body runs and back to true at its end. A callback that
     * finds it false does nothing, so that packet is simply dropped.
     */
    var discovertyfget = true
    /**
     * Same guard as discovertyfget, for the third-party listener.
     */
    var discoverThirdtyfget = true

    /**
     * Builds the whole screen in a fixed order: header actions, permission requests, help text,
     * model tabs, scan restart, the two discovery listeners, pull-to-refresh, prefill from
     * scanPkgParsers, and the scan error dialogs.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()

        // The scan icon runs CameraPermissionRequest. The more icon opens a popup at the bottom,
        // anchored to uiHeadRightIv, whose two choices open ProductFragment or AddDeviceFragment.
        setHeadCommonTwoIvHeadEvent(
            getString(R.string.add_device_fragment_title),
            R.mipmap.app_scan_img,
            R.mipmap.app_more_img,
            {
                CameraPermissionRequest(this)()
            },
            {
                IndexSelectAddDeviceDialog(
                    this,
                    {
                        skipToFragment(
                            ProductFragment(),
                            MainActivity::class.java
                        )
                    },
                    {
                        skipToFragment(
                            AddDeviceFragment(),
                            MainActivity::class.java
                        )
                    }
                ).setBackgroundColor(Color.TRANSPARENT)
                    .setOutSideDismiss(true)
                    .setPopupGravity(Gravity.BOTTOM)
                    .showPopupWindow(uiHeadRightIv)
            }
        )

        // With isDomesticInit, the stored permission markers in initPermission decide what to ask
        // for. Otherwise PermissionX asks by API level: above 30 (R), location plus the three
        // Bluetooth permissions; from 23 to 30, storage plus location; below 23 there is no
        // runtime request.
        if (MarketUtils.isDomesticInit) {
            initPermission()
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { //31
                initBottomUI (arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_ADVERTISE),{

                    // Registered only after every permission is granted. The default onDenied does
                    // nothing, so after a denial no BLE status listener exists and
                    // updateBleBottomUI is not called from here.
                    NetApi.addBleStatusListener(lifecycle) {
                        updateBleBottomUI()
                    }
                    // Called once straight away so the current Bluetooth/location state is shown
                    // without waiting for the first status change.
                    updateBleBottomUI()
                })
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //23
                initBottomUI(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION),{
                    NetApi.addBleStatusListener(lifecycle) {
                        updateBleBottomUI()
                    }
                    updateBleBottomUI()
                })
            }else{
                NetApi.addBleStatusListener(lifecycle) {
                    updateBleBottomUI()
                }
                updateBleBottomUI()
            }
        }
        TextScanning()
        // Hidden until a discovery callback finds a non-empty compare list.
        includeToconstraint.visibility = View.GONE

        // The model tabs are built here only if the model cache is already loaded; otherwise the
        // tab column and pager stay empty.
        if (DeviceModelManage.isInit()) {
            updateUI()
        }

        // Stops any running scan first, then restarts it on BgHandler after 1000 ms. The
        // scan-status listener added afterwards on the UI thread has an empty body.
        tryCatch {
            BleHelper.stopScan()
            //在handler线程中重新开始扫描，再回到主线程注册监听
            BgHandler.handler.postDelayed(Runnable {
                BleHelper.startScan()
                val activity = activity
                activity?.runOnUiThread(Runnable {
                    NetApi.addBleScanStatusListener(lifecycle) {
                    }

                })
            }, 1000L)
        }

        // Handles one parsed packet per call. It toggles the container, walks the compare list
        // backwards from the end to expire old rows or refresh the matching MAC, and for unbound
        // devices not yet in dataDiscoveryList builds a DiscoveryDevicePo from the model found by
        // productId.
        NetApi.addDiscovertyBleDeviceListener( lifecycle) { bleScanPkgParser ->
            if (discovertyfget){
                discovertyfget = false
                if (discoveryComparePo.isNotEmpty() && discoveryComparePo.size>0 || discoveryThirdComparePo.isNotEmpty() && discoveryThirdComparePo.size>0) {
                    includeToconstraint.visibility = View.VISIBLE

                } else {
                    includeToconstraint.visibility = View.GONE
                }
                //超过cleartime秒未再扫描到的设备从列表中移除
                if (discoveryComparePo.isNotEmpty() && discoveryComparePo.size>0) {
                    // Divided by 1000 so it is in the same unit (seconds) as timeCompare and
                    // cleartime.
                    var curtime = System.currentTimeMillis() / 1000
                    // Walks backwards so that removeAt(i) never shifts an index still to be
                    // visited. discoveryComparePo, uiSydaNorList's children and dataDiscoveryList
                    // are removed at the same i, so the three must stay index-aligned.
                    for (i in discoveryComparePo.size-1 downTo 0) {
                        // Example with cleartime 30: timeCompare 100 and curtime 131 gives 31 >
                        // 30, so index i is removed from all three lists, and break ends the pass;
                        // one expired entry leaves per callback.
                        if (curtime - discoveryComparePo[i].timeCompare > cleartime) {
                            discoveryComparePo.removeAt(i)
                            uiSydaNorList.removeViewAt(i)
                            dataDiscoveryList.removeAt(i)
                            break
                        } else if( discoveryComparePo[i].mac == bleScanPkgParser.deviceMacByAndroid ){
                            discoveryComparePo[i].timeCompare = curtime
                            continue
                        } else {
                            // Bound devices are never added. A null productId or a pid with no
                            // model also adds nothing. A missing model name becomes the text
                            // "null" and a missing icon an empty string.
                            if (!bleScanPkgParser.isBind) {
                                if(!dataDiscoveryList.any { it.mac == bleScanPkgParser.deviceMacByAndroid}) {
                                    bleScanPkgParser.productId ?.let { pid ->
                                        DeviceModelManage.getDeviceModelByPid(pid)?.let {
                                            var po = DiscoveryDevicePo(
                                                it.deviceModelName ?: "null",bleScanPkgParser.deviceMacByAndroid,
                                                it.icon ?: "",
                                                bleScanPkgParser.deviceNetType,
                                                bleScanPkgParser
                                            )
                                            // The row is added in a coroutine tied to the fragment
                                            // lifecycle, so it does not run after the lifecycle
                                            // ends.
                                            rxLifeScope.launch {
                                                addDiscoveryDeviceFirst(po, bleScanPkgParser)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // When the compare list is empty there is nothing to expire. The same
                    // unbound/not-yet-listed filter applies, and the device goes through
                    // addDiscoveryDeviceSecond instead.
                    if (!bleScanPkgParser.isBind) {
                        var up = false
                        if (dataDiscoveryList.any { it.mac == bleScanPkgParser.deviceMacByAndroid}) {
                            up = true
                        }
                        if (!up) {
                            bleScanPkgParser.productId ?. let { pid ->
                                DeviceModelManage.getDeviceModelByPid(pid) ?. let {
                                    var po = DiscoveryDevicePo(
                                        it.deviceModelName ?: "null", bleScanPkgParser.deviceMacByAndroid,
                                        it.icon ?: "",
                                        bleScanPkgParser.deviceNetType,
                                        bleScanPkgParser
                                    )
                                    rxLifeScope.launch {
                                        addDiscoveryDeviceSecond(po, bleScanPkgParser)
                                    }
                                }
                            }
                        }
                    }
                }
                discovertyfget = true
            }
        }

        // Third-party counterpart of the packet listener. bleDevice may be null and bytes must be
        // non-null for anything to be added; the device name is checked against the literal "TT"
        // and DeviceModelManage.isThirdDevice.
        NetApi.addThirdDiscovertyBleDeviceListener( lifecycle) { bleDevice, i, bytes ->
            if (discoverThirdtyfget){
                discoverThirdtyfget = false
                if (discoveryComparePo.isNotEmpty() && discoveryComparePo.size>0 || discoveryThirdComparePo.isNotEmpty() && discoveryThirdComparePo.size>0) {
                    includeToconstraint.visibility = View.VISIBLE
                } else {
                    includeToconstraint.visibility = View.GONE
                }
                //超过cleartime秒未再扫描到的设备从列表中移除
                if (discoveryThirdComparePo.isNotEmpty() && discoveryThirdComparePo.size>0) {
                    var curtime = System.currentTimeMillis() / 1000
                    // Same backward walk as the SydaNor list. discoveryThirdComparePo,
                    // uiThirdList's children and thridDeviceList must stay index-aligned.
                    for (i in discoveryThirdComparePo.size-1 downTo 0) {
                        if (curtime - discoveryThirdComparePo[i].timeCompare > cleartime) {
                            discoveryThirdComparePo.removeAt(i)
                            uiThirdList.removeViewAt(i)
                            thridDeviceList.removeAt(i)
                            break
                        } else if( discoveryThirdComparePo[i].mac == bleDevice?.bleAddress ){
                            discoveryThirdComparePo[i].timeCompare = curtime
                            continue
                        } else {
                            // isScanThirdDevice is set before the coroutine adds the row, so the
                            // flag can be true while uiThirdList is still empty.
                            if ("TT" != bleDevice?.bleName && DeviceModelManage.isThirdDevice(bleDevice?.bleName)) {
                                if (bytes != null) {
                                    isScanThirdDevice = true
                                    bleDevice?.let {
                                        rxLifeScope.launch {
                                            addThirdDeviceFirst(
                                                it,
                                                bytes
                                            )
                                        }
                                    }
                                }

                            }
                        }
                    }

                } else {
                    // Empty-compare-list path: same name and payload filter, added through
                    // addThirdDeviceSecond.
                    if ("TT" != bleDevice?.bleName && DeviceModelManage.isThirdDevice(bleDevice?.bleName)) {
                        if (bytes != null) {
                            isScanThirdDevice = true
                            bleDevice?.let {
                                rxLifeScope.launch {
                                    addThirdDeviceSecond(it, bytes)
                                }
                            }
                        }

                    }
                }
                discoverThirdtyfget = true
            }
        }


        // Pull-to-refresh clears both row containers, dataDiscoveryList, thridDeviceList and
        // selectDeviceTypes, then stops a running scan and calls resetScanFlags on the IO
        // dispatcher.
        uiRefresh.setOnRefreshListener {
            uiSydaNorList.removeAllViews()
            uiThirdList.removeAllViews()
            isScanSydaNor = false
            dataDiscoveryList.clear()
            selectDeviceTypes.clear()
            thridDeviceList.clear()
            updateAllCheckUI()
            // The scan stop and the flag reset happen only while the refresh indicator is still
            // active.
            if (uiRefresh.isRefreshing) {
                if (BleHelper.ble.isScanning)
                    BleHelper.stopScan();
                viewScope.launch(Dispatchers.IO) {
                    resetScanFlags(this@ProductToSearchFragment)

                }
            }
        }


        // Prefill: each parser with a known model becomes a DiscoveryDevicePo in
        // dataDiscoveryList. If the model's exts contains "1", the row is the two-part layout
        // holding a BLE copy and the original; otherwise it is a single row.
        scanPkgParsers.forEach {
            DeviceModelManage.getDeviceModelByPid(it.productId)?.let { deviceModel ->
                val discoveryDevice = DiscoveryDevicePo(
                    deviceModel.deviceModelName,
                    it.deviceMacByAndroid,
                    deviceModel.icon,
                    it.deviceNetType,
                    it
                )
                dataDiscoveryList.add(discoveryDevice)

                // A null model or null exts counts as false, so such devices get the single-row
                // layout.
                val isDualModule = DeviceModelManage.getDeviceModelByPid(discoveryDevice.bleParse.productId)
                    ?.let { it.exts?.contains("1") == true } ?: false
                if (isDualModule) {
                    addSydaNorDeviceToList2(
                        DiscoveryDevicePo(
                            discoveryDevice.name,
                            discoveryDevice.mac,
                            discoveryDevice.icon ?: "",
                            DeviceNetType.BLE,
                            discoveryDevice.bleParse.copy(DeviceNetType.BLE)
                        ),
                        wifiPo = discoveryDevice
                    )
                } else {
                    addSydaNorDeviceToList(discoveryDevice)
                }
            }
        }

        // Only error codes 2 and 6 produce a dialog, each with its own message, and back-press
        // cannot close it. Any other code, or any code arriving while errorDialog is showing, is
        // ignored.
        NetApi.addBleScanErrorListener(lifecycle) {
            activity?.runOnUiThread {
                if (errorDialog?.isShowing == true){

                }
                else {
                    when(it){
                        2 -> {
                            errorDialog = AlertDialog(context, null, getResString(R.string.app_text2013), getResString(R.string.app_text2014),{
                            })

                            errorDialog?.setBackPressEnable(false)
                            errorDialog?.showPopupWindow()


                        }
                        6 -> {
                            errorDialog = AlertDialog(context, null, getResString(R.string.app_text2013), getResString(R.string.app_text2015),{
                            })

                            errorDialog?.setBackPressEnable(false)
                            errorDialog?.showPopupWindow()

                        }
                    }
                }
            }
        }
    }

    private fun onLazyLoadLambda(view: View?) {
    }

    /**
     * Wraps a PermissionX request that shows PermissionRationalDialog before asking. onGrand
     * receives the granted list only when every permission was granted; otherwise onDenied
     * receives the denied list. Both default to doing nothing.
     */
    private fun initBottomUI(permissions: Array<String>, onGrand: (List<String>) -> Unit = {}, onDenied: (List<String>) -> Unit = {}) {
        PermissionX.init(this)
            .permissions(permissions.toList())
            .explainReasonBeforeRequest()
            .onExplainRequestReason { scope, deniedList ->
                val permissionDialog =
                    PermissionRationalDialog(
                        activity as Context, deniedList, R.style.permissionDialog
                    )
                // Requires activity to be non-null, because the cast to Context throws otherwise.
                scope.showRequestReasonDialog(permissionDialog)
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    onGrand.invoke(grantedList)
                } else {
                    onDenied.invoke(deniedList)
                }
            }
    }

    /**
     * Cleared together with modelData on every updateUI call.
     */
    internal val listFragments = mutableMapOf<Int, BaseFragment>()

    /**
     * One entry per model tab; its order gives the tab tags and page positions.
     */
    internal val modelData = mutableListOf<DeviceModelV2Po>()

    /**
     * A tab click writes its index here, and the observer in updateUI turns that into a background
     * change and a page switch.
     */
    private val currentTab: MutableLiveData<Int> = MutableLiveData()

    override fun loadingPressedBackIsTogetherDismiss(): Boolean {
        return true
    }

    /**
     * Rebuilds the tabs and the pager from DeviceModelManage.getDeviceModels(); a null result
     * leaves both empty.
     */
    private fun updateUI() {
        modelData.clear()
        listFragments.clear()
        uiProductNamesTab.removeAllViews()

        DeviceModelManage.getDeviceModels()?.forEach {
            val modelList = it
            modelData.add(modelList)
        }

        val viewPage2 = uiProductPagesVp2

        // Swiping is off, so pages change only through tab clicks via currentTab.
        viewPage2.isUserInputEnabled = false

        // Keeps every model page alive, so switching tabs never recreates a page. ViewPager2
        // accepts only a positive limit here, so an empty model list still uses 1.
        viewPage2.offscreenPageLimit = modelData.size.coerceAtLeast(1)

        viewPage2.adapter = ProductPagerAdapter(this)

        modelData.forEach {
            val product = it
            val tab = LayoutInflater.from(uiProductNamesTab.context)
                .inflate(
                    R.layout.item_product_device_model_side,
                    uiProductNamesTab,
                    false
                ) as TextView
            tab.text = product.deviceTypeName
            // Read before addView, so tags run 0, 1, 2, and so on in model order; for example, the
            // third tab gets tag 2, which is also its page index.
            tab.tag = uiProductNamesTab.childCount
            tab.setOnClickListener {
                currentTab.value = it.tag as Int
            }
            uiProductNamesTab.addView(tab)
        }

        //设置Tab改变监听
        currentTab.observe(this) {
            val tab = it
            setTabBgColor(tab)
            viewPage2.setCurrentItem(tab)
        }
        // Selects the first tab and page once the tabs exist.
        currentTab.value = 0
    }

    /**
     * The tab at itemIndex gets the D2D2D2 background and every other tab the default one; an
     * index past the last tab leaves all tabs at the default.
     */
    private fun setTabBgColor(itemIndex: Int) {
        for (childIndex in 0 until uiProductNamesTab.childCount) {
            if (childIndex == itemIndex) {
                uiProductNamesTab.getChildAt(childIndex)
                    .setBackgroundColor(
                        getResColor(
                            R.color.sydanor_theme_btn_unenable_D2D2D2
                        )
                    )
            } else {
                uiProductNamesTab.getChildAt(childIndex)
                    .setBackgroundColor(
                        getResColor(R.color.sydanor_default_view_bg)
                    )
            }
        }

    }


    @BindView(R.id.product_names_tab)
    lateinit var uiProductNamesTab: LinearLayout

    @BindView(R.id.product_pages_vp2)
    lateinit var uiProductPagesVp2: ViewPager2

    /**
     * Decides the request from markers stored in SpUtil: the value under "ACCESS_COARSE_LOCATION"
     * sits in cameraGranted and the value under "BLUETOOTH_SCAN" in ACCESS_FINE_LOCATION. If
     * either marker is present, only the missing group is requested; if neither is present and
     * "android.permission.allGranted" is not "TRUE", everything is requested.
     */
    fun initPermission() {
        val cameraGranted = SpUtil.getString(activity, "ACCESS_COARSE_LOCATION")
        val ACCESS_FINE_LOCATION = SpUtil.getString(activity, "BLUETOOTH_SCAN")
        val grantedALL =   SpUtil.getString(activity, "android.permission.allGranted")
        if (cameraGranted.equals("ACCESS_COARSE_LOCATION") || ACCESS_FINE_LOCATION.equals("BLUETOOTH_SCAN")){
            // Example: on API 31 with only the location marker stored, this requests the three
            // Bluetooth permissions; on API 30 or lower, requestPermission2 gets an empty array.
            if (!ACCESS_FINE_LOCATION.equals("BLUETOOTH_SCAN")){
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { //31
                    requestPermission2(arrayOf(Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_ADVERTISE))
                }else {
                    requestPermission2(arrayOf())
                }
            }
            if (!cameraGranted.equals("ACCESS_COARSE_LOCATION")){
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { //31
                    requestPermission2(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION))
                }else {
                    requestPermission2(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION))
                }
            }
        }else if((ACCESS_FINE_LOCATION.equals("BLUETOOTH_SCAN") || grantedALL.equals("TRUE"))){
        }else{
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { //31
                requestPermission2(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_ADVERTISE))
            }else {
                requestPermission2(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION))
            }
        }

        //开定位权限
        val enableLocation = GPSUtils.isLocationProviderEnabled()
        if (!enableLocation) {
            ComfirmDialog(context,null, null, "提示", "未开启定位，因此设备无法读取网络信息，是否去打开？", {}
                ,{
                    var intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); //跳转到定位设置界面
                    startActivity(intent)
                }).showPopupWindow()
        }
    }

    /**
     * Reads selection from row tags. Single rows contribute their own parser when selected; in a
     * two-part row the original at child 1 wins over the BLE copy at child 0 when both are
     * selected.
     */
    private fun getSydaNorSelectParser(): List<BleScanPkgParser> {
        val list = mutableListOf<BleScanPkgParser>()
        for (i in 0 until uiSydaNorList.childCount) {
            // The cast throws if a child of uiSydaNorList is not a ViewGroup. Only
            // ConstraintLayout and LinearLayout rows are read; any other kind is skipped.
            val view = uiSydaNorList.getChildAt(i) as ViewGroup
            if (view is ConstraintLayout) {
                val po = view.tag as DiscoveryDevicePo
                if (po.isSelect) {
                    list.add(po.bleParse)
                }
            } else if (view is LinearLayout) {
                val blePo = view.getChildAt(0).tag as DiscoveryDevicePo
                val wifiPo = view.getChildAt(1).tag as DiscoveryDevicePo
                if (wifiPo.isSelect) {
                    list.add(wifiPo.bleParse)
                } else if (blePo.isSelect) {
                    list.add(blePo.bleParse)
                }
            }
        }
        return list
    }

    private fun getSydaNorSelectParser2(): List<BleScanPkgParser> {
        val list = mutableListOf<BleScanPkgParser>()
        // Loops over dataDiscoveryList.size but indexes uiSydaNorList children, so both must hold
        // the same count in the same order. isSelect is ignored: every listed device is returned.
        for (i in 0 until dataDiscoveryList.size) {
            // A two-part row contributes child 1, the original DiscoveryDevicePo.
            val view = uiSydaNorList.getChildAt(i) as ViewGroup
            if (view is ConstraintLayout) {
                list.add((view.tag as DiscoveryDevicePo).bleParse)
            } else if (view is LinearLayout) {
                list.add((view.getChildAt(1).tag as DiscoveryDevicePo).bleParse)
            }
        }
        return list
    }

    // 只取蓝牙设备，以及模型扩展中标记为双模("1")的设备
    private fun getSydaNorSelectParserForBLE(): List<BleScanPkgParser> {
        val list = mutableListOf<BleScanPkgParser>()
        for (i in 0 until dataDiscoveryList.size) {
            val view = uiSydaNorList.getChildAt(i) as ViewGroup
            // Single rows that are not BLE are kept only if their model's exts contains "1"; a
            // missing model or exts drops them.
            if (view is ConstraintLayout) {
                val po = view.tag as DiscoveryDevicePo
                if (po.deviceNetType != DeviceNetType.BLE) {
                    val isDualModule = DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)?.exts?.contains("1") == true
                    if (!isDualModule) {
                        continue
                    }
                }
                list.add(po.bleParse)
            } else if (view is LinearLayout) {
                // Child 0 is the BLE copy made in addSydaNorDeviceToList2.
                val po = view.getChildAt(0).tag as DiscoveryDevicePo
                if (po.deviceNetType != DeviceNetType.BLE) {
                    val isDualModule = DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)?.exts?.contains("1") == true
                    if (!isDualModule) {
                        continue
                    }
                }
                list.add(po.bleParse)
            }
        }
        return list
    }

    /**
     * Gathers every listed parser twice (all rows, and the BLE-filtered set), then picks a path:
     * any WIFI_BLE device opens the Wi-Fi password dialog first; otherwise it navigates straight
     * away.
     */
    @PreventQuickOnClick(R.id.discovery_device_confirm)
    fun onClickConfirm() {//添加设备 ConfirmButton
        // The hint is shown, and ProductToSearchFragmentOnClickConfirm11 is launched, whenever
        // dataDiscoveryList is empty, even if third-party devices exist.
        if (dataDiscoveryList.isEmpty()) {
            activity?.runOnUiThread(Runnable {
                if (tisDialog?.isShowing == true){

                }
                else {
                    tisDialog = AlertCommonDialog(context, null,null,  getResString(R.string.app_text40016), {})

                    tisDialog?.setBackPressEnable(true)
                    tisDialog?.showPopupWindow()
                    rxLifeScope.launch {
                        ProductToSearchFragmentOnClickConfirm11(this@ProductToSearchFragment)()
                    }
                }
            })
        }

        // Nothing happens when both lists are empty. The hint above is shown only when the
        // SydaNor list is empty.
        if (dataDiscoveryList.isEmpty() && thridDeviceList.isEmpty()) { //都为空，跳出

        } else {
            val configNetDevice = getSydaNorSelectParser2()
            val directconnectDevice = getSydaNorSelectParserForBLE()

            // True if at least one row's parser (child 1 for two-part rows) is WIFI_BLE.
            val isDirectconnect = configNetDevice.firstOrNull { it.deviceNetType == DeviceNetType.WIFI_BLE } != null
            var isBleConfignet = false
            for (device in directconnectDevice) {
                if (device.deviceNetType == DeviceNetType.WIFI_BLE) {
                    isBleConfignet = true
                    break
                }
            }

            if (isDirectconnect){
                // With a WifiInfo, the second callback passes all rows. The third callback passes
                // only the BLE-filtered rows and no WifiInfo. The boolean argument tells the
                // dialog whether that BLE-filtered list is non-empty.
                InputWifiPwdDirectConnectionDialog(
                    this,
                    {
                          },
                    {
                        if (it != null) {
                            if (!thridDeviceList.isNullOrEmpty() && thridDeviceList.size > 0) {
                                nextSydaNorAndThird(configNetDevice,it, thridDeviceList)
                            }
                            else {nextSydaNor(configNetDevice,it) }
                        }
                          },
                    {
                        if (!thridDeviceList.isNullOrEmpty() && thridDeviceList.size > 0) {
                            nextSydaNorAndThird(directconnectDevice,null, thridDeviceList)
                        } else {nextSydaNor(directconnectDevice,null) }
                          },
                    directconnectDevice.size > 0,
                    0,
                    null
                ).showPopupWindow()
            } else {
                // Without any WIFI_BLE device, the third-party path passes all rows, while the
                // plain path passes only the BLE-filtered rows.
                if (!thridDeviceList.isNullOrEmpty() && thridDeviceList.size > 0) {
                    nextSydaNorAndThird(configNetDevice,null, thridDeviceList)
                } else {nextSydaNor(directconnectDevice,null) }
            }
        }
    }

    /**
     * Stops the scan before opening BleConfigNet2Fragment in mode 2 with the chosen parsers and an
     * optional WifiInfo.
     */
    private fun nextSydaNor(configNetDevice: List<BleScanPkgParser>,wifiInfo: WifiInfo?) {
        BleHelper.ble.stopScan()
        skipToFragment(
            BleConfigNet2Fragment.newInstance(2, configNetDevice,wifiInfo),
            MainActivity::class.java
        )
    }
    /**
     * Same as nextSydaNor, but also hands the third-party devices to BleConfigNet2Fragment.
     */
    private fun nextSydaNorAndThird(configNetDevice: List<BleScanPkgParser>,wifiInfo: WifiInfo?,listThird: List<ThirdDevicePo>) {
        BleHelper.ble.stopScan()
        skipToFragment(
            BleConfigNet2Fragment.newInstance(2, configNetDevice,wifiInfo,listThird),
            MainActivity::class.java
        )
    }
    /**
     * Opens the first mpass URL of the model matched by BLE name, then finishes back to
     * MainActivity. With no matching model, or an empty or null mpass list, nothing happens.
     */
    private fun nextThird(thirdDevice: ThirdDevicePo) {
        var item = thirdDevice
        DeviceModelManage.getDeviceModelByThirdBleName(item.bleName)?. let {
            val mpass = it.mpass
            if (mpass != null && mpass.size > 0) {
                BleThirdMpaas(item.toBleThirdDevice(it)).open(mpass[0].mpassUrl)
                finishToActivity(MainActivity::class.java, true)
            }
        }
    }

    /**
     * Adds one single-layout row whose tag is po, which the getSydaNorSelectParser methods read
     * back; the icon loads asynchronously through Glide.
     */
    internal fun addSydaNorDeviceToList(po: DiscoveryDevicePo) {
        isScanSydaNor = true
        val uiSydaNorContentLayout =
            createView(R.layout.item_discovery_device_list_for_icon, uiSydaNorList)
        uiSydaNorContentLayout.tag = po

        val uiIcon = uiSydaNorContentLayout.findViewById<ImageView>(R.id.discovery_device_list_icon)
        GlideApp.with(this).load(po.icon).into(uiIcon)

        uiSydaNorList.addView(uiSydaNorContentLayout)
    }

    internal fun addSydaNorDeviceToList2(blePo: DiscoveryDevicePo, wifiPo: DiscoveryDevicePo) {
        isScanSydaNor = true
        val uiSydaNorContentLayout =
            createView(
                R.layout.item_discovery_device_list2_for_icon,
                uiSydaNorList
            ) as ViewGroup
        // Each row's tag carries its DiscoveryDevicePo. The getSydaNorSelectParser* methods read
        // these tags back, so the child order 0 = BLE, 1 = original must not change.
        uiSydaNorContentLayout.getChildAt(0).tag = blePo
        val uiok = uiSydaNorContentLayout.getChildAt(0)
        val uiIconok = uiok.findViewById<ImageView>(R.id.discovery_device_list_icon)
        GlideApp.with(this).load(blePo.icon).into(uiIconok)

        uiSydaNorContentLayout.getChildAt(1).tag = wifiPo
        val uiBleAp = uiSydaNorContentLayout.getChildAt(1)
        val uiIconAp = uiBleAp.findViewById<ImageView>(R.id.discovery_device_list_icon)
        GlideApp.with(this).load(wifiPo.icon).into(uiIconAp)

        uiSydaNorList.addView(uiSydaNorContentLayout)
        // The BLE copy is hidden after the row is added, so only the original is visible, but
        // getSydaNorSelectParserForBLE still reads the hidden child's tag.
        uiSydaNorContentLayout.getChildAt(0).visibility = View.GONE
    }

    /**
     * Inflates a row without attaching it, then adds it. The icon comes from the third model's
     * produceId mapped to a pid model, and it stays unset if any step in that chain is null.
     */
    internal fun addThirdDeviceToList(thirdDevice: ThirdDevicePo) {
        isScanThirdDevice = true

        val model = DeviceModelManage.getDeviceModelByThirdBleName(thirdDevice.bleName)
        val content = layoutInflater.inflate(
            R.layout.item_discovery_third_device_list_new,
            uiThirdList,
            false
        )

        var uiappImage = content.findViewById<ImageView>(R.id.discovery_device_list_icon);
        model?.let {
            thirdDevice.toBleThirdDevice(it).produceId?.let { produceId ->
                DeviceModelManage.getDeviceModelByPid(produceId)?.let { pidModel ->
                    GlideApp.with(uiappImage).load(pidModel.icon).into(uiappImage)
                }
            }
        }
        uiThirdList.addView(content)
    }

    /**
     * Shows BleDiscoveryDialog when Bluetooth is off, the location provider is off, or fine
     * location is not granted, and dismisses it once all three hold. Each call while location is
     * off also shows a new ComfirmDialog that links to location settings.
     */
    fun updateBleBottomUI() {
        val lcationOpen = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val gpOpen = GPSUtils.isLocationProviderEnabled()
        if (!BleHelper.ble.isBleEnable || !gpOpen || !lcationOpen) {
            if (BleDialogsnew?.isShowing == true){

            }else {
                BleDialogsnew = BleDiscoveryDialog(context)
                BleDialogsnew?.showPopupWindow()
            }

        } else {
            BleDialogsnew?.dismiss()
        }
        if (!GPSUtils.isLocationProviderEnabled()) {
            ComfirmDialog(context,null, null, null, "您未开启定位，因此设备无法读取网络信息，是否去打开？", {}
                ,{
                    var intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); //跳转到定位设置界面
                    startActivity(intent)

                }).showPopupWindow()
        }
    }

    internal fun updateAllCheckUI() {
    }
    /**
     * Inserts app_text4004 into the app_text40013 format and makes the first occurrence of the
     * inserted text clickable, opening scanFeedBackUrl in a web view. The formatted text must
     * contain the inserted string, because indexOf returning -1 would give setSpan an invalid
     * start.
     */
    fun TextScanning(){
        val strUseWeb =  getResString(R.string.app_text4004)
        val totaluse = String.format(getResString(R.string.app_text40013),strUseWeb)
        val spannableString = SpannableString(totaluse)
        // 设置可以点击
        spannableString.setSpan(object : ClickableSpan(){
            // 系统回调的methon
            override fun onClick(view: View) {
                this@ProductToSearchFragment.skipToWebView(HttpConfig.scanFeedBackUrl,getResString(R.string.app_help))
            }

            // 可以改变字体属性
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = getResColor(R.color.sydanor_theme_blue_548CFF)
                ds.isUnderlineText = false
            }
        },totaluse.indexOf(strUseWeb), totaluse.indexOf(strUseWeb) + strUseWeb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // LinkMovementMethod is what passes taps on the TextView to the ClickableSpan; without it,
        // the span draws but never fires.
        uiTextScanning.setMovementMethod(LinkMovementMethod.getInstance())
        uiTextScanning.setText(spannableString);
    }
}
