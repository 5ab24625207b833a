/*
 * Collects the Wi-Fi name and password that are handed on to `WifiConfigNetHelpFragment` for
 * device network setup. On lazy load the fragment restores or looks up a `WifiInfo` record, wires
 * the password field to it, and asks for fine location permission. `refreshPageUI` runs on every
 * resume and on every network status change. It re-syncs the name and password fields with the
 * connected network and shows or hides the location warning row. On confirm, one of two validation
 * paths runs, depending on whether location permission is granted and the SSID can be read. A
 * passing path stores or removes saved credentials according to the remember box and then
 * navigates on.
 */
package com.sydanor.app.ui.page.device.wifi

import android.Manifest
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.repository.getWifiInfo
import com.sydanor.app.lib.repository.rmWifiInfo
import com.sydanor.app.lib.repository.setWifiInfo
import com.sydanor.app.lib.utils.addTextChangeListener
import com.sydanor.app.lib.utils.isClearText
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToAppDetail
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToSetting
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.CheckBoxImage
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.state.manage.net.NetType
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.sydanor.common.utils.WifiUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_input_wifi_pwd)
class InputWifiPwdFragment : BaseFragment() {
    /**
     * The one record that the fields edit and that confirm sends on. It is null only before
     * `onLazyLoad` fills it. `next` and `nextNoPermission` do nothing while it is null.
     */
    private var currentWifiInfo: WifiInfo? = null

