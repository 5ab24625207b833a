/*
 * Collects a Wi-Fi SSID and password, saves them to the repository's wifi list keyed by SSID, and
 * then opens WifiConfigNetHelpFragment. onFirstBundleParams reads ssid, bssid and pwd from the
 * arguments before onLazyLoad sets up the views. currentPwd holds the password that confirm saves;
 * the prefill, the text listener and the no-password checkbox keep it current. pwdShowLiveData
 * drives whether the password shows as clear text, and every change to it goes through the
 * remember checkbox's click handler. On confirm the fragment navigates with the SSID, an empty
 * second argument and currentPwd.
 */
package com.sydanor.app.ui.page.other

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
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.page.device.wifi.WifiConfigNetHelpFragment

@LayoutId(R.layout.fragment_input_wifi_detail)
class NewInputWifiPwdFragment : BaseVmFragment() {

    @BindView(R.id.input_wifi_confirm_btn)
    lateinit var confirmBtn: TextView

    @BindView(R.id.input_wifi_pwd_none)
    lateinit var uiNonePwd: CheckBoxImage

    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage

    @BindView(R.id.input_wifi_pwd_wifi_ssid)
    lateinit var uiWifiSsid: EditText

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: EditText

    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiPwdShow: ImageView

    @BindView(R.id.config_wifi_name)
    lateinit var uiWifiName: TextView

    @BindView(R.id.config_wifi_no_pwd)
    lateinit var uiNOPwd: TextView

    @BindView(R.id.config_wifi_name_con)
    lateinit var uiWifiNameCon: ViewGroup

    @BindView(R.id.config_wifi_pwd)
    lateinit var uiWifiNamePwdCon: ViewGroup


    private fun isRememberPwd(): Boolean {
        return uiRememberPwd.checkedObservable.value == true
    }

    var ssid: String? = null
    var pwd: String? = null

    var bssid: String? = null

