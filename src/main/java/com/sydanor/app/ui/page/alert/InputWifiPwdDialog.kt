/*
 * Shows a dialog for entering the name and password of a Wi-Fi network, filled in from a stored
 * entry for the network the device is connected to, and passes the result to the caller's
 * rightClick callback. onViewCreated sets up the listeners. Network changes and the host
 * fragment's ON_START both run updatePageUI, which refreshes the shared lazy wifiInfo entry and
 * the input fields from the current SSID. Typing in the password field keeps wifiInfo.pwd in step.
 * On confirm, a series of checks may show a follow-up prompt first. handleRightClick then stores
 * or removes the entry, depending on the remember box, and calls rightClick.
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
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.common.utils.WifiUtils
import com.sydanor.common.utils.getResString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@LayoutId(R.layout.dialog_input_wifi_pwd)
class InputWifiPwdDialog(
    private val fragment: Fragment?,
    private val leftClick: () -> Unit,
    private val rightClick: (WifiInfo?) -> Unit
) : BaseDialog(fragment) {


    @BindView(R.id.input_wifi_pwd_wifi_name)
    lateinit var uiWifiName: EditText

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: EditText

    //密码小眼睛,显示和隐藏密码
    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiPwdShow: ImageView

    //是否记住密码
    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage

    //切换wifi
    @BindView(R.id.input_wifi_pwd_switch_wifi)
    lateinit var uiSwitchWifi: ImageView

    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: TextView

    // Saved info for the current network, or a fresh entry without password
    private val wifiInfo: WifiInfo? by lazy {
        var info = repository.getWifiInfo(WifiUtils.getSsid())
        if (info != null) {
            uiRememberPwd.setCheckedStatus(true)
        } else {
            info = WifiInfo(WifiUtils.getSsid(), WifiUtils.getBSSID(), "")
        }
        info
    }

    private val isRememberPwd: Boolean
        get() {
            // A null value counts as unchecked, so only an explicit true means the password is
            // remembered.
            return uiRememberPwd.checkedObservable.value == true
        }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)


        setAdjustInputMethod(true)

        uiRememberPwd.setCheckedStatus(true)

        leftBtn.text = getResString(R.string.dialog_btn_cancel)
        rightBtn.text = getResString(R.string.dialog_btn_comfirm)

        // The listener is tied to the dialog's lifecycle. The refresh is switched to the main
        // dispatcher because updatePageUI writes to views.
        NetStatusManager.addListener(lifecycle) { _: NetType, _: NetType, _: Boolean ->
            rxLifeScope.launch {
                withContext(Dispatchers.Main) {
                    updatePageUI()
                }
            }
        }
        // A single boolean drives both the field's clear-text mode and the eye icon, so the two
        // always change together.
        pwdShowLiveData.observe(this) {
            uiWifiPwd.isClearText(it)
            if (it) {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
        }
        // Starts with the password hidden.
        pwdShowLiveData.value = false


        // Refreshes whenever the host fragment starts again, for example after returning from the
        // settings screen opened by the switch-Wi-Fi button.
        val startObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                updatePageUI()
            }
        }
        fragment?.lifecycle?.addObserver(startObserver)
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Removing the observer when the dialog is destroyed stops the fragment's
                // lifecycle from keeping a reference to this dialog.
                fragment?.lifecycle?.removeObserver(startObserver)
            }
        })

        // The setText below also fires this listener, so the entry's pwd receives the stored
        // password without typing.
        uiWifiPwd.addTextChangeListener { _, changedText ->
            currentPwd = changedText
            wifiInfo?.pwd = changedText
        }

        //填充密码
        val wifiInfo = repository.getWifiInfo(WifiUtils.getSsid())
        // This local shadows the property. The field is left empty when nothing is stored for the
        // current SSID.
        val pwd = wifiInfo?.pwd ?: ""
        uiWifiPwd.setText(pwd)
        uiWifiName.setText(this.wifiInfo?.ssid)

        uiRememberPwd.setOnClickListener {
            uiRememberPwd.changeCheckedStatus()
        }
    }

    @OnClick(R.id.input_wifi_pwd_pwd_show)
    fun onClickWifiPwdShow() {
        // A null value counts as false, so the first tap always shows the password.
        pwdShowLiveData.value = pwdShowLiveData.value != true
    }

    @OnClick(R.id.input_wifi_pwd_switch_wifi)
    fun onClickSwitchWifi() {
        SkipUtils.skipToSetting()
    }

    @OnClick(R.id.temple_left_btn)
    fun onClickCancelLeft() {
        leftClick()
        dismiss(true)
    }

    @OnClick(R.id.temple_right_btn)
    fun onClickConfirmRight() {
        val name = uiWifiName.text.toString()
        val pwd = uiWifiPwd.text.toString()
        // A blank name shows an alert and returns, and this dialog stays open.
        if (name.isBlank()) {
            AlertDialog(
                context, context.getString(R.string.app_text100),
                context.getString(R.string.app_text101),
                context.getString(R.string.app_text102),
                {}).showPopupWindow()
            return
        }

        // This prompt applies only while connected to a network for which isG24Type is false. Its
        // first button opens settings. Its second button proceeds through handleRightClick but
        // does not dismiss this dialog.
        if (!WifiUtils.getSsid().isNullOrBlank() && !WifiUtils.isG24Type()) {
            ComfirmDialog(
                context, getResString(R.string.app_text581),
                getResString(R.string.app_text582),
                getResString(R.string.app_text583),
                getResString(R.string.app_text584),
                {
                    SkipUtils.skipToSetting()
                }, { handleRightClick(name, pwd, wifiInfo) }).showPopupWindow()
            return
        }


        // For a blank password, the first button clears the field and the second button saves,
        // calls back and closes. Both the blank and the spaced case call back with the text
        // exactly as typed.
        if (pwd.isBlank()) {
            ComfirmDialog(
                context, context.getString(R.string.app_text103),
                context.getString(R.string.app_text104),
                context.getString(R.string.app_text105),
                context.getString(R.string.app_text106),
                {
                    uiWifiPwd.text.clear()
                }, {
                    handleRightClick(name, pwd, wifiInfo)
                    dismiss(true)
                }).showPopupWindow()
        } else if (pwd.contains(" ")) {
            // This branch is reached for a password such as "my pass", which contains a space.
            ComfirmDialog(
                context, context.getString(R.string.app_text107),
                context.getString(R.string.app_text108),
                context.getString(R.string.app_text109),
                context.getString(R.string.app_text110),
                {
                    uiWifiPwd.text.clear()
                }, {
                    handleRightClick(name, pwd, wifiInfo)
                    dismiss(true)
                }).showPopupWindow()
        } else {
            handleRightClick(name, pwd, wifiInfo)
            dismiss(true)
        }
    }

    private fun handleRightClick(name: String, pwd: String, wifiInfo: WifiInfo?) {
        // Saving or removing is keyed by the typed name, after the entry has been updated below.
        wifiInfo?.let {
            // The entry is changed in place, so the object given to rightClick carries the typed
            // values. For example, typing "Home" while connected to "Home" stores the live BSSID,
            // while any other name stores an empty BSSID.
            it.ssid = name
            it.pwd = pwd
            if(WifiUtils.getSsid() == name)
                it.bssid = WifiUtils.getBSSID()
            else
                it.bssid = ""
            if (isRememberPwd) {
                //记住密码
                repository.setWifiInfo(it.ssid, it)
            } else {
                //删除密码记录
                repository.rmWifiInfo(it.ssid)
            }
        }
        rightClick(wifiInfo)
    }

    /**
     * 当前输入的密码
     */
    private var currentPwd = ""

    /**
     * 密码的显示，或者隐藏；
     */
    private val pwdShowLiveData = MutableLiveData<Boolean>()

    /**
     * 更新页面UI
     */
    private fun updatePageUI() {
        // With no SSID, the name becomes editable and the entry's password and BSSID are cleared,
        // but the text fields keep their contents.
        if (WifiUtils.getSsid().isNullOrBlank()) {
            uiWifiName.isEnabled = true
            wifiInfo?.bssid = ""
            wifiInfo?.pwd = ""
            wifiInfo?.bssid = ""
        } else {
            // When connected, the stored password is reloaded and the name field is locked to the
            // live SSID. The setText on the password field also updates wifiInfo.pwd through the
            // text listener.
            val wifiInfo = repository.getWifiInfo(WifiUtils.getSsid())
            val pwd = wifiInfo?.pwd ?: ""
            this.wifiInfo?.pwd = pwd
            this.wifiInfo?.ssid = WifiUtils.getSsid()
            this.wifiInfo?.bssid = WifiUtils.getBSSID()
            uiWifiPwd.setText(pwd)
            uiWifiName.setText(WifiUtils.getSsid())
            uiWifiName.isEnabled = false
        }
    }
}
