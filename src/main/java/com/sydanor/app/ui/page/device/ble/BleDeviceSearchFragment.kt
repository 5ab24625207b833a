/*
 * Shows BLE scan results as selectable rows and passes the chosen devices on to the next step.
 * onLazyLoad restarts scanning and registers listeners. Each new unbound SydaNor advertisement
 * becomes a DiscoveryDevicePo in dataDiscoveryList and a row in uiSydaNorList. Each recognised
 * third-party advertisement becomes a ThirdDevicePo row in uiThirdList. Selection state is spread
 * over po.isSelect, the row views' tags, selectNum, selectDeviceTypes and
 * uiThridDeviceSelectCheck, so updateAllCheckUI must run after every change. onClickConfirm reads
 * the selection back by walking the row views, may ask for Wi-Fi credentials, and then opens
 * network configuration or the third-party page.
 */
package com.sydanor.app.ui.page.device.ble

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.sydanor.app.R

import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.sydanor.app.lib.mpaas.BleThirdMpaas
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.getIconByNetType
import com.sydanor.app.lib.utils.setHeadCommonIvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.InputWifiPwdDirectConnectionDialog
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.createView
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.common.utils.julio.Conversion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists devices found by BLE scanning in two sections: SydaNor products, shown as a single row or
 * as a BLE/Wi-Fi pair, and third-party devices. The user picks several SydaNor devices or exactly
 * one third-party device, then moves on to network configuration.
 */
@LayoutId(R.layout.fragment_ble_device_search)
class BleDeviceSearchFragment : BaseFragment {

    /**
     * Pull-to-refresh is allowed only while this scroll view is at its top; the scroll listener
     * set in onLazyLoad switches uiRefresh on and off.
     */
    @BindView(R.id.discovery_device_list_scroll)
    lateinit var uiHeadRightScroll: NestedScrollView

    @BindView(R.id.ble_device_search_refresh)
    lateinit var uiRefresh: SwipeRefreshLayout

    @BindView(R.id.empty_view)
    lateinit var uiEmptyView: View

    @BindView(R.id.discovery_device_list)
    lateinit var uiSydaNorList: LinearLayout

    @BindView(R.id.discovery_third_device_list)
    lateinit var uiThirdList: LinearLayout

    @BindView(R.id.head_right_iv)
    lateinit var uiHeadRightIv: ImageView

    @BindView(R.id.discovery_device_all_select)
    lateinit var uiAllSelect: ImageView
    /**
     * The select-all button toggles this flag, and updateAllCheckUI recomputes it from the real
     * selection count, so it follows the rows and not only the last tap.
     */
    private var isAllSelect: Boolean = false

    /**
     * Holds the switch image of the one chosen third-party row, or null. Its tag holds the
     * ThirdDevicePo that nextThird receives, and a non-null value on its own is enough to enable
     * confirm.
     */
    private var uiThridDeviceSelectCheck: ImageView? = null

    @BindView(R.id.discovery_device_confirm)
    lateinit var uiConfirm: RadiusButton

    // mac-选中的网络类型
    internal val selectDeviceTypes: MutableMap<String, DeviceNetType?> = mutableMapOf()
    /**
     * Holds one entry per discovered SydaNor MAC, and only one for a combined device even though
     * it shows two rows. Its size is the select-all target, and new scan results are checked
     * against it for duplicates.
     */
    internal val dataDiscoveryList: MutableList<DiscoveryDevicePo> = mutableListOf()
    /**
     * Used only to skip a third-party MAC that already has a row.
     */
    internal val thridDeviceList: MutableList<ThirdDevicePo> = mutableListOf()

    /**
     * These parsers are turned into rows at the end of onLazyLoad, after the scan listeners are
     * registered.
     */
    private var scanPkgParsers: List<BleScanPkgParser> = mutableListOf()

    /**
     * Set when a third-party advertisement is accepted or its row is added, and cleared again
     * after a refresh delay.
     */
    internal var isScanThirdDevice = false
    /**
     * Set when a SydaNor row is added and cleared by the refresh and scan-restart handlers.
     */
    internal var isScanSydaNor = false

    constructor() : super()