    /**
     * Whether the password field shows clear text; the observer in onLazyLoad applies it to both
     * the field and the eye icon.
     */
    private val pwdShowLiveData = MutableLiveData<Boolean>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onFirstBundleParams(bundle: Bundle) {

        // A missing ssid or bssid becomes an empty string, so the later checks against "" treat
        // absent and empty the same; pwd stays nullable.
        ssid = bundle.getString("ssid") ?: ""
        bssid = bundle.getString("bssid") ?: ""
        pwd = bundle.getString("pwd")

        // Only an exactly empty SSID closes the host activity; a blank value such as " " stays and
        // shows the editable SSID field.
        if ("" == ssid) {
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // This is the default title; it is replaced further down when an SSID was passed in.
        this.setHeadCommonTvHeadEvent(getString(R.string.app_text400104), null)

        pwdShowLiveData.observe(this, { isShow->

            uiWifiPwd.isClearText(isShow)

            if(isShow) {
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            } else{
                uiPwdShow.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
            }
        })

        // With no BSSID the no-password notice shows, and the password container is made
        // INVISIBLE, so it keeps its layout space.
        if("" == bssid) {
            uiNOPwd.visibility = View.VISIBLE
            uiWifiNamePwdCon.visibility = View.INVISIBLE
        }

        // The observer is already registered at this point, so it applies the hidden state to the
        // field and icon.
        pwdShowLiveData.value = false

        // A known SSID shows as a fixed label and hides the editable container; a blank SSID shows
        // the container so the user can type one.
        uiWifiName.let {
            if(ssid.isNullOrBlank()) {
                it.visibility = View.GONE
                uiWifiNameCon.visibility = View.VISIBLE
            } else {
                this.setHeadCommonTvHeadEvent(getString(R.string.app_text400119), null)
                it.visibility = View.VISIBLE
                uiWifiNameCon.visibility = View.GONE

                it.text = ssid
                uiWifiSsid.setText(ssid)
            }
        }

        pwd?.let {
            if(!it.isBlank()) {
                uiWifiPwd.setText(it)
                // currentPwd is set here as well because the password text listener is attached
                // only after this setText.
                currentPwd = it
            }
        }

        // Typed SSID text is copied into uiWifiName, which is the SSID that confirm reads.
        uiWifiSsid.addTextChangeListener { _, s ->
            uiWifiName.text = s
        }

        uiWifiPwd.addTextChangeListener { _, s ->
            currentPwd = s
        }

        // When checked, this hides the field, clears currentPwd and unchecks remember through its
        // handler, which forces remember off while none is checked. When unchecked, it restores
        // currentPwd from the field and rechecks remember if the password is shown, so the
        // checkbox matches the visibility.
        uiNonePwd.setOnClickListener {
            uiNonePwd.changeCheckedStatus()
            if(uiNonePwd.checkedObservable.value == true) {
                uiWifiPwd.visibility = View.INVISIBLE
                currentPwd = ""
                if(uiRememberPwd.checkedObservable.value == true) {
                    uiRememberPwd.performClick()
                }
            } else {
                uiWifiPwd.visibility = View.VISIBLE
                currentPwd = uiWifiPwd.text.toString()
                if(pwdShowLiveData.value == true) {
                    uiRememberPwd.setCheckedStatus(isChecked = true)
                }
            }
        }

        // The remember checkbox also toggles whether the password is shown
        uiRememberPwd.setOnClickListenerHandChangeCheckStatus {
            // Remember flips, and the show flag inverts, only while none reads exactly false. For
            // example, a flag of false becomes true and the password shows in clear text. A true
            // or null none value forces remember off instead.
            if(uiNonePwd.checkedObservable.value == false) {
                uiRememberPwd.changeCheckedStatus()
                pwdShowLiveData.value = pwdShowLiveData.value != true
            } else {
                uiRememberPwd.setCheckedStatus(isChecked = false)
            }
        }

        // This runs the handler once at load. If none reads false, remember becomes checked and
        // the hidden state set above turns to shown.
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

    @OnClick(R.id.input_wifi_pwd_pwd_show)
    fun onClickWifiPwdShowEye() {
        // The eye icon goes through remember's click handler, so the checkbox and the visibility
        // change together; a null none value does nothing.
        if(uiNonePwd.checkedObservable.value == false) {
            uiRememberPwd.performClick()
        }
    }

    @OnClick(R.id.input_wifi_pwd_pwd_show_text)
    fun onClickWifiPwdShowText() {
        // The text label beside the eye behaves exactly like the icon.
        if(uiNonePwd.checkedObservable.value == false) {
            uiRememberPwd.performClick()
        }
    }

    @OnClick(R.id.input_wifi_pwd_none)
    fun onClickWifiPwdNone() {
        // This triggers the listener set on uiNonePwd in onLazyLoad.
        uiNonePwd.performClick()
    }

    private var currentPwd = ""
    @PreventQuickOnClick(R.id.input_wifi_confirm_btn)
    fun onClickConfirmRight() {

        var savedList = repository.wifiList

        // A null or empty list becomes a one-entry list; a null bssid is stored as "1".
        if(savedList.isNullOrEmpty()) {
            savedList = arrayListOf<WifiInfo>().apply {

                this.add(
                    WifiInfo(
                        ssid = uiWifiName.text.toString(),
                        bssid = bssid ?: "1",
                        pwd = currentPwd
                    )
                )
            }.toList()
            repository.wifiList = savedList
        } else {
            // Entries are matched by the SSID label's text, not by BSSID.
            var saved = savedList.any { it.ssid == uiWifiName.text.toString() }

            if(saved) {
                // Only the first match is updated, by changing its pwd in place; the same list is
                // then written back so the repository setter receives the change.
                var temp = savedList.firstOrNull { it.ssid == uiWifiName.text.toString() }
                if(temp != null) {
                    temp.pwd = currentPwd


                    repository.wifiList = savedList
                }
            } else {
                // A new SSID is appended to a mutable copy, which is turned back into a read-only
                // list before it is stored.
                savedList = savedList.toMutableList().apply {
                    this.add(WifiInfo(ssid = uiWifiName.text.toString(), bssid = bssid ?: "1", pwd = currentPwd))
                }.toList()

                repository.wifiList = savedList
            }
        }

        (this as BaseFragment).skipToFragment(
            fragment = WifiConfigNetHelpFragment(
                WifiInfo(
                    uiWifiName.text.toString(),
                    "",
                    currentPwd
                )
            )
        )
    }
}
