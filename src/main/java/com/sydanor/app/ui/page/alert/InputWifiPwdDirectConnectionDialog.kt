/*
 * A dialog that asks for a Wi-Fi name and password and hands the result to the caller's rightClick
 * callback. When it opens, it fills both fields from the phone's current SSID and any password
 * saved for it. It refreshes them on network changes and whenever the host fragment starts again.
 * Confirming runs a chain of checks; each check either shows a follow-up dialog or saves or
 * removes the entry in the repository, passes the WifiInfo on and dismisses. The observer on the
 * host lifecycle is added on view creation and removed on dismiss, so it must not outlive the
 * dialog.
 */
package com.sydanor.app.ui.page.alert

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R

import com.sydanor.app.lib.repository.getWifiInfo
import com.sydanor.app.lib.repository.rmWifiInfo
import com.sydanor.app.lib.repository.setWifiInfo
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.main.index.IndexFragment
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.utils.WifiUtils
import com.sydanor.common.utils.getResString

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@LayoutId(R.layout.dialog_input_wifi_pwddc)
class InputWifiPwdDirectConnectionDialog constructor(
    private val fragment: Fragment?,
    private val leftClick: () -> Unit,
    private val rightClick: (WifiInfo?) -> Unit,
    private val ClickBleBtn: () -> Unit,
    private val BleBtn : Boolean,
    private val Fromindextype : Int = 0,
    private val indexfragment : IndexFragment? = null
) : BaseDialog(fragment) {

    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiPwdShow: ImageView

    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage

    /**
     * A null checked value counts as unchecked, so only an explicit true means the entry is saved
     * on confirm.
     */
    private fun isRememberPwd(): Boolean {
        return uiRememberPwd.checkedObservable.value == true
    }

    @BindView(R.id.input_wifi_pwd_switch_wifi)
    lateinit var uiSwitchWifi: ImageView

    @BindView(R.id.input_wifi_pwd_wifi_name)
    lateinit var uiWifiName: EditText

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: EditText

    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: RadiusButton

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: RadiusButton

    @BindView(R.id.temple_ble_btn)
    lateinit var templeBleBtn: TextView

    /**
     * Built on first read: the saved entry for the current SSID if there is one, which also ticks
     * the remember box, or else a new entry with an empty password. Later edits change this one
     * object in place.
     */
    private val wifiInfo by lazy {
        repository.getWifiInfo(WifiUtils.getSsid())?.also {
            uiRememberPwd.setCheckedStatus(true)
        } ?: WifiInfo(WifiUtils.getSsid(), WifiUtils.getBSSID(), "")
    }

    private var currentPwd = ""

    private val pwdShowLiveData = MutableLiveData<Boolean>()

    private var indextype = 0

    private var hostStartObserver: LifecycleEventObserver? = null

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        this.setAdjustInputMethod(true)
        this.setOutSideDismiss(false)
        // Remember is ticked by default, whether or not a saved entry exists.
        uiRememberPwd.setCheckedStatus(true)
        leftBtn.setText(getResString(R.string.dialog_btn_cancel))
        rightBtn.setText(getResString(R.string.dialog_btn_comfirm))

 
        // Any network status change re-reads the connection state, and the UI update is forced
        // onto the main dispatcher.
        NetStatusManager.addListener(lifecycle) { _, _, _ ->
            rxLifeScope.launch {
                withContext(Dispatchers.Main) {
                    updatePageUI()
                }
            }
        }
        pwdShowLiveData.observe(this) {
            uiWifiPwd.isClearText(it)
            if (it) {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
        }
        // Starting at false hides the password on open, and the observer above sets the matching
        // icon.
        pwdShowLiveData.value = false

        // Any earlier observer is removed first, so a repeated view creation cannot stack several
        // ON_START refreshes on the host.
        hostStartObserver?.let { this.fragment?.lifecycle?.removeObserver(it) }
        hostStartObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                this.updatePageUI()
            }
        }.also { this.fragment?.lifecycle?.addObserver(it) }

        // Keeps currentPwd and the shared wifiInfo in step with every edit, so the entry passed to
        // the callback holds the typed password.
        uiWifiPwd.addTextChangeListener() { _, changedText ->
            this.currentPwd = changedText
            wifiInfo?.pwd = changedText
        }
        // The saved password is read again here rather than from wifiInfo, so an unsaved network
        // starts with an empty field.
        val pwd = repository.getWifiInfo(WifiUtils.getSsid())?.pwd ?: ""
        uiWifiPwd.setText(pwd)
        uiWifiName.setText(wifiInfo?.ssid)


        uiRememberPwd.setOnClickListener {
            uiRememberPwd.changeCheckedStatus()
        }

        if(BleBtn){
            templeBleBtn.visibility = View.VISIBLE
        }else{
            templeBleBtn.visibility = View.GONE
        }

        indextype = Fromindextype

        // Fromindextype 2 calls showDeviceDialog(false) and any other value calls
        // showDeviceDialog(true); onDismiss always calls it with true again.
        when(indextype){
            2 ->{
                indexfragment?.showDeviceDialog(false)
            }
            else->{
                indexfragment?.showDeviceDialog(true)
            }
        }

    }

    fun updatePageUI() {
        // A null or blank SSID is treated as not connected. Only then may the user type a network
        // name.
        val isWifiConnectNotActive = WifiUtils.getSsid().isNullOrBlank()

        if (isWifiConnectNotActive) {
            // wifi没有连接
            // 输入框状态设为可输入
            uiWifiName.isEnabled = true

            wifiInfo?.bssid = ""
            wifiInfo?.pwd = ""
            wifiInfo?.bssid = ""

        } else {
            // When connected, the name field is locked to the live SSID and the password is
            // replaced with the saved one, or emptied if none is saved.
            val pwd = repository.getWifiInfo(WifiUtils.getSsid())?.pwd ?: ""
            wifiInfo?.pwd = pwd
            wifiInfo?.ssid = WifiUtils.getSsid()
            wifiInfo?.bssid = WifiUtils.getBSSID()

            uiWifiPwd.setText(pwd)
            uiWifiName.setText(WifiUtils.getSsid())
            uiWifiName.isEnabled = false
        }
    }

    @OnClick(R.id.input_wifi_pwd_pwd_show)
    fun onClickWifiPwdShow() {
        // Flips the visibility flag; a null value is treated as hidden, so the first tap shows the
        // password.
        pwdShowLiveData.value = pwdShowLiveData.value != true
    }

    @OnClick(R.id.input_wifi_pwd_switch_wifi)
    fun onClickSwitchWifi() {
        SkipUtils.skipToSetting()
    }

    @OnClick(R.id.temple_left_btn)
    fun onClickCancelLeft() {
        leftClick.invoke()
        dismiss(true)
    }

    @OnClick(R.id.temple_right_btn)
    fun onClickConfirmRight() {
        val wifiName = uiWifiName.text.toString()
        val wifiPwd = uiWifiPwd.text.toString()

        // Only the first matching check runs. For example, when connected, WifiUtils.isG24Type()
        // is false and the password is blank, only the settings prompt appears, and proceeding
        // from it submits the blank password.
        if (wifiName.isBlank()) {
            // wifi信息不正确
            AlertDialog(
                context,
                context.getString(R.string.app_text100),
                context.getString(R.string.app_text101),
                context.getString(R.string.app_text102)
            ) {
            }
                .showPopupWindow()
        } else if (!WifiUtils.getSsid().isNullOrBlank() && !WifiUtils.isG24Type()) {
                // The left action opens system settings and leaves this dialog open. The right
                // action submits anyway.
                ComfirmDialog(
                    context,getResString(R.string.app_text581),
                    getResString(R.string.app_text582),
                    getResString(R.string.app_text583),
                    getResString(R.string.app_text584),{
                        SkipUtils.skipToSetting()
                    }, { handleRightClick(wifiName, wifiPwd, wifiInfo) }).showPopupWindow()

        } else if (wifiPwd.isBlank()) {
            // The left action clears the password field so it can be typed again, and the right
            // action submits the blank password.
            ComfirmDialog(
                context,
                context.getString(R.string.app_text103),
                context.getString(R.string.app_text104),
                context.getString(R.string.app_text105),
                context.getString(R.string.app_text106),
                { uiWifiPwd.text.clear() },
                { handleRightClick(wifiName, wifiPwd, wifiInfo) }
            ).showPopupWindow()

        }else if (wifiPwd.contains(" ")) {
            // Same choice as above, for a password that contains a space. Proceeding submits it
            // unchanged.
            ComfirmDialog(
                context,
                context.getString(R.string.app_text107),
                context.getString(R.string.app_text108),
                context.getString(R.string.app_text109),
                context.getString(R.string.app_text110),
                { uiWifiPwd.text.clear() },
                { handleRightClick(wifiName, wifiPwd, wifiInfo) }
            ).showPopupWindow()

        }  else {
            // All checks passed, so the entry is submitted straight away.
            handleRightClick(wifiName, wifiPwd, wifiInfo)
            dismiss(true)
        }
    }

    /**
     * Copies in the typed name and password, then saves or removes the entry under the typed
     * name. The BSSID is kept only when the typed name equals the connected SSID and is emptied
     * otherwise.
     */
    private fun handleRightClick(wifiName: String, wifiPwd: String, wifiInfo: WifiInfo?) {
        if (wifiInfo != null) {
            wifiInfo.ssid = wifiName
            wifiInfo.pwd = wifiPwd
            if (WifiUtils.getSsid() == wifiName) {
                wifiInfo.bssid = WifiUtils.getBSSID()
            } else {
                wifiInfo.bssid = ""
            }
            // Saving and removal are both keyed by the typed name. An unticked box therefore
            // removes any stored entry under that name.
            if (isRememberPwd()) {
                repository.setWifiInfo(wifiInfo.ssid, wifiInfo)
            } else {
                repository.rmWifiInfo(wifiInfo.ssid)
            }
        }
        // The callback runs even when wifiInfo is null, and it receives null in that case.
        this.rightClick.invoke(wifiInfo)
        dismiss(true)
    }

    @OnClick(R.id.temple_ble_btn)
    fun onClickBleBtn() {
        // The BLE action closes the dialog without saving or reading the fields.
        ClickBleBtn.invoke()
        dismiss(true)
    }

    override fun onDismiss() {
        super.onDismiss()
        // Detaching here stops the host's ON_START events from updating views of a closed dialog.
        hostStartObserver?.let { this.fragment?.lifecycle?.removeObserver(it) }
        hostStartObserver = null
        indexfragment?.showDeviceDialog(true)
    }

}
