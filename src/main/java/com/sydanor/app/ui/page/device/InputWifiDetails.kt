/*
 * Fragment that collects a Wi-Fi network name and password, saves them in the repository's Wi-Fi
 * list and passes them to the caller's callback. onLazyLoad fills the fields from the constructor
 * values and wires the listeners. The name in uiWifiName and the password in currentPwd are what
 * the confirm handler later reads. pwdShowLiveData holds whether the password is shown as clear
 * text, and the remember box's click handler flips it, so the eye and label clicks and the final
 * performClick all toggle visibility through that box. The none box hides the password field and
 * makes the saved password empty.
 */
package com.sydanor.app.ui.page.device

import android.os.Bundle
import android.view.LayoutInflater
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
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage

@LayoutId(R.layout.fragment_input_wifi_detail)
class InputWifiDetails(
    private val ssid: String,
    private val bssid: String,
    private val pwd: String? = null,
    private val inputWifiClick: (WifiInfo) -> Unit
) : BaseVmFragment() {
    @BindView(R.id.config_wifi_no_pwd)
    lateinit var uiNOPwd: TextView

    @BindView(R.id.config_wifi_name)
    lateinit var uiWifiName: TextView

    @BindView(R.id.config_wifi_name_con)
    lateinit var uiWifiNameCon: ViewGroup

    @BindView(R.id.config_wifi_pwd)
    lateinit var uiWifiNamePwdCon: ViewGroup

    @BindView(R.id.input_wifi_pwd_wifi_ssid)
    lateinit var uiWifiSsid: EditText

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: EditText

    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiPwdShow: ImageView

    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage

    @BindView(R.id.input_wifi_pwd_none)
    lateinit var uiNonePwd: CheckBoxImage

    @BindView(R.id.input_wifi_confirm_btn)
    lateinit var confirmBtn: TextView

    private val isRememberPwd: Boolean
        get() = uiRememberPwd.checkedObservable.value == true
    /**
     * True shows the password as clear text; the observer in onLazyLoad applies it to the field
     * and to the eye icon.
     */
    private val pwdShowLiveData = MutableLiveData<Boolean>()

    /**
     * Latest password passed in or typed; onClickConfirmRight reads it unless the none box is
     * checked.
     */
    private var currentPwd: String = ""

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
        setHeadCommonTvHeadEvent(getString(R.string.app_text400104), null)
        pwdShowLiveData.observe(this) {
            uiWifiPwd.isClearText(it)

            if (it) {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
        }
        // Starts hidden; the observer above applies this value to the field and icon.
        pwdShowLiveData.value = false
        // An empty bssid shows the no-password notice and hides the password block; INVISIBLE
        // keeps the block's space in the layout.
        if ("".equals(bssid)) {
            //没有密码
            uiNOPwd.visibility = View.VISIBLE
            uiWifiNamePwdCon.visibility = View.INVISIBLE

        }
        if (ssid.isNullOrBlank()) {
            // No SSID known: let the user type it in
            uiWifiName.visibility = View.GONE
            uiWifiNameCon.visibility = View.VISIBLE
        } else {
            // A known SSID switches the header to a second title and shows the name as a label
            // instead of an edit field.
            setHeadCommonTvHeadEvent(getString(R.string.app_text400119), null)
            uiWifiName.visibility = View.VISIBLE
            uiWifiNameCon.visibility = View.GONE
            uiWifiName.text = ssid
            // The edit field is filled before its listener is attached below, so this does not
            // echo back into uiWifiName.
            uiWifiSsid.setText(ssid)
        }
        if (!pwd.isNullOrBlank()) {
            uiWifiPwd.setText(pwd)
            // Assigned by hand because the password listener is attached only afterwards.
            currentPwd = pwd
        }
        // Mirrors the typed SSID into uiWifiName, whose text is the name the confirm handler
        // saves.
        uiWifiSsid.addTextChangeListener { _, s ->
            uiWifiName.text = s
        }
        uiWifiPwd.addTextChangeListener { _, s ->
            currentPwd = s
        }
        uiNonePwd.setOnClickListener {
            uiNonePwd.changeCheckedStatus()
            // Checking none hides the field and clicks a checked remember box, whose handler sees
            // none checked and unchecks it; the visibility flag keeps its value.
            if (uiNonePwd.checkedObservable.value == true) {
                uiWifiPwd.visibility = View.INVISIBLE

                if (uiRememberPwd.checkedObservable.value == true) {
                    uiRememberPwd.performClick()
                }
            } else {
                uiWifiPwd.visibility = View.VISIBLE
                // Unchecking none re-checks the remember box while the password is still shown, so
                // the box and the visibility agree again.
                if (pwdShowLiveData.value == true) {
                    uiRememberPwd.setCheckedStatus(true)
                }
            }
        }
        uiRememberPwd.setOnClickListenerHandChangeCheckStatus {
            // Only an explicit false counts as unchecked; a null none state falls to the else
            // branch and clears the box.
            if (uiNonePwd.checkedObservable.value == false) {
                uiRememberPwd.changeCheckedStatus()

                // Flips visibility: null or false becomes true, and true becomes false.
                pwdShowLiveData.value = pwdShowLiveData.value != true
            } else {
                uiRememberPwd.setCheckedStatus(false)
            }
        }
        // Simulated click so that, with none unchecked, the box starts checked and the password
        // starts in clear text.
        uiRememberPwd.performClick()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @OnClick(R.id.input_wifi_pwd_pwd_show_eye)
    fun onClickWifiPwdShowEye() {
        // Ignored while none is checked or its state is null; otherwise toggles visibility through
        // the remember box.
        if (uiNonePwd.checkedObservable.value == false) {
            uiRememberPwd.performClick()
        }
    }

    @OnClick(R.id.input_wifi_pwd_pwd_show_text)
    fun onClickWifiPwdShowText() {
        if (uiNonePwd.checkedObservable.value == false) {
            uiRememberPwd.performClick()
        }
    }

    @OnClick(R.id.input_wifi_pwd_none)
    fun onClickWifiPwdNone() {
        // Routes through the none box's own click listener set in onLazyLoad.
        uiNonePwd.performClick()
    }

    @PreventQuickOnClick(R.id.input_wifi_confirm_btn)
    fun onClickConfirmRight() {
        // With none checked an empty password is saved, even if one was typed.
        val currentPwd = if (uiNonePwd.checkedObservable.value == true) "" else this.currentPwd
        val wifiList = repository.wifiList
        if (wifiList != null) {
            if (wifiList.size > 0) {
                // Matches on the displayed SSID; only the first entry with that name gets the new
                // password, changed in place, and the same list is written back.
                val result = wifiList.any { it.ssid == uiWifiName.text.toString() }
                if (result) {
                    val first = wifiList.firstOrNull { it.ssid == uiWifiName.text.toString() }
                    first?.pwd = currentPwd
                    repository.wifiList = wifiList
                } else {
                    // With no match a new entry with the constructor bssid is appended, e.g. [A]
                    // with name B gives [A, B].
                    val mutableList = wifiList.toMutableList()
                    mutableList.add(WifiInfo(uiWifiName.text.toString(), bssid, currentPwd))
                    repository.wifiList = mutableList.toList()
                }
            } else {
                // An empty list and a null list both end up as a one-entry list.
                repository.wifiList =
                    mutableListOf<WifiInfo>().apply {
                        add(
                            WifiInfo(
                                uiWifiName.text.toString(),
                                bssid,
                                currentPwd
                            )
                        )
                    }.toList()
            }
        } else {
            repository.wifiList =
                mutableListOf<WifiInfo>().apply {
                    add(
                        WifiInfo(
                            uiWifiName.text.toString(),
                            bssid,
                            currentPwd
                        )
                    )
                }.toList()
        }
        // The caller gets the name and password with an empty bssid, whatever bssid was stored.
        inputWifiClick.invoke(WifiInfo(uiWifiName.text.toString(), "", currentPwd))
    }
}