    /**
     * Lets a caller open the page with devices that were already parsed.
     */
    constructor(scanPkgParsers: List<BleScanPkgParser>) : super() {
        this.scanPkgParsers = scanPkgParsers
    }

    /**
     * Runs the whole setup once the fragment is first shown: header, refresh gating, select-all,
     * the scan restart, the scan status, discovery and third-party listeners, the pre-supplied
     * parsers and the scan error dialog. Each listener is registered with the fragment's
     * lifecycle.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonIvHeadEvent(getString(R.string.app_text40045), null)

        // Disables refresh while the list can still scroll up, so a downward drag scrolls the list
        // instead of refreshing, and enables it again at the top. The isEnabled checks keep it
        // from being set when it is already in that state.
        uiHeadRightScroll.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (view != null && view.canScrollVertically(-1) && uiRefresh.isEnabled) {
                uiRefresh.isEnabled = false
            } else if (view != null && !view.canScrollVertically(-1) && !uiRefresh.isEnabled) {
                uiRefresh.isEnabled = true
            }
        }
        // Confirm starts disabled until something is selected.
        uiConfirm.setSelectStatus(false, false)
        // Select-all covers SydaNor devices only and also drops any third-party choice, which
        // keeps the two kinds from being selected together.
        uiAllSelect.setOnClickListener {
            isAllSelect = !isAllSelect
            updateAllSydaNorDeviceStatus(isAllSelect)
            updateAllCheckUI()
            // 取消第三方设备的选择
            setUnSelectBg(uiThridDeviceSelectCheck)
            uiThridDeviceSelectCheck = null
        }

        // The scan is stopped first and started again 1000 ms later on the background handler; the
        // view work that follows is posted back to the UI thread.
        tryCatch {
            // 先停止扫描，延时1秒后再重新启动
            BleHelper.stopScan()
            BgHandler.handler.postDelayed({
                BleHelper.startScan()
                activity?.runOnUiThread {
                    uiHeadRightIv.visibility = View.VISIBLE
                    //蓝牙扫描的状态监听
                    NetApi.addBleScanStatusListener(lifecycle) {
                        viewScope.launch(Dispatchers.Main) {
                            if (it == true) {
                                uiHeadRightIv.visibility = View.VISIBLE
                                uiSydaNorList.removeAllViews()
                                uiThirdList.removeAllViews()
                                isScanSydaNor = false
                                isScanSydaNor = false
                                uiEmptyView.visibility = View.VISIBLE
                                dataDiscoveryList.clear()
                                selectDeviceTypes.clear()
                                thridDeviceList.clear()
                                // selectNum has to return to zero together with the lists, or
                                // updateAllCheckUI would compare a stale count with the empty
                                // dataDiscoveryList.
                                selectNum = 0
                                uiThridDeviceSelectCheck = null
                                updateAllCheckUI()
                            } else {
                                uiHeadRightIv.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }, 1000)
        }
        // Bound devices are ignored, and an advertisement whose MAC is already in
        // dataDiscoveryList adds nothing, so repeated packets from one device give one row. A
        // missing product id or one with no known model is dropped too.
        NetApi.addDiscovertyBleDeviceListener(lifecycle) { bleScanPkgParser ->
            if (!bleScanPkgParser.isBind) {
                // cozyLife项目中不能出现相同的设备，需要去重复
                val findDevice = dataDiscoveryList.firstOrNull { it.mac == bleScanPkgParser.deviceMacByAndroid }
                if (findDevice == null) {
                    bleScanPkgParser.productId?.let {
                        DeviceModelManage.getDeviceModelByPid(it)
                    }?.let {
                        // A missing model name becomes the text "null" and a missing icon becomes
                        // an empty string.
                        val po = DiscoveryDevicePo(it.deviceModelName?:"null", bleScanPkgParser.deviceMacByAndroid, it.icon?:"", bleScanPkgParser.deviceNetType, bleScanPkgParser)
                        // The duplicate check above runs in the listener itself; adding to the
                        // list and building the row happen later inside rxLifeScope.
                        rxLifeScope.launch {
                            dataDiscoveryList.add(po)
                            updateAllCheckUI()
                            //如果是组合设备，产品的exts包含"1"，则既添加到蓝牙设备栏，也添加到wifi设备栏
                            if( DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)?.exts?.contains("1") == true) {
                            // The BLE row gets a parser copy made with DeviceNetType.BLE, while
                            // the Wi-Fi row keeps po, the entry stored in dataDiscoveryList.
                            addSydaNorDeviceToList2(DiscoveryDevicePo(po.name, po.mac, po.icon?:"", DeviceNetType.BLE, po.bleParse.copy(DeviceNetType.BLE)), po)
                            }else {
                                addSydaNorDeviceToList(po)
                            }
                        }
                    }
                }
            }
        }
        // Accepts only names that DeviceModelManage treats as third-party and only when bytes are
        // present; the name "TT" is excluded. isScanThirdDevice is set before the duplicate check,
        // so a repeated device also sets it.
        NetApi.addThirdDiscovertyBleDeviceListener(lifecycle) { ble: BleDevice?, rssi: Int, bytes2: ByteArray? ->
            if (ble?.bleName != "TT" && DeviceModelManage.isThirdDevice(ble?.bleName) && bytes2 != null) {
                isScanThirdDevice = true
                ble?.let {
                    rxLifeScope.launch {
                        val findDevice = thridDeviceList.firstOrNull { third -> third.mac == it.bleAddress }
                        if (findDevice == null) {
                            val modelName = DeviceModelManage.getDeviceModelByThirdBleName(it.bleName)?.deviceModelName
                            // The display name prefers the model name and falls back to the BLE
                            // name; the bytes are stored as the text from Conversion.bytes2StrHex.
                            val po = ThirdDevicePo(it.bleName ?: "", modelName ?: it.bleName, it.bleAddress, Conversion.bytes2StrHex(bytes2))
                            thridDeviceList.add(po)
                            addThirdDeviceToList(po)
                        }
                    }
                }
            }
        }
        // Clears all rows and selection at once. If a refresh is really in progress, it then stops
        // any running scan and starts a new one 2000 ms later, ending the spinner at that point.
        uiRefresh.setOnRefreshListener {
            uiSydaNorList.removeAllViews()
            uiThirdList.removeAllViews()
            isScanSydaNor = false
            isScanSydaNor = false
            uiEmptyView.visibility = View.VISIBLE
            dataDiscoveryList.clear()
            selectDeviceTypes.clear()
            thridDeviceList.clear()
            selectNum = 0
            uiThridDeviceSelectCheck = null
            updateAllCheckUI()
            // Returns early when no refresh is in progress, which skips the restart; the clearing
            // above has already happened.
            if (!uiRefresh.isRefreshing) {
                return@setOnRefreshListener
            }
            if (BleHelper.ble.isScanning) {
                BleHelper.stopScan()
            }
            // The delay runs on the IO dispatcher; startScan and the spinner change are switched
            // back to Main.
            viewScope.launch(Dispatchers.IO) {
                delay(2000)
                isScanSydaNor = false
                isScanThirdDevice = false
                withContext(Dispatchers.Main) {
                    //启动扫描
                    BleHelper.startScan()
                    uiRefresh.isRefreshing = false
                }
            }
        }
        // A pre-supplied parser is skipped when its product id has no model. No MAC de-duplication
        // is done here, and updateAllCheckUI is reached through the add methods.
        scanPkgParsers.forEach {
            val po = DeviceModelManage.getDeviceModelByPid(it.productId)?.let { deviceModel ->
                DiscoveryDevicePo(deviceModel.deviceModelName, it.deviceMacByAndroid, deviceModel.icon, it.deviceNetType, it)
            }
            if (po != null) {
                dataDiscoveryList.add(po)
                //如果是组合设备，产品的exts包含"1"，则既添加到蓝牙设备栏，也添加到wifi设备栏
                if( DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)?.exts?.contains("1") == true) {
                    addSydaNorDeviceToList2(DiscoveryDevicePo(po.name, po.mac, po.icon?:"", DeviceNetType.BLE, po.bleParse.copy(DeviceNetType.BLE)), po)
                }else {
                    addSydaNorDeviceToList(po)
                }
            }
        }
        // Only codes 2 and 6 get a dialog, each with its own message. Confirming it finishes the
        // activity, and back press is turned off for it. While one dialog is showing, later errors
        // are ignored, and other codes do nothing.
        NetApi.addBleScanErrorListener(lifecycle) {
            activity?.runOnUiThread {
                if (errorDialog?.isShowing() == true) {
                    return@runOnUiThread
                }
                when (it) {
                    2 -> {
                        errorDialog = AlertDialog(context, null, getResString(R.string.app_text2013), getResString(R.string.app_text2014)) {
                            activity?.finish()
                        }
                        errorDialog?.setBackPressEnable(false)
                        errorDialog?.showPopupWindow()
                    }

                    6 -> {
                        errorDialog = AlertDialog(context, null, getResString(R.string.app_text2013), getResString(R.string.app_text2015)) {
                            activity?.finish()
                        }
                        errorDialog?.setBackPressEnable(false)
                        errorDialog?.showPopupWindow()
                    }

                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Kept so a second scan error does not open another dialog on top of one that is showing.
     */
    private var errorDialog: AlertDialog? = null

