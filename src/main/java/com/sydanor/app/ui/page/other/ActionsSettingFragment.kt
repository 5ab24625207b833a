/*
 * Settings screen that keeps three on/off preferences in the repository in step with switches, and
 * lists the saved Wi‑Fi networks. onLazyLoad sets the header, loads each switch from the
 * repository and adds listeners that write changes back. Turning background discovery off goes
 * through a confirmation dialog first. onResume rebuilds the Wi‑Fi history rows each time the
 * screen returns, so they follow the current repository contents.
 */
package com.sydanor.app.ui.page.other

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.repository.wifiList
import com.sydanor.app.lib.repository.isAutoAddDevice
import com.sydanor.app.lib.repository.isBgDiscovery
import com.sydanor.app.lib.repository.isShock
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog

@LayoutId(R.layout.fragment_action_setting)
class ActionsSettingFragment:BaseVmFragment() {
    @BindView(R.id.setting_discovery_device)
    lateinit var uiDiscoverySwitch:Switch

    @BindView(R.id.setting_shock)
    lateinit var uiShockSwitch:Switch

    @BindView(R.id.setting_auto_add_device)
    lateinit var uiAutoAddSwitch:Switch

    @BindView(R.id.history_wifi_con)
    lateinit var wifiHisCon:ViewGroup

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.app_text400128), null)
        uiDiscoverySwitch.isChecked = repository.isBgDiscovery
        // Only unchecking opens the dialog. One callback sets discovery back on in both the
        // repository and the switch. The other keeps it off and empties the shared scanned-device
        // list. Setting isChecked inside this listener fires it again, and that second pass ends
        // in the else branch.
        uiDiscoverySwitch.setOnCheckedChangeListener { compoundButton, b ->
            if (!b) {
                ComfirmDialog(
                    requireContext(), null, null,
                    getString(R.string.user_info_fragment_text1),
                    getString(R.string.scanning_device),
                    {
                        repository.isBgDiscovery = !b
                        uiDiscoverySwitch.isChecked = !b
                    },
                    {
                        repository.isBgDiscovery = b
                        uiDiscoverySwitch.isChecked = b
                        SydaNorApplication.mainVM.scanDeviceList.value = arrayListOf()
                    }
                )
                    .showPopupWindow()
            }else{
                repository.isBgDiscovery = b
            }
        }
        uiAutoAddSwitch.setOnCheckedChangeListener { compoundButton, b ->
            repository.isAutoAddDevice = b
        }
        // The listener is attached before the stored value is applied. So if the stored value
        // differs from the switch's current state, it is written back to the repository once.
        uiAutoAddSwitch.isChecked = repository.isAutoAddDevice

        uiShockSwitch.setOnCheckedChangeListener { compoundButton, b ->
            repository.isShock = b
        }
        uiShockSwitch.isChecked = repository.isShock
    }

    override fun onResume() {
        super.onResume()
        // Clearing first stops rows from piling up when onResume runs more than once.
        wifiHisCon.removeAllViews()
        val listHis = repository.wifiList
        listHis?.forEach {
            // Entries with a null or blank SSID get no row.
            if (it.ssid.isNullOrBlank()){
                return@forEach
            }
            val wifiHisItemView = LayoutInflater.from(context).inflate(R.layout.item_config_wifi_list,wifiHisCon,false)
            wifiHisItemView.findViewById<ImageView>(R.id.config_wifi_list_icon).apply {
                this.setImageResource(R.mipmap.config_wifi_list_icon)
                this.visibility = View.VISIBLE
            }
            wifiHisItemView.findViewById<TextView>(R.id.config_wifi_list_name).apply {
                this.visibility = View.VISIBLE
                this.text = it.ssid
            }
            wifiHisItemView.findViewById<ImageView>(R.id.config_wifi_list_lock).apply {
                this.setImageResource(R.mipmap.config_wifi_list_lock)
                // The lock icon shows only when bssid is exactly "1". Otherwise INVISIBLE keeps
                // its space, so rows stay aligned.
                if ("1" == it.bssid){
                    this.visibility = View.VISIBLE
                }else{
                    this.visibility = View.INVISIBLE
                }
            }
            wifiHisItemView.findViewById<ImageView>(R.id.config_wifi_list_arrow).apply {
                this.setImageResource(R.mipmap.config_wifi_list_arrow)
                this.visibility = View.VISIBLE
            }
            // Tapping a row opens ConfigWIFIInfoFragment with that entry's SSID and password.
            wifiHisItemView.setOnClickListener { _ ->
                skipToFragment(ConfigWIFIInfoFragment(it.ssid,it.pwd))
            }
            wifiHisCon.addView(wifiHisItemView)
        }
    }
}
