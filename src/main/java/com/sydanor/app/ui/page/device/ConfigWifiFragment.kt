/*
 * Shows the Wi-Fi networks a device can be set up on, in two lists built from WifiManager scan
 * results sorted strongest first: saved networks from the repository that are in range, and other
 * 2.4 GHz networks. onCreate starts a scan and registers a receiver that redraws once when results
 * arrive, onLazyLoad draws both lists, and the refresh button rescans and rebuilds only the search
 * list. Tapping a row or the manual-input button hands the network details and inputWifiClick to
 * an InputWifiDetails fragment, after a confirmation dialog when the signal is at or below -60
 * dBm. A tip button swaps the lists for an empty-state panel, which its retry button reverses.
 */
package com.sydanor.app.ui.page.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.repository.wifiList
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.init.CommonInitImpl

/**
 * Row taps and the Bluetooth button only act when the callbacks are set, as the three-argument
 * constructor does; with the no-argument constructor, row and manual-input taps do nothing.
 */
@LayoutId(R.layout.fragment_config_wifi)
class ConfigWifiFragment :
    BaseVmFragment {

    /**
     * Receives the network the user finally picks; it is only forwarded into InputWifiDetails, and
     * every handler that opens InputWifiDetails checks isInitialized before using it.
     */
    lateinit var inputWifiClick: (WifiInfo) -> Unit

    /**
     * Run by the Bluetooth setup button; it must be set before that button is tapped, as through
     * the three-argument constructor.
     */
    lateinit var ClickBleBtn: () -> Unit

    /**
     * Read on each upDataUi pass to decide whether btnBle is visible; with the default false the
     * button stays gone.
     */
    var hasBle: Boolean = false

    @BindView(R.id.head_title)
    lateinit var textTitle: TextView

    @BindView(R.id.head_right_text)
    lateinit var btnRefresh: ImageView

    @BindView(R.id.config_wifi_con)
    lateinit var configWifiCon: ViewGroup

    @BindView(R.id.config_wifi_empty_con)
    lateinit var emptyCon: ViewGroup

    @BindView(R.id.history_wifi_con)
    lateinit var wifiHisCon: ViewGroup

    @BindView(R.id.history_wifi)
    lateinit var wifiHis: ViewGroup

    @BindView(R.id.search_wifi_con)
    lateinit var wifiSearchCon: ViewGroup

    @BindView(R.id.search_wifi)
    lateinit var wifiSearch: ViewGroup

    @BindView(R.id.btn_ble_setting)
    lateinit var btnBle: TextView

    /**
     * SSIDs drawn under saved networks; the search lists in upDataUi and onClickRefresh both skip
     * any SSID in it, so a saved network is not listed twice.
     */
    private val hisList = mutableListOf<String>()

    /**
     * Set in onCreate from the application context, so it is ready before onLazyLoad or any click
     * reads scan results.
     */
    private lateinit var wifiManager: WifiManager

    /**
     * Context the receiver was registered on, kept so that unregisterReceiver is called on that
     * same context.
     */
    private var scanReceiverHost: Context? = null

    private var scanReceiver: BroadcastReceiver? = null

    /**
     * Unregisters at most once: clearing both fields turns later calls, such as onDestroy after
     * the receiver has already fired, into a no-op, so unregisterReceiver is never called for a
     * receiver that is no longer registered.
     */
    private fun releaseScanReceiver() {
        scanReceiver?.let { scanReceiverHost?.unregisterReceiver(it) }
        scanReceiver = null
        scanReceiverHost = null
    }

    /**
     * Used when the framework recreates the fragment; the callbacks stay unset and hasBle stays
     * false.
     */
    constructor() : super()

    constructor(
        inputWifiClick: (WifiInfo) -> Unit,
        ClickBleBtn: () -> Unit,
        hasBle: Boolean
    ) : super() {
        this.inputWifiClick = inputWifiClick
        this.ClickBleBtn = ClickBleBtn
        this.hasBle = hasBle
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * upDataUi clears wifiHisCon and wifiSearchCon before adding rows; hisList only grows.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()
        upDataUi()
    }

    /**
     * Rebuilds both lists from the latest scan results in one pass. Results are sorted by level,
     * strongest first, so for an SSID heard from several access points the strongest reading draws
     * the row; for example, readings of -45 and -72 for the same saved SSID give one row with the
     * -45 icon, because shownHis rejects the second. The saved section stays hidden unless at
     * least one row is added.
     */
    private fun upDataUi() {
        wifiHisCon.removeAllViews()
        wifiSearchCon.removeAllViews()
        val shownHis = mutableSetOf<String>()
        if (hasBle) {
            btnBle.visibility = View.VISIBLE
        } else {
            btnBle.visibility = View.GONE
        }

        wifiHis.visibility = View.GONE

        // scanResults holds whatever the last completed scan returned; it is copied into a mutable
        // list so it can be sorted in place.
        val scanResults = wifiManager!!.scanResults.toMutableList()

        scanResults.sortByDescending { it.level }

        scanResults.forEachIndexed { _, scanResult ->
            //2.4g频段大约是
            //2400 Mhz ～ 2500Mhz
            val is24G = scanResult.frequency in 2401..2499

            // The saved list is walked once for every scan result. A row is added once for each
            // non-blank saved SSID that equals a scan result's SSID.
            repository.wifiList?.forEach { wifiInfo ->
                if (!wifiInfo.ssid.isNullOrBlank() && wifiInfo.ssid == scanResult.SSID && shownHis.add(wifiInfo.ssid)) {
                    hisList.add(wifiInfo.ssid)

                    wifiHis.visibility = View.VISIBLE

                    val view = LayoutInflater.from(context)
                        .inflate(R.layout.item_config_wifi_list, wifiHisCon, false)

                    val iconView = view.findViewById<ImageView>(R.id.config_wifi_list_icon)

                    // Signal bands: -40 and above gets the first icon, -41 to -60 the second and
                    // anything below -60 the third; for example -55 gives icon2 and -75 gives
                    // icon3.
                    if (scanResult.level >= -40) {
                        iconView.setImageResource(R.mipmap.config_wifi_list_icon)
                    } else if (scanResult.level >= -60) {
                        iconView.setImageResource(R.mipmap.config_wifi_list_icon2)
                    } else {
                        iconView.setImageResource(R.mipmap.config_wifi_list_icon3)
                    }

                    iconView.visibility = View.VISIBLE

                    val name = view.findViewById<TextView>(R.id.config_wifi_list_name)

                    name.visibility = View.VISIBLE

                    name.text = wifiInfo.ssid

                    val iconLock = view.findViewById<ImageView>(R.id.config_wifi_list_lock)

                    iconLock.setImageResource(R.mipmap.config_wifi_list_lock)

                    // The saved entry's bssid is compared with "1" to decide the lock; it is also
                    // what this row passes as the second argument to InputWifiDetails, the same
                    // position where search rows pass "1" for encrypted networks.
                    if ("1" == wifiInfo.bssid) {
                        iconLock.visibility = View.VISIBLE
                    } else {
                        iconLock.visibility = View.INVISIBLE
                    }

                    val iconArrow = view.findViewById<ImageView>(R.id.config_wifi_list_arrow)

                    iconArrow.setImageResource(R.mipmap.config_wifi_list_arrow)

                    iconArrow.visibility = View.VISIBLE

                    // The closure captures this scanResult, so the level tested is the one from
                    // when the row was drawn, not from a newer scan.
                    view.setOnClickListener {
                        // A level of exactly -60 draws the middle icon but still asks for
                        // confirmation; only the dialog's right button goes on to
                        // InputWifiDetails.
                        if (scanResult.level <= -60) {
                            if (this::inputWifiClick.isInitialized) {
                                ComfirmDialog(
                                    context = this.activity,
                                    dialogContent = getString(R.string.app_text400138),
                                    rightClick = {
                                        skipToFragment(
                                            InputWifiDetails(
                                                wifiInfo.ssid,
                                                wifiInfo.bssid,
                                                wifiInfo.pwd,
                                                inputWifiClick
                                            )
                                        )
                                    }
                                ).showPopupWindow()
                            }
                        } else if (this::inputWifiClick.isInitialized) {
                            skipToFragment(
                                InputWifiDetails(
                                    wifiInfo.ssid,
                                    wifiInfo.bssid,
                                    wifiInfo.pwd,
                                    inputWifiClick
                                )
                            )
                        }
                    }

                    wifiHisCon.addView(view)
                }
            }


            // Saved networks were added to hisList by the loop above in this same pass, so this
            // keeps a saved SSID out of the search list. Blank SSIDs, SSIDs containing "SydaNor"
            // and anything outside 2401..2499 MHz are also dropped. For example, 2412 (channel 1)
            // passes and 5180 does not.
            if (!scanResult.SSID.isNullOrBlank() && !scanResult.SSID.contains("SydaNor") && is24G && !hisList.contains(
                    scanResult.SSID
                )
            ) {
                // Second argument for InputWifiDetails: "1" when the capabilities mark the network
                // as encrypted, empty when it is open.
                var isPass = ""

                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_config_wifi_list, wifiSearchCon, false)

                val iconView = view.findViewById<ImageView>(R.id.config_wifi_list_icon)

                if (scanResult.level >= -40) {
                    iconView.setImageResource(R.mipmap.config_wifi_list_icon)
                } else if (scanResult.level >= -60) {
                    iconView.setImageResource(R.mipmap.config_wifi_list_icon2)
                } else {
                    iconView.setImageResource(R.mipmap.config_wifi_list_icon3)
                }

                iconView.visibility = View.VISIBLE

                val name = view.findViewById<TextView>(R.id.config_wifi_list_name)

                name.visibility = View.VISIBLE

                name.text = scanResult.SSID

                val iconLock = view.findViewById<ImageView>(R.id.config_wifi_list_lock)

                iconLock.setImageResource(R.mipmap.config_wifi_list_lock)

                iconLock.visibility = View.VISIBLE

                // The lock starts visible and is hidden only for open networks; a null
                // capabilities string counts as encrypted.
                isPass = "1"

                if (!isEncryptedScanResult(scanResult.capabilities)) {
                    iconLock.visibility = View.INVISIBLE

                    isPass = ""
                }

                val iconArrow = view.findViewById<ImageView>(R.id.config_wifi_list_arrow)

                iconArrow.setImageResource(R.mipmap.config_wifi_list_arrow)

                iconArrow.visibility = View.VISIBLE

                view.setOnClickListener {
                    // Without the callback the row ignores taps; otherwise the -60 rule matches
                    // the saved rows above.
                    if (!this::inputWifiClick.isInitialized) return@setOnClickListener
                    if (scanResult.level <= -60) {
                        ComfirmDialog(
                            context = this.activity,
                            dialogContent = getString(R.string.app_text400138),
                            rightClick = {
                                skipToFragment(
                                    InputWifiDetails(
                                        scanResult.SSID,
                                        isPass,
                                        inputWifiClick = inputWifiClick
                                    )
                                )
                            }
                        ).showPopupWindow()
                    } else {
                        skipToFragment(
                            InputWifiDetails(
                                scanResult.SSID,
                                isPass,
                                inputWifiClick = inputWifiClick
                            )
                        )
                    }
                }

                wifiSearchCon.addView(view)

            }
        }

    }

    /**
     * A missing capabilities string is treated as encrypted; otherwise any one listed token is
     * enough. For example "[WPA2-PSK-CCMP][ESS]" matches PSK and returns true, while "[ESS]"
     * matches none and returns false. OWE networks need no password but still return true here.
     */
    fun isEncryptedScanResult(capabilities: String?): Boolean {
        if (null == capabilities) {
            return true
        } else {
            return capabilities.contains("WEP") ||  // WEP加密
                    capabilities.contains("PSK") ||  // WPA-PSK (WPA个人)
                    capabilities.contains("EAP") ||  // WPA-EAP (WPA企业)
                    capabilities.contains("SAE") ||  // WPA3 Personal
                    capabilities.contains("OWE")     // OWE (Enhanced Open)
        }
    }

    /**
     * Unregisters the scan receiver if it never fired, before the base teardown.
     */
    override fun onDestroy() {
        releaseScanReceiver()
        super.onDestroy()
    }

    /**
     * Runs before the view exists, so the receiver registered here may fire before the views that
     * upDataUi needs are bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wifiManager =
            CommonInitImpl.app.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        //判断wifi是否开启
        if (!wifiManager.isWifiEnabled) {
            // Asks for Wi-Fi to be switched on when it is off, before the scan is started.
            wifiManager.isWifiEnabled = true
        }

        // Results of this scan are announced with SCAN_RESULTS_AVAILABLE_ACTION and handled by the
        // receiver below.
        wifiManager.startScan()
        //注册扫描结果广播
        val wifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                    // The receiver removes itself on the first result, so it fires once and
                    // redraws the lists when the view exists.
                    releaseScanReceiver()
                    // upDataUi touches bound views, so results that arrive before the view exists
                    // trigger no redraw; the lists are then first drawn by onLazyLoad.
                    if (view != null && this@ConfigWifiFragment::wifiSearchCon.isInitialized) {
                        upDataUi()
                    }
                }
            }
        }
        //注册广播
        scanReceiverHost = activity
        scanReceiver = wifiReceiver
        activity?.registerReceiver(
            wifiReceiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        )
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Rescans and rebuilds only the search list; saved rows drawn by upDataUi stay as they are.
     * The rebuild runs in the loading dialog's dismiss callback and reads whatever scanResults
     * holds at that moment, which can still be the previous scan if the new one has not finished.
     * Filters, icon bands, the lock and the confirmation rule are the same as for upDataUi's
     * search rows.
     */
    @PreventQuickOnClick(R.id.head_right)
    fun onClickRefresh() {
        wifiManager.startScan()
        showLoadingDialog(1000, dismissCallback = {
            wifiSearchCon.removeAllViews()
            //获取当前扫描的网络列表
            val scanResults = wifiManager!!.scanResults.toMutableList()

            scanResults.sortByDescending { it.level }

            scanResults.forEachIndexed { _, scanResult ->
                //2.4g频段大约是
                //2400 Mhz ～ 2500Mhz
                val is24G = scanResult.frequency in 2401..2499

                // hisList is not rebuilt here, so the exclusion uses the saved rows from the last
                // upDataUi pass.
                if (!scanResult.SSID.isNullOrBlank() && !scanResult.SSID.contains("SydaNor") && is24G && !hisList.contains(
                        scanResult.SSID
                    )
                ) {
                    var isPass = ""

                    val view = LayoutInflater.from(context)
                        .inflate(R.layout.item_config_wifi_list, wifiHisCon, false)

                    val iconView = view.findViewById<ImageView>(R.id.config_wifi_list_icon)

                    if (scanResult.level >= -40) {
                        iconView.setImageResource(R.mipmap.config_wifi_list_icon)
                    } else if (scanResult.level >= -60) {
                        iconView.setImageResource(R.mipmap.config_wifi_list_icon2)
                    } else {
                        iconView.setImageResource(R.mipmap.config_wifi_list_icon3)
                    }

                    iconView.visibility = View.VISIBLE

                    val name = view.findViewById<TextView>(R.id.config_wifi_list_name)

                    name.visibility = View.VISIBLE

                    name.text = scanResult.SSID

                    val iconLock = view.findViewById<ImageView>(R.id.config_wifi_list_lock)

                    iconLock.setImageResource(R.mipmap.config_wifi_list_lock)

                    iconLock.visibility = View.VISIBLE

                    // Same "1" or empty marker as in upDataUi, chosen by isEncryptedScanResult.
                    isPass = "1"

                    if (!isEncryptedScanResult(scanResult.capabilities)) {
                        isPass = ""

                        iconLock.visibility = View.INVISIBLE
                    }

                    val iconArrow = view.findViewById<ImageView>(R.id.config_wifi_list_arrow)

                    iconArrow.setImageResource(R.mipmap.config_wifi_list_arrow)

                    iconArrow.visibility = View.VISIBLE

                    view.setOnClickListener {
                        if (scanResult.level <= -60) {
                            if (this::inputWifiClick.isInitialized) {
                                ComfirmDialog(
                                    context = this.activity,
                                    dialogContent = getString(R.string.app_text400138),
                                    rightClick = {
                                        skipToFragment(
                                            InputWifiDetails(
                                                scanResult.SSID,
                                                isPass,
                                                inputWifiClick = inputWifiClick
                                            )
                                        )
                                    }
                                ).showPopupWindow()
                            }
                        } else if (this::inputWifiClick.isInitialized) {
                            skipToFragment(
                                InputWifiDetails(
                                    scanResult.SSID,
                                    isPass,
                                    inputWifiClick = inputWifiClick
                                )
                            )
                        }
                    }

                    wifiSearchCon.addView(view)
                }
            }
        })
    }

    /**
     * Finishes the whole host activity rather than only leaving this fragment.
     */
    @OnClick(R.id.head_left)
    fun onClickBack() {
        activity?.finish()
    }

    @OnClick(R.id.config_wifi_manual_input)
    fun onClickInputWifi() {
        // Opens InputWifiDetails with an empty SSID and "2" as the second argument, unlike the "1"
        // or empty values that search rows pass; nothing happens when inputWifiClick is unset.
        if (this::inputWifiClick.isInitialized) skipToFragment(InputWifiDetails("", "2", inputWifiClick = inputWifiClick))
    }

    @OnClick(R.id.btn_ble_setting)
    fun onClickBle() {
        // Relies on ClickBleBtn having been set; the button is only shown when hasBle is true.
        ClickBleBtn.invoke()
    }

    /**
     * Hides the network lists, shows the empty-state panel and retitles the header; the refresh
     * button stays hidden until onClickWifiAgain shows it again.
     */
    @OnClick(R.id.config_wifi_tip)
    fun onClickWifiTip() {
        configWifiCon.visibility = View.GONE

        emptyCon.visibility = View.VISIBLE

        textTitle.text = getString(R.string.app_text400121)

        btnRefresh.visibility = View.GONE
    }

    /**
     * Reverses onClickWifiTip, then triggers a rescan through the refresh handler.
     */
    @OnClick(R.id.config_wifi_again)
    fun onClickWifiAgain() {
        textTitle.text = getString(R.string.app_text400100)

        btnRefresh.visibility = View.VISIBLE

        configWifiCon.visibility = View.VISIBLE

        emptyCon.visibility = View.GONE

        onClickRefresh()
    }

    /**
     * Same effect as the back button: finishes the host activity.
     */
    @OnClick(R.id.config_wifi_finish)
    fun onClickWifiFinish() {
        activity?.finish()
    }
}