    /**
     * Builds a single SydaNor row whose tag holds its entry. The row type is recognised later by
     * its root being a ConstraintLayout.
     */
    internal fun addSydaNorDeviceToList(po: DiscoveryDevicePo) {
        isScanSydaNor = true
        uiEmptyView.visibility = View.INVISIBLE

        val listItem = createView(R.layout.item_discovery_device_list, uiSydaNorList)
        // updateAllSydaNorDeviceStatus and both parser collectors find the entry again through
        // this tag and cast it to DiscoveryDevicePo.
        listItem.setTag(po)

        val uiType = listItem.findViewById<ImageView>(R.id.discovery_device_list_type)
        // The type icon comes from po.deviceNetType, so a single row can show either BLE or Wi-Fi.
        GlideApp.with(this).load(getIconByNetType(po.deviceNetType)).into(uiType)

        val uiIcon = listItem.findViewById<ImageView>(R.id.discovery_device_list_icon)
        GlideApp.with(this).load(po.icon).into(uiIcon)

        val uiTitle = listItem.findViewById<TextView>(R.id.discovery_device_list_name)
        uiTitle.text = po.name

        val uiSubTitle = listItem.findViewById<TextView>(R.id.discovery_device_list_mac)
        uiSubTitle.text = po.mac

        val uiSwitch = listItem.findViewById<ImageView>(R.id.discovery_device_list_switch)
        // Selecting any SydaNor row clears the third-party choice, because the two kinds cannot
        // be confirmed together.
        listItem.setOnClickListener {
            setUnSelectBg(uiThridDeviceSelectCheck)
            uiThridDeviceSelectCheck = null
            // A single row keeps its selection only in po.isSelect and selectNum;
            // selectDeviceTypes is not touched here.
            po.isSelect = !po.isSelect
            if (po.isSelect) {
                selectNum++
                setSelectBg(uiSwitch)
            } else {
                selectNum--
                setUnSelectBg(uiSwitch)
            }
            updateAllCheckUI()
        }

        uiSydaNorList.addView(listItem)
        // The new row starts unselected, so this can uncheck select-all when everything else was
        // selected.
        updateAllCheckUI()
    }

