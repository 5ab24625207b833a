/*
 * A screen for entering a Wi-Fi network name and password, which stores the result in
 * repository.wifiList. The network comes in through the constructor or the saved state. onLazyLoad
 * fills the views and links two CheckBoxImage toggles: uiNonePwd hides the password field, and
 * uiRememberPwd flips pwdShowLiveData, which controls whether the password is shown in clear text.
 * Confirm and delete both match entries by the text of uiWifiName, then finish the host activity.
 */
package com.sydanor.app.ui.page.other

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import app.sydanor.app.R
import com.sydanor.app.lib.repository.wifiList
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.setHeadCommonTwoIvHeadEvent
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage

@LayoutId(R.layout.fragment_input_wifi_detail)
class ConfigWIFIInfoFragment(private var ssid: String = "", private var pwd: String? = null) : BaseVmFragment() {
    @BindView(R.id.config_wifi_name_con)
    lateinit var uiWifiNameCon: ViewGroup

    @BindView(R.id.config_wifi_name)
    lateinit var uiWifiName: TextView

    @BindView(R.id.input_wifi_pwd_wifi_ssid)
    lateinit var uiWifiSsid: EditText

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: EditText

    @BindView(R.id.input_wifi_confirm_btn)
    lateinit var confirmBtn: TextView

    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage

    @BindView(R.id.input_wifi_pwd_none)
    lateinit var uiNonePwd: CheckBoxImage

    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiPwdShow: ImageView


    private val pwdShowLiveData = MutableLiveData<Boolean>()
    private var currentPwd = ""

    private val isRememberPwd: Boolean get() = uiRememberPwd.checkedObservable.value == true
    /**
     * Read once when the fragment is constructed, so later writes to repository.wifiList do not
     * update this field.
     */
    val wifiList = repository.wifiList

    /** The platform recreates this page through the no-arg constructor; the network comes back from the saved state. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.let {
            // A missing key gives "" here, which the ssid.isBlank() check in onLazyLoad treats as
            // no network given.
            ssid = it.getString("ssid", "")
            pwd = it.getString("pwd")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("ssid", ssid)
        outState.putString("pwd", pwd)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()


        setHeadCommonTwoIvHeadEvent(
            getString(R.string.app_text400104),
            null,
            R.mipmap.delete_wifi,
            rightClickTwo = {
                // 删除wifi
                wifiList?.toMutableList()?.apply {
                    // Removes every entry with the shown name. When wifiList is null, nothing is
                    // written back, but the activity still finishes.
                    removeAll { it.ssid == uiWifiName.text.toString() }
                }?.also { repository.wifiList = it }
                activity?.finish()
            }
        )
        confirmBtn.text = getString(R.string.app_text164)

        pwdShowLiveData.observe(this) { pwdShow ->
            uiWifiPwd.isClearText(pwdShow)
            if (pwdShow) {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
        }

        // Starts hidden; the performClick at the end of onLazyLoad may toggle this.
        pwdShowLiveData.value = false

        // With no network name, the editable field is shown in place of the fixed label.
        if (ssid.isBlank()) {
            uiWifiName.visibility = View.GONE
            uiWifiNameCon.visibility = View.VISIBLE
        } else {
            uiWifiName.visibility = View.VISIBLE
            uiWifiNameCon.visibility = View.GONE
            uiWifiName.text = ssid
            uiWifiSsid.setText(ssid)
        }
        // Local copy so the null check smart-casts the mutable property.
        val pwd = pwd
        if (!pwd.isNullOrBlank()) {
            uiWifiPwd.setText(pwd)
            currentPwd = pwd
        }

        // Keeps uiWifiName matching the typed name, because saving and deleting read the name from
        // uiWifiName.
        uiWifiSsid.addTextChangeListener() { _, text ->
            uiWifiName.text = text
        }

        uiWifiPwd.addTextChangeListener() { _, text ->
            currentPwd = text
        }

        uiNonePwd.setOnClickListener {
            uiNonePwd.changeCheckedStatus()
            uiNonePwd.checkedObservable.value.let {
                if (it == true) {
                    uiWifiPwd.visibility = View.INVISIBLE
                    // That click reaches uiRememberPwd's handler while "none" is checked, so it
                    // only unchecks it and pwdShowLiveData stays as it was.
                    if (uiRememberPwd.checkedObservable.value == true) {
                        uiRememberPwd.performClick()
                    }
                } else {
                    uiWifiPwd.visibility = View.VISIBLE
                    // Re-checks uiRememberPwd so it matches a password that is still shown.
                    if (pwdShowLiveData.value == true) {
                        uiRememberPwd.setCheckedStatus(true)
                    }
                }
            }
        }


        // The handler sets the checked state itself. It flips both the check and the visibility
        // only while "none" is explicitly false; true or null forces it unchecked.
        uiRememberPwd.setOnClickListenerHandChangeCheckStatus() {
            uiNonePwd.checkedObservable.value.let {
                if (it == false) {
                    uiRememberPwd.changeCheckedStatus()
                    pwdShowLiveData.value = pwdShowLiveData.value != true
                } else {
                    uiRememberPwd.setCheckedStatus(false)
                }
            }
        }

        // Example: "none" false and visibility false before this call, so the click checks
        // uiRememberPwd and shows the password.
        uiRememberPwd.performClick()
    }

    /**
     * The eye icon and the text beside it both go through uiRememberPwd, so the check and the
     * visibility stay in sync.
     */
    @OnClick(R.id.input_wifi_pwd_pwd_show)
    fun onClickWifiPwdShowEye() {
        if (uiNonePwd.checkedObservable.value == false) {
            uiRememberPwd.performClick()
        }
    }

    @OnClick(R.id.input_wifi_pwd_show_text)
    fun onClickWifiPwdShowText() {
        if (uiNonePwd.checkedObservable.value == false) {
            uiRememberPwd.performClick()
        }
    }

    /**
     * Forwards to the listener set on uiNonePwd in onLazyLoad.
     */
    @OnClick(R.id.input_wifi_pwd_none)
    fun onClickWifiPwdNone() {
        uiNonePwd.performClick()
    }


    @PreventQuickOnClick(R.id.input_wifi_confirm_btn)
    fun onClickConfirmRight() {
        // With "none" checked, an empty password is stored whatever was typed.
        val currentPwd = if (uiNonePwd.checkedObservable.value == true) "" else this.currentPwd
        if (!wifiList.isNullOrEmpty()) {
            // An existing entry is changed in place, and then the same list is written back to
            // repository.wifiList.
            if (wifiList.any { it.ssid == uiWifiName.text.toString() }) {
                wifiList.firstOrNull { it.ssid == uiWifiName.text.toString() }?.also {
                    it.pwd = currentPwd
                    repository.wifiList = wifiList
                }
            } else {
                wifiList.toMutableList().apply {
                    // A new entry gets the shown name, an empty second field and the chosen
                    // password.
                    add(WifiInfo(uiWifiName.text.toString(), "", currentPwd))
                }.also {
                    repository.wifiList = it.toList()
                }
            }
        } else {
            mutableListOf<WifiInfo>().apply {
                add(WifiInfo(uiWifiName.text.toString(), "", currentPwd))
            }.also {
                repository.wifiList = it.toList()
            }
        }
        activity?.finish()
    }
}
