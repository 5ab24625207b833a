/*
 * Lists the Wi-Fi networks from the device's latest scan as tappable rows in two lists: entries of
 * repository.wifiList that the scan found, and other 2.4 GHz networks. onCreate gets the
 * WifiManager, turns Wi-Fi on if it is off, starts a scan and registers a one-shot receiver that
 * redraws when results arrive; onLazyLoad also draws from whatever results exist at that moment.
 * hisList links the two lists so a network already shown in the history list is left out of the
 * search list. Tapping a row opens NewInputWifiPwdFragment with the SSID and a lock flag, with a
 * confirm dialog first when the signal is weak.
 */
package com.sydanor.app.ui.page.other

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
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.init.CommonInitImpl

@LayoutId(R.layout.fragment_config_wifi)
class SelectWIFIInfoFragment :BaseVmFragment(){

    /**
     * Set in onCreate, which runs before onLazyLoad and the refresh click, so upDataUi and
     * onClickRefresh can read scanResults without an initialization check.
     */
    private lateinit var wifiManager:WifiManager
    @BindView(R.id.config_wifi_con)
    lateinit var configWifiCon:ViewGroup

    @BindView(R.id.config_wifi_empty_con)
    lateinit var emptyCon:ViewGroup

    @BindView(R.id.history_wifi)
    lateinit var wifiHis:ViewGroup

    @BindView(R.id.history_wifi_con)
    lateinit var wifiHisCon:ViewGroup

    @BindView(R.id.search_wifi_con)
    lateinit var wifiSearchCon:ViewGroup
    @BindView(R.id.search_wifi)
    lateinit var wifiSearch:ViewGroup


    @BindView(R.id.head_title)
    lateinit var textTitle:TextView

    @BindView(R.id.btn_ble_setting)
    lateinit var btnBle:TextView

    @BindView(R.id.btn_wifi_setting)
    lateinit var btnWifi:TextView

    @BindView(R.id.btn_wifi_tip)
    lateinit var btnWifiTip:TextView

    @BindView(R.id.head_right_text)
    lateinit var btnRefresh:ImageView

    /**
     * SSIDs that got a history row. It is only added to in this file and never cleared, so it also
     * decides exclusions for later refreshes. Duplicates across redraws do no harm because lookups
     * only test for presence.
     */
    private val hisList = mutableListOf<String>()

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

    override fun onLazyLoad() {
        super.onLazyLoad()
        // First draw uses the results available now; the receiver registered in onCreate may
        // redraw when the scan started there finishes.
        upDataUi()
    }

    private fun upDataUi(){
        // Both row containers are emptied first, because every row is rebuilt from the current
        // scan results.
        wifiHisCon.removeAllViews()
        wifiSearchCon.removeAllViews()
        val shownHis = mutableSetOf<String>()
        btnBle.visibility = View.GONE
        btnWifi.visibility = View.GONE
        btnWifiTip.visibility = View.GONE
        wifiHis.visibility = View.GONE
        // Levels are dBm, so a less negative value is stronger: -45 sorts before -70. Because each
        // history SSID gets only one row, that row takes the level of the strongest matching
        // result.
        val wifiData = wifiManager.scanResults.sortedByDescending { it.level }
        wifiData.forEachIndexed { index, scanResult ->
            val level = scanResult.level
            val frequency = scanResult.frequency
            // until excludes 2500, so this covers 2401 to 2499 MHz: 2412 passes and 5180 fails.
            // Only the search list checks this; the history pass below shows a matching saved
            // entry on any band.
            val is24 = frequency in 2401 until 2500

            val list = repository.wifiList
            if (!list.isNullOrEmpty()) {
                // The whole repository list is scanned again for every scan result. shownHis.add
                // returns false for an SSID already drawn in this pass, so an SSID heard from
                // several access points gets one row.
                list.forEachIndexed { index, wifiInfo ->
                    if (!wifiInfo.ssid.isNullOrBlank() && wifiInfo.ssid == scanResult.SSID && shownHis.add(wifiInfo.ssid)) {
                        hisList.add(wifiInfo.ssid)
                        wifiHis.visibility = View.VISIBLE

                        val item = LayoutInflater.from(context)
                            .inflate(R.layout.item_config_wifi_list, wifiHisCon, false)

                        val config_wifi_list_icon:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_icon)
                        // Three signal bands: -35 gets the first icon, -55 the second, and -75 the
                        // third. Exactly -40 and -60 fall into the higher band.
                        if(level >=-40){
                            config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon)
                        }else if(level >=-60){
                            config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon2)
                        }else{
                            config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon3)
                        }
                        config_wifi_list_icon.visibility = View.VISIBLE

                        val config_wifi_list_name:TextView = item.findViewById<TextView>(R.id.config_wifi_list_name)
                        config_wifi_list_name.visibility = View.VISIBLE
                        config_wifi_list_name.text = wifiInfo.ssid

                        val config_wifi_list_lock:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_lock)
                        config_wifi_list_lock.setImageResource(R.mipmap.config_wifi_list_lock)
                        // For history entries, the bssid field carries the lock flag that the
                        // search rows pass under "bssid": "1" shows the lock, and any other value
                        // hides it but still keeps the row's space.
                        if("1" == wifiInfo.bssid){
                            config_wifi_list_lock.visibility = View.VISIBLE
                        }else{
                            config_wifi_list_lock.visibility = View.INVISIBLE
                        }