    /**
     * Builds the two-row layout for a combined device, with child 0 for BLE and child 1 for Wi-Fi;
     * only one side can be chosen. selectDeviceTypes, keyed by the MAC, records the chosen side so
     * selectNum counts the device once. Example: tapping BLE moves selectNum from 0 to 1 and
     * stores BLE; tapping Wi-Fi next finds the key, so selectNum stays 1 and the value becomes
     * WIFI_BLE.
     */
    internal fun addSydaNorDeviceToList2(blePo: DiscoveryDevicePo, wifiPo: DiscoveryDevicePo) {
        isScanSydaNor = true
        uiEmptyView.visibility = View.INVISIBLE

        // Each checkbox is captured for the other side's listener, so choosing one side can clear
        // the other's image.
        var bleCheckBox: View? = null
        var wifiCheckBox: View? = null
        // Cast to ViewGroup because the two sides are reached by index; the select-all and parser
        // helpers tell this row from a single one by a LinearLayout root.
        val listItem = createView(R.layout.item_discovery_device_list2, uiSydaNorList) as ViewGroup
        listItem.getChildAt(0).let {
            it.setTag(blePo)

            val uiType = it.findViewById<ImageView>(R.id.discovery_device_list_type)
            GlideApp.with(this).load(getIconByNetType(blePo.deviceNetType)).into(uiType)

            val uiIcon = it.findViewById<ImageView>(R.id.discovery_device_list_icon)
            GlideApp.with(this).load(blePo.icon).into(uiIcon)

            val uiTitle = it.findViewById<TextView>(R.id.discovery_device_list_name)
            uiTitle.text = blePo.name

            val uiSubTitle = it.findViewById<TextView>(R.id.discovery_device_list_mac)
            uiSubTitle.text = blePo.mac

            val uiSwitch = it.findViewById<ImageView>(R.id.discovery_device_list_switch)
            bleCheckBox = uiSwitch
            listItem.getChildAt(0).setOnClickListener {
                setUnSelectBg(uiThridDeviceSelectCheck)
                uiThridDeviceSelectCheck = null
                blePo.isSelect = !blePo.isSelect
                wifiPo.isSelect = false
                if (blePo.isSelect) {
                    setSelectBg(uiSwitch)
                    // wifiCheckBox is already assigned when any click can happen, because both
                    // sides are wired before the row is added.
                    setUnSelectBg(wifiCheckBox as ImageView?)
                    // selectNum goes up only when the MAC has no entry or a null value, so
                    // switching from Wi-Fi to BLE leaves the count unchanged.
                    if (selectDeviceTypes.get(blePo.mac) == null) {
                        selectNum++
                    }
                    selectDeviceTypes.put(blePo.mac, DeviceNetType.BLE)
                } else {
                    setUnSelectBg(uiSwitch)
                    // selectNum goes down only when a non-null value was stored, so the count
                    // stays at zero or above when the device is deselected.
                    if (selectDeviceTypes.get(blePo.mac) != null) {
                        selectNum--
                    }
                    selectDeviceTypes.remove(blePo.mac)
                }

                updateAllCheckUI()
            }
        }

        listItem.getChildAt(1).let {
            it.setTag(wifiPo)

            val uiType = it.findViewById<ImageView>(R.id.discovery_device_list_type)
            GlideApp.with(this).load(getIconByNetType(wifiPo.deviceNetType)).into(uiType)

            val uiIcon = it.findViewById<ImageView>(R.id.discovery_device_list_icon)
            GlideApp.with(this).load(wifiPo.icon).into(uiIcon)

            val uiTitle = it.findViewById<TextView>(R.id.discovery_device_list_name)
            uiTitle.text = wifiPo.name

            val uiSubTitle = it.findViewById<TextView>(R.id.discovery_device_list_mac)
            uiSubTitle.text = wifiPo.mac

            val uiSwitch = it.findViewById<ImageView>(R.id.discovery_device_list_switch)
            wifiCheckBox = uiSwitch
            // Mirrors the BLE side: choosing Wi-Fi clears blePo and the BLE image.
            listItem.getChildAt(1).setOnClickListener {
                setUnSelectBg(uiThridDeviceSelectCheck)
                uiThridDeviceSelectCheck = null
                wifiPo.isSelect = !wifiPo.isSelect
                blePo.isSelect = false
                if (wifiPo.isSelect) {
                    setSelectBg(uiSwitch)
                    setUnSelectBg(bleCheckBox as ImageView?)
                    if (selectDeviceTypes.get(blePo.mac) == null) {
                        selectNum++
                    }
                    // Both sides use blePo.mac as the key, so the device has a single entry
                    // whichever side is chosen.
                    selectDeviceTypes.put(blePo.mac, DeviceNetType.WIFI_BLE)
                } else {
                    setUnSelectBg(uiSwitch)
                    if (selectDeviceTypes.get(blePo.mac) != null) {
                        selectNum--
                    }
                    selectDeviceTypes.remove(blePo.mac)
                }

                updateAllCheckUI()
            }
        }

        uiSydaNorList.addView(listItem)
        // Refreshes confirm and select-all, since the new unselected device can uncheck
        // select-all.
        updateAllCheckUI()
    }