    /**
     * Drives password visibility: true shows clear text, false masks it. Only the observer in
     * `onLazyLoad` reacts to it, and `onClickShowPwd` toggles it.
     */
    private val showPwdLiveData = MutableLiveData<Boolean>()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written as JSON under the same key that `onLazyLoad` reads back, so the typed name and
        // password survive recreation.
        outState.putString("currentWifiInfo", currentWifiInfo?.toJson())
    }

    @BindView(R.id.input_wifi_pwd_wifi_pwd)
    lateinit var uiWifiPwd: EditText

    @BindView(R.id.position_warn_text)
    lateinit var uiPositionWarn: TextView

    @BindView(R.id.input_wifi_pwd_wifi_name)
    lateinit var uiWifiName: EditText

    @BindView(R.id.input_wifi_pwd_remember_pwd)
    lateinit var uiRememberPwd: CheckBoxImage

    @BindView(R.id.input_wifi_pwd_pwd_show)
    lateinit var uiShowPwd: ImageView

    @BindView(R.id.input_wifi_pwd_switch_wifi)
    lateinit var uiSwifiWifi: ImageView

    override fun onLazyLoad() {
        super.onLazyLoad()

        // Copied into a local val so that the null check smart-casts for the `getString` call
        // below.
        val instanceState = instanceState
        if (instanceState != null) {
            currentWifiInfo =
                JSONObject.parseObject(instanceState.getString("currentWifiInfo"))
                    ?.toJavaObject(WifiInfo::class.java)
        }

        setHeadCommonTvHeadEvent(
            getString(R.string.input_wifi_pwd_fragment_title),
            null
        )

        // Keeps restored info if any, otherwise looks up credentials saved for the connected SSID.
        // When there are none, it starts from the live SSID and BSSID with an empty password.
        var wifiInfo =
            currentWifiInfo ?: repository.getWifiInfo(WifiUtils.getSsid())
        if (wifiInfo != null)
            uiRememberPwd.setCheckedStatus(true)
        else
            wifiInfo = WifiInfo(WifiUtils.getSsid(), WifiUtils.getBSSID(), "")

        currentWifiInfo = wifiInfo

        // The remember box starts checked on every load, so confirm saves the credentials unless
        // the user unchecks it.
        uiRememberPwd.setCheckedStatus(true)

        // Observed with this fragment as owner; each change switches the field's masking and the
        // eye icon together.
        showPwdLiveData.observe(this) {
            uiWifiPwd.isClearText(it)
            if (it)
                uiShowPwd.setImageResource(R.mipmap.app_input_wifi_pwd_password_accordingto)
            else
                uiShowPwd.setImageResource(R.mipmap.app_input_wifi_pwd_passwordisnotvisible)
        }
        // Every edit is written into the current record, including `setText` calls made by
        // `updateText`, so the record always matches the field.
        uiWifiPwd.addTextChangeListener { _, newText ->
            currentWifiInfo?.pwd = newText
        }
        uiWifiPwd.setText(currentWifiInfo?.pwd)

        // Set after the observer is registered so that the field starts masked with the matching
        // icon.
        showPwdLiveData.value = false

        uiRememberPwd.setOnClickListener {
            uiRememberPwd.changeCheckedStatus()
        }

        // Any network change re-runs `refreshPageUI` on the main thread. Exceptions are only
        // printed, so a failure does not stop later updates.
        NetStatusManager.addListener(lifecycle) { _, _, _ ->
            viewScope.launch(Dispatchers.Main)
            {
                try {
                    refreshPageUI()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        requestLocation()
    }

    /**
     * Two paths: without a grant or rationale, an explanation dialog comes first and its right
     * button makes the request. Otherwise the request is made at once, and the dialog only appears
     * from the trailing callback.
     */
    fun requestLocation() {
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial. In that case the dialog requests the permission; only a permanent
        // denial (forwarded to settings) leads to the app details screen.
        val checkSelfPermissionOrRationale =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        if (!checkSelfPermissionOrRationale) {
            ComfirmDialog(
                requireContext(),
                dialogContent = getString(R.string.app_text626),
                leftText = getString(R.string.app_text627),
                rightClick = {
                    requestPermission(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        {}
                    ) {
                        // In this branch `shouldShowRequestPermissionRationale` was false, so the
                        // trailing callback sends the user to the app details screen.
                        skipToAppDetail()
                    }
                }
            ).showPopupWindow()
        } else requestPermission(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            {}
        ) {
            ComfirmDialog(
                requireContext(),
                dialogContent = getString(R.string.app_text626),
                leftText = getString(R.string.app_text627),
                rightClick = {
                    val checkSelfPermissionOrRationale =
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    if (!checkSelfPermissionOrRationale) {
                        // No prompt can be shown any more, so only the app details screen can
                        // grant it. With a rationale available, `requestLocation` recurses and
                        // asks again.
                        skipToAppDetail()
                    } else requestLocation()
                }
            ).showPopupWindow()
        }
    }

    /**
     * When permission is granted and an SSID is known, the row is hidden and the name field is
     * locked. Tapping the name field then opens settings. Otherwise the name can be typed by hand
     * and a clickable permission link is shown.
     */
    private fun initPositionText() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !WifiUtils.getSsid().isNullOrBlank()) {
            (uiPositionWarn.parent as View).setVisibility(View.GONE)
            uiWifiName.isEnabled = false
            uiWifiName.setOnClickListener {
                skipToSetting()
            }
        } else {
            (uiPositionWarn.parent as View).setVisibility(View.VISIBLE)
            uiWifiName.isEnabled = true
            uiWifiName.setOnClickListener(null)

            val s = getResString(R.string.app_text623)
            val s2 = getResString(R.string.app_text624)
            // `s` has a placeholder filled with `s2`, and the span below covers the first
            // occurrence of `s2` in the result. For example, if `s2` has length 8 and starts at
            // index 10, the span is [10, 18].
            val fs = String.format(s, s2)
            var spanableInfo = SpannableString(fs)
            val clickSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Tapping the link asks for permission again: a grant hides the warning row,
                    // and the trailing callback keeps it visible and opens app details.
                    requestPermission(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        { (uiPositionWarn.parent as View).visibility = View.GONE })
                    {
                        (uiPositionWarn.parent as View).visibility = View.VISIBLE
                        skipToAppDetail()
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Link text is drawn in the theme blue without an underline, so it reads as a
                    // link inside plain text.
                    val i = getResColor(R.color.sydanor_theme_blue_548CFF)
                    ds.color = i
                    ds.isUnderlineText = false
                }
            }
            spanableInfo.setSpan(
                clickSpan,
                fs.indexOf(s2),
                fs.indexOf(s2) + s2!!.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            // Without `LinkMovementMethod`, the `TextView` does not deliver taps to the
            // `ClickableSpan`.
            uiPositionWarn.movementMethod = LinkMovementMethod.getInstance()
            uiPositionWarn.text = spanableInfo
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a network or permission change made in system settings shows up
        // on return.
        refreshPageUI()
    }

    fun refreshPageUI() {
        // On a device hotspot or without a known SSID, keep what the user typed
        if (WifiUtils.getSsid().contains("SydaNor_") || WifiUtils.getSsid().isNullOrBlank()) {
            // Copies the typed values into the record and blanks the BSSID, since the connected
            // network is not the one being configured.
            currentWifiInfo?.apply {
                this.ssid = uiWifiName.text.toString()
                this.pwd = uiWifiPwd.text.toString()
                this.bssid = ""
            }
            updateText()
            initPositionText()
            return
        }
        // The record is replaced only when the connected SSID differs from it. Returning with the
        // same network therefore keeps the typed password. For example, if the record holds SSID A
        // and the device is now on B with saved credentials, the saved B entry replaces it and the
        // box is checked.
        if (currentWifiInfo?.ssid != WifiUtils.getSsid()) {
            var wifiInfo =
                repository.getWifiInfo(WifiUtils.getSsid())
            // A found entry checks the box; when none is found, the box keeps its current state.
            if (wifiInfo != null) {
                uiRememberPwd.setCheckedStatus(true)
            } else wifiInfo = WifiInfo(WifiUtils.getSsid(), WifiUtils.getBSSID(), "")
            currentWifiInfo = wifiInfo
        }
        updateText()
        initPositionText()
    }

    private fun updateText() {
        // Overwrites both fields from the record; the password `setText` flows back through the
        // text listener with the same value.
        uiWifiName.setText(currentWifiInfo?.ssid)
        uiWifiPwd.setText(currentWifiInfo?.pwd)
    }

    @OnClick(R.id.input_wifi_pwd_pwd_show)
    fun onClickShowPwd() {
        // A null value counts as false, so the first tap shows the password.
        showPwdLiveData.value = !(showPwdLiveData.value == true)
    }

    @OnClick(R.id.input_wifi_pwd_switch_wifi)
    fun onClickSwitchWifi() {
        skipToSetting()
    }

    @OnClick(R.id.input_wifi_pwd_setting)
    fun onClickSetting() {
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    @OnClick(R.id.input_wifi_pwd_confirm)
    fun onClickConfirm() {
        val wifiName = uiWifiName.text.toString()
        val wifiPwd = uiWifiPwd.text.toString()
        // Same condition as `initPositionText`, so the path chosen here matches what the page
        // currently shows.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !WifiUtils.getSsid().isNullOrBlank()) {
            if (verify(wifiName, wifiPwd)) {
                next(wifiName, wifiPwd)
            }
        } else if (verifyNoPermission(wifiName, wifiPwd)) {
            nextNoPermission(wifiName, wifiPwd)
        }
    }

    /**
     * Checks run in order: a blank name stops with an alert; a blank password or one containing a
     * space asks for confirmation. Returns true only when all checks pass.
     */
    private fun verifyNoPermission(wifiName: String, wifiPwd: String): Boolean {
        if (wifiName.isNullOrBlank()) {
            AlertDialog(
                context,
                getString(R.string.app_text136),
                getString(R.string.app_text137),
                getString(R.string.app_text138)
            )
            {
            }.showPopupWindow()
            return false
        } else if (wifiPwd.isNullOrBlank()) {
            // The right button continues straight to `nextNoPermission`, accepting the blank
            // password. The left button clears the field.
            ComfirmDialog(
                context,
                getString(R.string.app_text139),
                getString(R.string.app_text140),
                getString(R.string.app_text141),
                getString(R.string.app_text142),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    nextNoPermission(wifiName, wifiPwd)
                }).showPopupWindow()
            return false
        } else if (wifiPwd.contains(" ")) {
            // The right button sends the password as typed, spaces included.
            ComfirmDialog(
                context,
                getString(R.string.app_text143),
                getString(R.string.app_text144),
                getString(R.string.app_text145),
                getString(R.string.app_text146),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    nextNoPermission(wifiName, wifiPwd)
                }).showPopupWindow()
            return false
        } else {
            return true
        }
    }

    /**
     * Writes the confirmed values into the record and saves or removes stored credentials under
     * the new SSID, depending on the box. It then hands the same record object to the next page.
     */
    private fun nextNoPermission(wifiName: String, wifiPwd: String) {
        currentWifiInfo?.apply {
            this.ssid = wifiName
            this.pwd = wifiPwd
            if (uiRememberPwd.checkedObservable.value == true) {
                repository.setWifiInfo(this.ssid, this)
            } else repository.rmWifiInfo(this.ssid)
            skipToFragment(WifiConfigNetHelpFragment(this))
        }
    }

    /**
     * Checks run in order: not on Wi-Fi, blank name, band warning, blank password, spaces. The
     * first failure shows its dialog and returns false.
     */
    private fun verify(wifiName: String, wifiPwd: String): Boolean {
        if (NetStatusManager.netType != NetType.WIFI) {
            AlertDialog(
                context, getString(R.string.app_text133), getString(R.string.app_text134),
                getString(R.string.app_text135)
            )
            {
                // The only button opens settings, so the user can join a Wi-Fi network first.
                skipToSetting()
            }.showPopupWindow()
            return false
        } else if (wifiName.isNullOrBlank()) {
            AlertDialog(
                context, getString(R.string.app_text136), getString(R.string.app_text137),
                getString(R.string.app_text138)
            )
            {
            }.showPopupWindow()
            return false
        } else if (!WifiUtils.getSsid().isNullOrBlank() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !WifiUtils.isG24Type()) {
            ComfirmDialog(
                context, getString(R.string.app_text581), getString(R.string.app_text582),
                getString(R.string.app_text583), getString(R.string.app_text584),
                leftClick = {
                    skipToSetting()
                },
                rightClick = {
                    next(wifiName, wifiPwd)
                },
                leftColor = getResColor(R.color.sydanor_theme_black_000000)
            ).showPopupWindow()
            return false
        } else if (wifiPwd.isNullOrBlank()) {
            // The right button accepts the blank password and continues, and the left button
            // clears the field.
            ComfirmDialog(
                context,
                getString(R.string.app_text139),
                getString(R.string.app_text140),
                getString(R.string.app_text141),
                getString(R.string.app_text142),
                leftColor = getResColor(R.color.sydanor_theme_black_000000),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    next(wifiName, wifiPwd)
                }
            ).showPopupWindow()
            return false
        } else if (wifiPwd.contains(" ")) {
            // The right button sends the password with its spaces.
            ComfirmDialog(
                context, getString(R.string.app_text143), getString(R.string.app_text144),
                getString(R.string.app_text145), getString(R.string.app_text146),
                leftClick = {
                    uiWifiPwd.text.clear()
                },
                rightClick = {
                    next(wifiName, wifiPwd)
                },
                leftColor = getResColor(R.color.sydanor_theme_black_000000)
            ).showPopupWindow()
            return false
        } else {
            return true
        }
    }

    /**
     * Uses the same save-or-remove and navigation steps as `nextNoPermission`. Saving is keyed by
     * the SSID as typed or shown, not by the one read from the system.
     */
    private fun next(wifiName: String, wifiPwd: String) {
        currentWifiInfo?.apply {
            this.ssid = wifiName
            this.pwd = wifiPwd
            if (uiRememberPwd.checkedObservable.value == true) {
                repository.setWifiInfo(this.ssid, this)
            } else repository.rmWifiInfo(this.ssid)
            skipToFragment(WifiConfigNetHelpFragment(this))
        }
    }
}