                        val config_wifi_list_arrow:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_arrow)
                        config_wifi_list_arrow.setImageResource(R.mipmap.config_wifi_list_arrow)
                        config_wifi_list_arrow.visibility = View.VISIBLE

                        item.setOnClickListener {
                            // Weak signals (-60 and below) show a confirm dialog first, and only
                            // its last lambda navigates. -60 gets the middle icon yet still
                            // prompts, while -59 opens the password page directly.
                            if(level <=-60){
                                    ComfirmDialog(requireActivity(), null, null, getString(R.string.app_text400138), null, {},
                                        {
                                            // History rows also pass the stored pwd, which search
                                            // rows never do.
                                            skipToFragment(NewInputWifiPwdFragment().also {
                                                it.setBundleParams(Bundle().apply {
                                                    putString("ssid", wifiInfo.ssid)
                                                    putString("bssid", wifiInfo.bssid)
                                                    putString("pwd", wifiInfo.pwd)
                                                })
                                            })
                                        }).showPopupWindow()
                            }else{
                                skipToFragment(NewInputWifiPwdFragment().also {
                                    it.setBundleParams(Bundle().apply {
                                        putString("ssid", wifiInfo.ssid)
                                        putString("bssid", wifiInfo.bssid)
                                        putString("pwd", wifiInfo.pwd)
                                    })
                                })
                            }

                        }

                        wifiHisCon.addView(item)
                    }
                }
            }

            // Results are skipped when the SSID is blank, when the name contains "SydaNor", or
            // when the network is outside 2.4 GHz.
            if (!scanResult.SSID.isNullOrBlank() && !scanResult.SSID.contains("SydaNor") && is24) {

                // The history pass for this same scan result has already run, so a listed saved
                // network is already in hisList here. find returns null when the SSID is absent,
                // and isNullOrBlank is then true, so the row is drawn.
                var hasHisWifi = hisList.find { it == scanResult.SSID }

                if (hasHisWifi.isNullOrBlank()) {
                    val item = LayoutInflater.from(context)
                        .inflate(R.layout.item_config_wifi_list, wifiSearchCon, false)

                    val config_wifi_list_icon:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_icon)
                    if(level >=-40){
                        config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon)
                    }else if(level >=-60){
                        config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon2)
                    }else{
                        config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon3)
                    }
                    config_wifi_list_icon.visibility = View.VISIBLE

                    val config_wifi_list_name:TextView = item.findViewById<TextView>(R.id.config_wifi_list_name)
                    config_wifi_list_name.visibility = View.VISIBLE
                    config_wifi_list_name.text = scanResult.SSID

                    val config_wifi_list_lock:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_lock)
                    config_wifi_list_lock.setImageResource(R.mipmap.config_wifi_list_lock)
                    config_wifi_list_lock.visibility = View.VISIBLE
                    // This flag is sent under "bssid": "1" for encrypted networks and an empty
                    // string for open ones, the same convention the history rows read from
                    // wifiInfo.bssid.
                    var lock = "1"
                    if(!isEncryptedScanResult(scanResult.capabilities)){
                        config_wifi_list_lock.visibility = View.INVISIBLE
                        lock = ""
                    }

                    val config_wifi_list_arrow:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_arrow)
                    config_wifi_list_arrow.setImageResource(R.mipmap.config_wifi_list_arrow)
                    config_wifi_list_arrow.visibility = View.VISIBLE

                    item.setOnClickListener {

                        if(level <=-60){
                            ComfirmDialog(requireActivity(), null, null, getString(R.string.app_text400138), null, {},
                                {
                                    skipToFragment(NewInputWifiPwdFragment().also {
                                        it.setBundleParams(Bundle().apply {
                                            putString("ssid", scanResult.SSID)
                                            putString("bssid", lock)
                                        })
                                    })
                                }).showPopupWindow()
                        }else{

                            skipToFragment(NewInputWifiPwdFragment().also {
                                it.setBundleParams(Bundle().apply {
                                    putString("ssid", scanResult.SSID)
                                    putString("bssid", lock)
                                })
                            })
                        }


                    }

                    wifiSearchCon.addView(item)
                }

            }
        }
    }

    /**
     * Returns true for null capabilities, so an unknown network is treated as locked. For example,
     * "[WPA2-PSK-CCMP][ESS]" contains PSK and returns true, while "[ESS]" matches none of the
     * markers and returns false.
     */
    fun isEncryptedScanResult(capabilities: String?): Boolean {
        return if (capabilities == null) {
            true
        } else {
            capabilities.contains("WEP") ||
                    capabilities.contains("PSK") ||
                    capabilities.contains("EAP") ||
                    capabilities.contains("SAE") ||
                    capabilities.contains("OWE")
        }
    }

    /**
     * Held so the receiver can be removed either on its first results broadcast or in onDestroy,
     * whichever comes first.
     */
    private var scanReceiver: BroadcastReceiver? = null

    private fun unregisterScanReceiver() {
        // Unregisters from the application context, the same context used to register. Setting the
        // field to null makes a second call do nothing, so onReceive and onDestroy can both call
        // this.
        scanReceiver?.let { CommonInitImpl.app.applicationContext?.unregisterReceiver(it) }
        scanReceiver = null
    }

    override fun onDestroy() {
        // Covers the case where no results broadcast arrived before the fragment ended.
        unregisterScanReceiver()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is used here, and !! throws if it is null.
        wifiManager = CommonInitImpl.app.applicationContext!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            // The return value of setWifiEnabled is ignored; the scan below runs whether or not
            // the radio was switched on.
            wifiManager.setWifiEnabled(true)
        }
        // The receiver below unregisters itself on the first results broadcast and redraws the
        // lists when the view exists. upDataUi reads whatever scanResults holds when it runs.
        wifiManager.startScan()
        // Only SCAN_RESULTS_AVAILABLE_ACTION is acted on. The receiver removes itself before
        // drawing, so later scans, including those started by refresh, do not reach it.
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.getAction()
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == action) {
                    unregisterScanReceiver()
                    // The receiver is tied to the application context, not the view, so it can
                    // fire before the views are bound or after the view is destroyed. In those
                    // cases this check skips drawing.
                    if (view != null && this@SelectWIFIInfoFragment::wifiSearchCon.isInitialized) {
                        upDataUi()
                    }
                }
            }
        }
        scanReceiver = receiver
        CommonInitImpl.app.applicationContext!!.registerReceiver(
            receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        )
    }

    override fun onPause() {
        super.onPause()
    }

    @PreventQuickOnClick(R.id.head_right_text)
    fun onClickRefresh() {
        // The scan is only requested here. The list below reads scanResults when the loading
        // dialog closes, whatever those results are by then.
        wifiManager.startScan()
        // Only the search list is rebuilt. The history rows stay as they are, and hisList from
        // earlier upDataUi runs still decides which SSIDs are left out. The loop repeats
        // upDataUi's search branch: same band and name filters, icons, lock flag and click
        // behaviour.
        showLoadingDialog(1000,
            dismissCallback = {
                wifiSearchCon.removeAllViews()
                val wifiData = wifiManager.scanResults.sortedByDescending { it.level }
                wifiData.forEachIndexed { index, scanResult ->
                    val level = scanResult.level
                    val frequency = scanResult.frequency
                    val is24 = frequency in 2401 until 2500
                    if (!scanResult.SSID.isNullOrBlank() && !scanResult.SSID.contains("SydaNor") && is24) {
                        var hasHisWifi = hisList.find { it == scanResult.SSID }
                        if (hasHisWifi.isNullOrBlank()) {
                            val item = LayoutInflater.from(context)
                                .inflate(R.layout.item_config_wifi_list, wifiHisCon, false)

                            val config_wifi_list_icon:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_icon)
                            if(level >=-40){
                                config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon)
                            }else if(level >=-60){
                                config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon2)
                            }else{
                                config_wifi_list_icon.setImageResource(R.mipmap.config_wifi_list_icon3)
                            }
                            config_wifi_list_icon.visibility = View.VISIBLE

                            val config_wifi_list_name:TextView = item.findViewById<TextView>(R.id.config_wifi_list_name)
                            config_wifi_list_name.visibility = View.VISIBLE
                            config_wifi_list_name.text = scanResult.SSID

                            val config_wifi_list_lock:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_lock)
                            config_wifi_list_lock.setImageResource(R.mipmap.config_wifi_list_lock)
                            config_wifi_list_lock.visibility = View.VISIBLE
                            var lock = "1"
                            if(!isEncryptedScanResult(scanResult.capabilities)){
                                config_wifi_list_lock.visibility = View.INVISIBLE
                                lock = ""
                            }

                            val config_wifi_list_arrow:ImageView = item.findViewById<ImageView>(R.id.config_wifi_list_arrow)
                            config_wifi_list_arrow.setImageResource(R.mipmap.config_wifi_list_arrow)
                            config_wifi_list_arrow.visibility = View.VISIBLE

                            item.setOnClickListener {
                                if(level <=-60){
                                    ComfirmDialog(requireActivity(), null, null, getString(R.string.app_text400138), null, {},
                                        {
                                            skipToFragment(NewInputWifiPwdFragment().also {
                                                it.setBundleParams(Bundle().apply {
                                                    putString("ssid", scanResult.SSID)
                                                    putString("bssid", lock)
                                                })
                                            })
                                        }).showPopupWindow()
                                }else{
                                    skipToFragment(NewInputWifiPwdFragment().also {
                                        it.setBundleParams(Bundle().apply {
                                            putString("ssid", scanResult.SSID)
                                            putString("bssid", lock)
                                        })
                                    })
                                }

                            }

                            wifiSearchCon.addView(item)
                        }

                    }
                }
            })
    }

    @OnClick(R.id.head_back)
    fun onClickBack(){
        activity?.finish()
    }

    @OnClick(R.id.btn_wifi_tip)
    fun onClickWifiTip(){
        // Swaps the network list for the empty-state container and hides refresh. onClickWifiAgain
        // reverses each of these four changes.
        configWifiCon.visibility = View.GONE
        emptyCon.visibility = View.VISIBLE
        textTitle.text = getString(R.string.app_text400121)
        btnRefresh.visibility = View.GONE
    }

    @OnClick(R.id.btn_wifi_again)
    fun onClickWifiAgain(){
        textTitle.text = getString(R.string.app_text400100)
        btnRefresh.visibility = View.VISIBLE
        configWifiCon.visibility = View.VISIBLE
        emptyCon.visibility = View.GONE
        // Simulates a tap on the refresh view, so its click handling runs as if the user pressed
        // it and the search list is rescanned.
        btnRefresh.performClick()
    }

    @OnClick(R.id.btn_wifi_finish)
    fun onClickWifiFinish(){
        activity?.finish()
    }

    @OnClick(R.id.btn_ble_setting)//蓝牙入网
    fun onClickBle(){

    }

    @OnClick(R.id.btn_wifi_setting)//输入的
    fun onClickInputWifi(){

    }
}