    /**
     * Third-party rows allow one choice at a time. uiThridDeviceSelectCheck holds the chosen
     * switch, and selecting one deselects every SydaNor device.
     */
    internal fun addThirdDeviceToList(thirdDevice: ThirdDevicePo) {
        isScanThirdDevice = true
        uiEmptyView.visibility = View.INVISIBLE
        // Inflated without attaching, then added at the end once its click handler is in place.
        val listItem = layoutInflater.inflate(R.layout.item_discovery_third_device_list, uiThirdList, false)

        val uiType = listItem.findViewById<ImageView>(R.id.discovery_device_list_type)
        GlideApp.with(this).load(getIconByNetType(DeviceNetType.BLE)).into(uiType)

        val uiIcon = listItem.findViewById<ImageView>(R.id.discovery_device_list_icon)
        //获取产品模型，更换产品图片
        DeviceModelManage.getDeviceModelByThirdBleName(thirdDevice.bleName)?.let {
            thirdDevice.toBleThirdDevice(it).produceId?.let {
                DeviceModelManage.getDeviceModelByPid(it)?.let {
                    GlideApp.with(uiIcon).load(it.icon).into(uiIcon)
                }
            }
        }

        val uiTitle = listItem.findViewById<TextView>(R.id.discovery_device_list_name)
        uiTitle.text = thirdDevice.name
        val uiSwitch = listItem.findViewById<ImageView>(R.id.discovery_device_list_switch)
        // The switch carries the entry, and onClickConfirm reads it back through
        // uiThridDeviceSelectCheck.
        uiSwitch.setTag(thirdDevice)
        listItem.setOnClickListener {
            // Clears every SydaNor selection and resets selectNum to 0 before toggling this row.
            updateAllSydaNorDeviceStatus(false)
            // Tapping a different row moves the single choice to it; tapping the chosen row clears
            // the choice.
            if (uiThridDeviceSelectCheck != uiSwitch) {
                setUnSelectBg(uiThridDeviceSelectCheck)
                uiThridDeviceSelectCheck = uiSwitch
                setSelectBg(uiSwitch)
            } else {
                uiThridDeviceSelectCheck = null
                setUnSelectBg(uiSwitch)
            }
            updateAllCheckUI()
        }

        uiThirdList.addView(listItem)
    }

