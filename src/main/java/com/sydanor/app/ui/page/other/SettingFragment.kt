/*
 * Settings screen that connects two switches to stored preferences, shows the cache size and opens
 * other settings pages. onLazyLoad reads the stored values into the controls and registers
 * listeners that write changes back to the repository. Turning off background discovery and
 * clearing the cache both go through a confirmation dialog first. Only when the view is destroyed
 * is the stored discovery flag applied to BLE scanning.
 */
package com.sydanor.app.ui.page.other

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.lib.repository.isBgDiscovery
import com.sydanor.app.lib.repository.isShock
import com.sydanor.app.lib.utils.CacheUtil
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.net.lan.ble.BleHelper
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_setting)
class SettingFragment : BaseFragment() {
    @BindView(R.id.setting_language)
    lateinit var uiLanguage: View

    @BindView(R.id.setting_discovery_device)
    lateinit var uiDiscoverySwitch: Switch

    @BindView(R.id.setting_shock)
    lateinit var uiShockSwitch: Switch

    @BindView(R.id.setting_clear_catch)
    lateinit var uiClearCatch: View

    @BindView(R.id.setting_clear_catch_tv)
    lateinit var uiClearCatchTv: TextView

    @BindView(R.id.setting_net_diagnosis)
    lateinit var uiNetDiagnosis: View


    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.setting_fragment_title), null)
        // The switch is set before its listener is registered, so loading the stored value cannot
        // open the confirmation dialog.
        uiDiscoverySwitch.isChecked = repository.isBgDiscovery
        uiDiscoverySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                // Only turning discovery off asks for confirmation. Turning it on is saved at once
                // in the else branch.
                ComfirmDialog(
                    requireContext(), dialogContent = getString(R.string.user_info_fragment_text1),
                    rightText = getString(R.string.scanning_device), leftClick = {
                        repository.isBgDiscovery = !isChecked
                        uiDiscoverySwitch.isChecked = !isChecked
                    }, rightClick = {
                        repository.isBgDiscovery = isChecked
                        uiDiscoverySwitch.isChecked = isChecked
                        SydaNorApplication.mainVM.scanDeviceList.value = ArrayList()
                    }).showPopupWindow()
            } else {
                repository.isBgDiscovery = isChecked
            }
        }
        uiShockSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            repository.isShock = isChecked
        }
        // The listener is already registered here, so loading the stored value may fire it and
        // write the same value back.
        uiShockSwitch.isChecked = repository.isShock
        uiClearCatchTv.text = CacheUtil.getTotalCacheSize()
    }


    @PreventQuickOnClick(R.id.setting_net_diagnosis)
    fun onClickNetDiagnosis() {
        skipToFragment(NetworkMonitoringFragment())
    }


    @PreventQuickOnClick(R.id.setting_clear_catch)
    fun onClickClearCatch() {
        ComfirmDialog(requireContext(), dialogContent = getString(R.string.setting_fragment_text6), rightClick = {
            rxLifeScope.launch({
                // Clearing runs on the IO dispatcher. The label update after withContext runs back
                // on the coroutine's original context.
                withContext(Dispatchers.IO) {
                    CacheUtil.clearAllCache()
                    ToastUtils.show(getString(R.string.setting_fragment_text4))
                }
                // The cleared size is set as fixed text rather than measured again with CacheUtil.
                uiClearCatchTv.text = "0kb"
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            })
        }).showPopupWindow()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the screen starts or stops BLE scanning to match the saved flag, so a change
        // made here only takes effect at this point.
        if (repository.isBgDiscovery) {
            BleHelper.startScan()
        } else {
            BleHelper.stopScan()
        }
    }


    @PreventQuickOnClick(R.id.setting_language)
    fun onClickLanguage() {
        skipToFragment(LanguageFragment())
    }

    @PreventQuickOnClick(R.id.about_sydanor)
    fun onClickAboutSydanor() {
        skipToFragment(AboutFragment())
    }

    @PreventQuickOnClick(R.id.setting_user_info)
    fun onClickUserInfoFragment() {
        skipToFragment(UserInfoFragment())
    }
}