    /**
     * Accepts null so callers can pass uiThridDeviceSelectCheck as it is.
     */
    private fun setUnSelectBg(uiSwitch: ImageView?) {
        uiSwitch?.setImageResource(R.mipmap.app_check_flag25_unselected)
    }

    private fun setSelectBg(uiSwitch: ImageView?) {
        uiSwitch?.setImageResource(R.mipmap.app_check_flag25_blue_selected)
    }

    // 这个选择是用来表示选择了几个COZYLIFE设备
    internal var selectNum = 0

    /**
     * Selects or clears every SydaNor row by walking the row views and dispatching on the root
     * type. selectNum is set directly to dataDiscoveryList.size or 0, which lines up because a
     * combined device has one list entry. On select, a combined row keeps an existing BLE choice
     * and otherwise takes Wi-Fi.
     */
    private fun updateAllSydaNorDeviceStatus(select: Boolean) {
        selectNum = if (select) dataDiscoveryList.size else 0
        for (i in 0 until uiSydaNorList.childCount) {
            uiSydaNorList.getChildAt(i).let {
                when (it) {
                    is  ConstraintLayout -> {
                        val listItem = it
                        if (select) {
                            setSelectBg(listItem.findViewById(R.id.discovery_device_list_switch))
                        } else {
                            setUnSelectBg(listItem.findViewById(R.id.discovery_device_list_switch))
                        }
                        val po = listItem.getTag() as DiscoveryDevicePo
                        po.isSelect = select
                    }
                    is LinearLayout -> {
                        val bleItem = it.getChildAt(0)
                        val wifiItem = it.getChildAt(1)
                        val po_ble = bleItem.getTag() as DiscoveryDevicePo
                        val po_wifi = wifiItem.getTag() as DiscoveryDevicePo
                        val deviceType = selectDeviceTypes.get(po_ble.mac)
                        if (select) {
                            // A null value, meaning nothing chosen yet or a select-all that was
                            // cleared, falls to the Wi-Fi side together with an earlier Wi-Fi
                            // choice.
                            if (deviceType == null || deviceType == DeviceNetType.WIFI_BLE) {
                                selectDeviceTypes.put(po_wifi.mac, DeviceNetType.WIFI_BLE)
                                po_wifi.isSelect = true
                                po_ble.isSelect = false
                                setSelectBg(wifiItem.findViewById(R.id.discovery_device_list_switch))
                            } else {
                                selectDeviceTypes.put(po_wifi.mac, DeviceNetType.BLE)
                                po_wifi.isSelect = false
                                po_ble.isSelect = true
                                setSelectBg(bleItem.findViewById(R.id.discovery_device_list_switch))
                            }
                        } else {
                            // Clearing stores a null value instead of removing the key; the row
                            // click handlers treat null as not selected.
                            selectDeviceTypes.put(po_wifi.mac, null)
                            po_wifi.isSelect = false
                            po_ble.isSelect = false
                            setUnSelectBg(bleItem.findViewById(R.id.discovery_device_list_switch))
                            setUnSelectBg(wifiItem.findViewById(R.id.discovery_device_list_switch))
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirm is enabled when at least one SydaNor device or a third-party device is selected.
     * Select-all shows as checked only when every entry is selected: with 3 entries, selectNum 3
     * checks it and 2 does not. An empty list never shows it checked.
     */
    internal fun updateAllCheckUI() {

        if (selectNum > 0 || uiThridDeviceSelectCheck != null) {
            uiConfirm.setSelectStatus(true, true)
        } else {
            uiConfirm.setSelectStatus(false, false)
        }

        if (dataDiscoveryList.size != 0 && selectNum == dataDiscoveryList.size) {
            isAllSelect = true
            setSelectBg(uiAllSelect)
        } else {
            isAllSelect = false
            setUnSelectBg(uiAllSelect)
        }
        // Runs after the branch above, so with nothing selected the flag is always false, even
        // when the list is empty.
        if (selectNum == 0) {
            isAllSelect = false
        }
    }

    //找出勾选的设备的解析包
    private fun getSydaNorSelectParser(): List<BleScanPkgParser> {
        // Collects parsers from the selected rows in display order: the single row's own parser,
        // or for a combined row the Wi-Fi entry when chosen and otherwise the BLE copy. A combined
        // row gives at most one parser.
        val parsers = mutableListOf<BleScanPkgParser>()
        for (i in 0 until uiSydaNorList.childCount) {
           uiSydaNorList.getChildAt(i).let {
                when (it) {
                    is  ConstraintLayout -> {
                        val listItem = it
                        val po = listItem.getTag() as DiscoveryDevicePo
                        if (po.isSelect) {
                            parsers.add(po.bleParse)
                        }
                    }
                    is LinearLayout -> {
                        val bleItem = it.getChildAt(0)
                        val wifiItem = it.getChildAt(1)
                        val po_ble = bleItem.getTag() as DiscoveryDevicePo
                        val po_wifi = wifiItem.getTag() as DiscoveryDevicePo
                        if (po_wifi.isSelect) {
                            parsers.add(po_wifi.bleParse)
                        } else if (po_ble.isSelect) {
                            parsers.add(po_ble.bleParse)
                        }
                    }
                }
            }
        }
        return parsers
    }

    /**
     * Same walk as getSydaNorSelectParser, but a selected entry is kept only if its net type is
     * BLE or its product's exts contains "1". Example: a selected Wi-Fi-type single row of a
     * product without that mark is dropped, while either side of a combined device is kept.
     */
    private fun getSydaNorSelectParser2(): List<BleScanPkgParser> {
        val parsers = mutableListOf<BleScanPkgParser>()
        for (i in 0 until uiSydaNorList.childCount) {
            uiSydaNorList.getChildAt(i).let {
                when (it) {
                    is ConstraintLayout -> {
                        val listItem = it
                        val po = listItem.getTag() as DiscoveryDevicePo
                        if (po.isSelect ) {
                            if(po.deviceNetType != DeviceNetType.BLE && DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)?.exts?.contains("1") != true){
                                // return@let leaves the let block for this child only, so the loop
                                // goes on with the next row.
                                return@let
                            }
                            parsers.add(po.bleParse)
                        }
                    }
                    is LinearLayout -> {
                        val bleItem = it.getChildAt(0)
                        val wifiItem = it.getChildAt(1)
                        val po_ble = bleItem.getTag() as DiscoveryDevicePo
                        val po_wifi = wifiItem.getTag() as DiscoveryDevicePo
                        if (po_wifi.isSelect ) {
                            if(po_wifi.deviceNetType != DeviceNetType.BLE && DeviceModelManage.getDeviceModelByPid(po_wifi.bleParse.productId)?.exts?.contains("1") != true){
                                return@let
                            }
                            parsers.add(po_wifi.bleParse)
                        } else if (po_ble.isSelect ) {
                            if(po_ble.deviceNetType != DeviceNetType.BLE && DeviceModelManage.getDeviceModelByPid(po_ble.bleParse.productId)?.exts?.contains("1") != true){
                                return@let
                            }
                            parsers.add(po_ble.bleParse)
                        }
                    }
                }
            }
        }
        return parsers
    }

    /**
     * Picks the next step from the selection. If a chosen parser has WIFI_BLE, a Wi-Fi credentials
     * dialog decides the path; otherwise the selected SydaNor devices go on, or the chosen
     * third-party device does.
     */
    @PreventQuickOnClick(R.id.discovery_device_confirm)
    fun onClickConfirm() {
        // Nothing happens when no SydaNor device was found and no third-party device is selected.
        if (dataDiscoveryList.isEmpty() && uiThridDeviceSelectCheck == null) {
            return
        }

        // The full list is used once Wi-Fi credentials are given; the filtered list is used on
        // paths without credentials.
        val configNetDevice = getSydaNorSelectParser()
        val configNetDeviceForBLE = getSydaNorSelectParser2()
        val haveWifiGroup = configNetDevice.firstOrNull { it.deviceNetType == DeviceNetType.WIFI_BLE } != null
        // In the dialog the first callback does nothing. The second goes on with all chosen
        // devices, and only when Wi-Fi info is returned. The third skips credentials and goes on
        // with the filtered list or the third-party device. The dialog also receives whether the
        // filtered list is non-empty.
        if (haveWifiGroup) {
            // 弹出输入
            InputWifiPwdDirectConnectionDialog(this@BleDeviceSearchFragment, {

            }, {
                if (it != null) {
                    nextSydaNor(configNetDevice, it)
                }
            }, {
                if (uiThridDeviceSelectCheck == null) {
                    nextSydaNor(configNetDeviceForBLE, null)
                } else {
                    nextThird(uiThridDeviceSelectCheck!!.tag as ThirdDevicePo)
                }
            }, configNetDeviceForBLE.size>0, 0, null).showPopupWindow()
        } else {
            // Choosing a SydaNor row clears the third-party choice and choosing a third-party row
            // clears all SydaNor ones, so only one kind is selected when this branch runs.
            if (uiThridDeviceSelectCheck == null) {
                nextSydaNor(configNetDevice, null)
            } else {
                nextThird(uiThridDeviceSelectCheck!!.tag as ThirdDevicePo)
            }
        }
    }

    /**
     * Stops scanning before leaving, then opens BleConfigNet2Fragment in MainActivity with the
     * chosen parsers and the optional Wi-Fi info.
     */
    private fun nextSydaNor(configNetDevice: List<BleScanPkgParser>, wifiInfo: WifiInfo?) {
        BleHelper.ble.stopScan()
        skipToFragment(BleConfigNet2Fragment.newInstance(3, configNetDevice, wifiInfo), MainActivity::class.java)
    }

    /**
     * Opens the mpassUrl of the model's first mpass entry for the converted device and returns to
     * MainActivity. Nothing happens if the name has no model or the model has no entries.
     */
    private fun nextThird(thirdDevice: ThirdDevicePo) {
        DeviceModelManage.getDeviceModelByThirdBleName(thirdDevice.bleName)?.let { model ->
            model.mpass?.let {
                if (it.isNotEmpty()) {
                    val mpassUrl = it[0].mpassUrl
                    BleThirdMpaas(thirdDevice.toBleThirdDevice(model)).open(mpassUrl)
                    finishToActivity(MainActivity::class.java, true)
                }
            }
        }
    }
}
