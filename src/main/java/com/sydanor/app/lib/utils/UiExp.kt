/*
 * Gathers Kotlin extension functions that the app's fragments and activities call for screen
 * headers and navigation. The header helpers look up fixed view ids in the fragment's view, set up
 * the status bar through ImmersionBar, fill or hide the title and right-side text or icons, and
 * wire the back button to a callback or to finishing the activity. The device-adding and scanning
 * helpers run a chain of checks before opening a screen: Bluetooth enabled, then runtime
 * permissions, then the system location provider, and only at the end of that chain hand a
 * fragment to SkipUtils. The remaining helpers switch password visibility, report blank/non-blank
 * changes of an EditText and map a network type to an icon.
 */
package com.sydanor.app.lib.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.sydanor.app.R
import com.bumptech.glide.request.target.ViewTarget
import com.sydanor.app.ui.base.BaseActivity
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.BleDiscoveryDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.device.AddDeviceGuideFragment
import com.sydanor.app.ui.page.device.AddDeviceGuideFragment2
import com.sydanor.app.ui.page.device.ble.BleDeviceSearchFragment
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.google.android.material.internal.TextWatcherAdapter
import com.gyf.immersionbar.ImmersionBar
import com.luck.picture.lib.permissions.PermissionUtil
import com.permissionx.guolindev.PermissionX

/**
 * 设置一个本粗
 */
fun TextView.setFakeBoldText(isFakeBoldText: Boolean) {
    //设置粗体
    paint.isFakeBoldText = isFakeBoldText
}

/**
 * Fills the shared header layout with a text-style right action; it must run after the fragment's
 * view exists, because every lookup goes through view and does nothing when view or an id is
 * missing.
 */
fun BaseFragment.setHeadCommonTvHeadEvent(
    title: String?, rightText: String?,
    rightClick: (() -> Unit)? = null,
    isImmersionBar: Boolean = true,
    isDarkFont: Boolean = true,
    onBackClick: (() -> Unit)? = null
) {
    // When isImmersionBar is true, ImmersionBar is set up for this fragment with dark or light
    // status bar icons per isDarkFont and the head_full_screen view as its status bar view; pass
    // false when the screen sets up its own status bar.
    if (isImmersionBar) {
        ImmersionBar.with(this).statusBarDarkFont(isDarkFont).statusBarView(
            view?.findViewById<View?>(
                R.id.head_full_screen
            )
        ).init()
    }
    // A null title sets the title view to GONE; no branch here sets it VISIBLE again, so a later
    // call with a non-null title on the same view keeps it hidden.
    view?.findViewById<TextView?>(R.id.head_title)?.let { tv ->
        if (title != null) {
            tv.text = title
        } else tv.visibility = View.GONE
    }
    // The right text is forced to normal weight; a null rightText hides it, and a click listener
    // is attached only when rightClick is given, so otherwise any listener already on the view
    // stays.
    view?.findViewById<TextView>(R.id.head_right_text)?.let { tv ->
        tv.setFakeBoldText(false)
        if (rightText != null) {
            tv.text = rightText
        } else tv.visibility = View.GONE
        if (rightClick != null) {
            tv.setOnClickListener { rightClick() }
        }
    }
    // On a back tap without onBackClick the host activity is finished; with onBackClick only the
    // callback runs, so the callback must finish or pop the screen itself if that is wanted.
    view?.findViewById<ImageView?>(R.id.head_back)?.let { tv ->
        tv.setOnClickListener {
            if (onBackClick == null) activity?.finish() else onBackClick()
        }
    }
}

/**
 * Same header setup as the text variant, but the right action is an image resource loaded with
 * Glide into head_right_iv, and the title is drawn fake-bold.
 */
fun BaseFragment.setHeadCommonIvHeadEvent(
    title: String?, rightImageRes: Int?,
    rightClick: (() -> Unit)? = null,
    isImmersionBar: Boolean = true,
    isDarkFont: Boolean = true,
    onBackClick: (() -> Unit)? = null
) {
    if (isImmersionBar) {
        ImmersionBar.with(this).statusBarDarkFont(isDarkFont).statusBarView(
            view?.findViewById<View?>(
                R.id.head_full_screen
            )
        ).init()
    }
    view?.findViewById<TextView?>(R.id.head_title)?.let { tv ->
        tv.setFakeBoldText(true)
        if (title != null) {
            tv.text = title
        } else tv.visibility = View.GONE
    }
    // Glide's into returns a target for any load, so glideTarget is null only when rightImageRes
    // is null, which is the case that hides the icon; for example rightImageRes = null gives GONE,
    // while any resource id loads and keeps the current visibility.
    view?.findViewById<ImageView?>(R.id.head_right_iv)?.let { iv ->
        val glideTarget: ViewTarget<ImageView, Drawable>? = if (rightImageRes == null) {
            null
        } else {
            GlideApp.with(iv)
                .load(rightImageRes)
                .into(iv)
        }
        if (glideTarget == null) iv.visibility = View.GONE
        if (rightClick != null) {
            iv.setOnClickListener { rightClick() }
        }
    }
    view?.findViewById<ImageView?>(R.id.head_back)?.let { tv ->
        tv.setOnClickListener { if (onBackClick == null) activity?.finish() else onBackClick() }
    }
}

/**
 * Two-icon variant: head_right_iv and head_right_iv_two are filled independently, each hidden when
 * its resource is null and each clickable only through its own callback.
 */
fun BaseFragment.setHeadCommonTwoIvHeadEvent(
    title: String?, rightImageRes: Int?, rightImageResTwo: Int?,
    rightClick: (() -> Unit)? = null,
    rightClickTwo: (() -> Unit)? = null,
    isImmersionBar: Boolean = true,
    isDarkFont: Boolean = true,
    onBackClick: (() -> Unit)? = null
) {
    if (isImmersionBar) {
        ImmersionBar.with(this).statusBarDarkFont(isDarkFont).statusBarView(
            view?.findViewById<View?>(
                R.id.head_full_screen
            )
        ).init()
    }
    view?.findViewById<TextView?>(R.id.head_title)?.let { tv ->
        if (title != null) {
            tv.text = title
        } else tv.visibility = View.GONE
    }
    view?.findViewById<ImageView?>(R.id.head_right_iv)?.let { iv ->
        val glideTarget: ViewTarget<ImageView, Drawable>? = if (rightImageRes == null) {
            null
        } else {
            GlideApp.with(iv)
                .load(rightImageRes)
                .into(iv)
        }
        if (glideTarget == null) iv.visibility = View.GONE
        if (rightClick != null) {
            iv.setOnClickListener { rightClick() }
        }
    }

    // The second icon follows the same null-means-GONE rule as the first, using rightImageResTwo
    // and rightClickTwo.
    view?.findViewById<ImageView?>(R.id.head_right_iv_two)?.let { iv ->
        val glideTarget: ViewTarget<ImageView, Drawable>? = if (rightImageResTwo == null) {
            null
        } else {
            GlideApp.with(iv)
                .load(rightImageResTwo)
                .into(iv)
        }
        if (glideTarget == null) iv.visibility = View.GONE
        if (rightClickTwo != null) {
            iv.setOnClickListener { rightClickTwo.invoke() }
        }
    }
    view?.findViewById<ImageView?>(R.id.head_back)?.let { tv ->
        tv.setOnClickListener {
            if (onBackClick == null) activity?.finish() else onBackClick()
        }
    }
}

/**
 * When finishToActivity is given, ActivityUtils unwinds to that activity class with the animation
 * flag true before SkipUtils.skip receives the fragment, so the fragment is handed over only after
 * the unwind call returns.
 */
fun BaseFragment.skipToFragment(
    fragment: BaseFragment,
    finishToActivity: Class<out Activity>? = null
) {
    if (finishToActivity != null) {
        finishToActivity(finishToActivity, true)
    }
    SkipUtils.skip(fragment)
}

/**
 * Entry to the add-device guide. For BLE it checks in order: Bluetooth enabled, location
 * permissions through requestPermission, then the system location provider, and only then opens
 * AddDeviceGuideFragment; WIFI and WIFI_BLE open their guide directly.
 */
fun BaseFragment.skipToConfigGuide(network: DeviceNetType) {
    // Types not listed, such as G24, fall to the empty else and nothing happens.
    when (network) {
        DeviceNetType.BLE -> {
            //蓝牙方式添加设备
            //先检查蓝牙是否开启
            if (BleHelper.ble.isBleEnable()) {
                // The navigation and the location-settings dialog are wired to the onDenied
                // callback of requestPermission; when the location provider is off, the dialog's
                // confirm opens the system location settings screen instead of the guide.
                requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION),onDenied = {
                    if (GPSUtils.isLocationProviderEnabled()){
                        skipToFragment(AddDeviceGuideFragment(network))

                    }else{

                        ComfirmDialog(context,null,null,
                            getString(R.string.app_text570), getString(R.string.app_text571),null,{
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }).showPopupWindow()

                    }

                }, onForwardToSettings = {
                    ComfirmDialog(context,null,null,
                        getString(R.string.add_device_fragment_text13), getResString(
                            R.string.add_device_fragment_text12
                        ),null,{
                            // shouldShowRequestPermissionRationale is true only when the user
                            // denied before without choosing not to be asked again, so a fresh
                            // request can still show the system prompt; otherwise the app detail
                            // page is opened through skipToAppDetail.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                                requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))
                            }else{
                                skipToAppDetail()
                            }
                        }).showPopupWindow()
                })
            }else{
                // With Bluetooth off, the dialog's confirm only tries to turn it on; no guide is
                // opened in this branch, so the user has to start the flow again afterwards.
                ComfirmDialog(context,null,null,
                    getString(R.string.add_device_fragment_text15), getString(
                        R.string.add_device_fragment_text16
                    ),null,{
                        // SDK_INT > 30 means API 31 or newer, where BLUETOOTH_SCAN,
                        // BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE are runtime permissions;
                        // turnOnBlueTooth runs only if PermissionX reports all three granted,
                        // while older versions call it straight away.
                        if (Build.VERSION.SDK_INT>30){
                            PermissionX.init(requireActivity()).permissions(arrayOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE
                            ).toList()).request { allGranted, _, _ ->
                                if (allGranted){
                                    BleHelper.ble.turnOnBlueTooth(activity)
                                }
                            }
                        }else{
                            BleHelper.ble.turnOnBlueTooth(activity)
                        }
                    }).showPopupWindow()
            }
        }
        // Wi-Fi based types skip every Bluetooth, permission and location check.
        DeviceNetType.WIFI -> {
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI))
        }
        DeviceNetType.WIFI_BLE -> {
            //帮助指导
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
        }
        else -> {}
    }
}

/**
 * Runs the same BLE checks and opens the same BLE guide as skipToConfigGuide; only the WIFI and
 * WIFI_BLE branches differ.
 */
fun BaseFragment.skipToConfigGuide2(network: DeviceNetType) {
    when (network) {
        DeviceNetType.BLE -> {
            //蓝牙方式添加设备
            //先检查蓝牙是否开启
            if (BleHelper.ble.isBleEnable()) {
                requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION),onDenied = {
                    if (GPSUtils.isLocationProviderEnabled()){
                        skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))

                    }else{

                        ComfirmDialog(context,null,null,
                        getString(R.string.app_text570), getString(R.string.app_text571),null,{
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }).showPopupWindow()

                    }

                }, onForwardToSettings = {
                    ComfirmDialog(context,null,null,
                        getString(R.string.add_device_fragment_text13), getResString(
                            R.string.add_device_fragment_text12
                        ),null,{
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                                requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))
                            }else{
                                skipToAppDetail()
                            }
                        }).showPopupWindow()
                })
            }else{
                ComfirmDialog(context,null,null,
                    getString(R.string.add_device_fragment_text15), getString(
                        R.string.add_device_fragment_text16
                    ),null,{
                        if (Build.VERSION.SDK_INT>30){
                            PermissionX.init(requireActivity()).permissions(arrayOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE
                            ).toList()).request { allGranted, _, _ ->
                                if (allGranted){
                                    BleHelper.ble.turnOnBlueTooth(activity)
                                }
                            }
                        }else{
                            BleHelper.ble.turnOnBlueTooth(activity)
                        }
                    }).showPopupWindow()
            }
        }
        // Here WIFI and WIFI_BLE go to AddDeviceGuideFragment2 rather than AddDeviceGuideFragment.
        DeviceNetType.WIFI -> {
            //帮助指导
            skipToFragment(AddDeviceGuideFragment2(DeviceNetType.WIFI))
        }
        DeviceNetType.WIFI_BLE -> {
            //帮助指导
            skipToFragment(AddDeviceGuideFragment2(DeviceNetType.WIFI_BLE))
        }
        else -> {}
    }
}

/**
 * Variant that asks for the two location permissions and the three Bluetooth permissions together
 * in one request on every API level, instead of asking for Bluetooth permissions only while
 * turning Bluetooth on.
 */
fun BaseFragment.skipToConfigGuideLqAndroid12(network: DeviceNetType) {
    when (network) {
        DeviceNetType.BLE -> {
            //蓝牙方式添加设备
            //先检查蓝牙是否开启
            if (BleHelper.ble.isBleEnable()) {
                //授权申请蓝牙方式
                requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
                    onDenied = {
                        if (GPSUtils.isLocationProviderEnabled()){
                            skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
                        }else{
                            ComfirmDialog(context,null,null,
                                getString(R.string.app_text570), getString(R.string.app_text571),null,{
                                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                }).showPopupWindow()
                        }

                    }, onForwardToSettings = {
                        ComfirmDialog(context,null,null,
                            getString(R.string.add_device_fragment_text13), getResString(
                                R.string.add_device_fragment_text12
                            ),null,{
                                // The settings dialog re-requests all five permissions without a
                                // rationale check; in this nested request onForwardToSettings goes
                                // straight to skipToAppDetail, so a second refusal opens the app
                                // detail page rather than another dialog.
                                requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_ADVERTISE),
                                    onDenied = {
                                        if (GPSUtils.isLocationProviderEnabled()){
                                            skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
                                        }else{
                                            ComfirmDialog(context,null,null,
                                                getString(R.string.app_text570), getString(R.string.app_text571),null,{
                                                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                                }).showPopupWindow()
                                        }
                                    }, onForwardToSettings = {
                                        skipToAppDetail()
                                    })
                            }).showPopupWindow()
                    })
            }else{
                // Bluetooth-off handling is the same as in skipToConfigGuide: turn Bluetooth on,
                // after the three Bluetooth permissions on API 31 and newer, and open nothing.
                ComfirmDialog(context,null,null,
                    getString(R.string.add_device_fragment_text15), getString(
                        R.string.add_device_fragment_text16
                    ),null,{
                        if (Build.VERSION.SDK_INT>30){
                            PermissionX.init(requireActivity()).permissions(arrayOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE
                            ).toList()).request { allGranted, _, _ ->
                                if (allGranted){
                                    BleHelper.ble.turnOnBlueTooth(activity)
                                }
                            }
                        }else{
                            BleHelper.ble.turnOnBlueTooth(activity)
                        }
                    }).showPopupWindow()
            }
        }
        DeviceNetType.WIFI -> {
            //帮助指导
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI))
        }
        DeviceNetType.WIFI_BLE -> {
            //帮助指导
            skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
        }
        else -> {}
    }
}

/**
 * Opens BleDeviceSearchFragment after the same Bluetooth, permission and location-provider checks
 * as the BLE guide; a non-null scanDevices list goes to the fragment's constructor, otherwise its
 * no-argument constructor is used.
 */
fun BaseFragment.skipToScan(scanDevices: MutableList<BleScanPkgParser>? = null) {
    if (BleHelper.ble.isBleEnable()) {
        //授权申请蓝牙方式
        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION),onDenied = {
            if (GPSUtils.isLocationProviderEnabled()){
                if (scanDevices != null) {
                    skipToFragment(BleDeviceSearchFragment(scanDevices))
                }else{
                    skipToFragment(BleDeviceSearchFragment())
                }
            }else{
                ComfirmDialog(context,null,null,
                    getString(R.string.app_text570), getString(R.string.app_text571),null,{
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }).showPopupWindow()
            }

        }, onForwardToSettings = {
            ComfirmDialog(context,null,null,
                getString(R.string.add_device_fragment_text13), getResString(
                    R.string.add_device_fragment_text12
                ),null,{
                    // Same rationale check as the guide flow: request again while the system
                    // prompt can still appear, else open the app detail page.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                    }else{
                        skipToAppDetail()
                    }
                }).showPopupWindow()
        })
    }else{
        // With Bluetooth off no scan screen is opened; the confirm only turns Bluetooth on, after
        // PermissionX grants the three Bluetooth permissions on API 31 and newer.
        ComfirmDialog(context,null,null,
            getString(R.string.add_device_fragment_text15), getString(
                R.string.add_device_fragment_text16
            ),null,{
                if (Build.VERSION.SDK_INT>30){
                    PermissionX.init(requireActivity()).permissions(arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                    ).toList()).request { allGranted, _, _ ->
                        if (allGranted){
                            BleHelper.ble.turnOnBlueTooth(activity)
                        }
                    }
                }else{
                    BleHelper.ble.turnOnBlueTooth(activity)
                }
            }).showPopupWindow()
    }
}


/**
 * Combines skipToScan's destination and scanDevices handling with the five-permission request of
 * skipToConfigGuideLqAndroid12.
 */
fun BaseFragment.skipToScanLqAndroid12(scanDevices: MutableList<BleScanPkgParser>? = null) {
    if (BleHelper.ble.isBleEnable()) {
        //授权申请蓝牙方式
        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
            onDenied = {
                if (GPSUtils.isLocationProviderEnabled()){
                    if (scanDevices != null) skipToFragment(BleDeviceSearchFragment(scanDevices))
                    else{
                        skipToFragment(BleDeviceSearchFragment())
                    }
                }else{
                    ComfirmDialog(context,null,null,
                        getString(R.string.app_text570), getString(R.string.app_text571),null,{
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }).showPopupWindow()
                }


            }, onForwardToSettings = {
                ComfirmDialog(context,null,null,
                    getString(R.string.add_device_fragment_text13), getResString(
                        R.string.add_device_fragment_text12
                    ),null,{
                        // As in skipToConfigGuideLqAndroid12, the settings dialog re-requests all
                        // five permissions without a rationale check, and a second
                        // forward-to-settings goes straight to skipToAppDetail.
                        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
                            onDenied = {
                                if (GPSUtils.isLocationProviderEnabled()){
                                    // This retry path opens BleDeviceSearchFragment, passing
                                    // scanDevices on when it is given.
                                    if (scanDevices != null) skipToFragment(BleDeviceSearchFragment(scanDevices))
                                    else skipToFragment(BleDeviceSearchFragment())
                                }else{
                                    ComfirmDialog(context,null,null,
                                        getString(R.string.app_text570), getString(R.string.app_text571),null,{
                                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                        }).showPopupWindow()
                                }
                            }, onForwardToSettings = {
                                skipToAppDetail()
                            })
                    }).showPopupWindow()
            })
    }else{
        ComfirmDialog(context,null,null,
            getString(R.string.add_device_fragment_text15), getString(
                R.string.add_device_fragment_text16
            ),null,{
                // When MarketUtils.isDomesticInit is true, BleDiscoveryDialog is shown and neither
                // PermissionX nor turnOnBlueTooth is called; otherwise the same API-level branch
                // as the other flows applies.
                if (MarketUtils.isDomesticInit) {
                    BleDiscoveryDialog(context).showPopupWindow()
                }else{ if (Build.VERSION.SDK_INT>30){
                    PermissionX.init(requireActivity()).permissions(arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                    ).toList()).request { allGranted, _, _ ->
                        if (allGranted){
                            BleHelper.ble.turnOnBlueTooth(activity)
                        }
                    }
                }else{
                    BleHelper.ble.turnOnBlueTooth(activity)
                }}
            }).showPopupWindow()
    }
}

/**
 * Unwinds to MainActivity with the animation flag true, through the fragment's finishToActivity
 * wrapper.
 */
fun BaseFragment.skipToMain() {
    finishToActivity(MainActivity::class.java, true)
}

/**
 * Activity counterpart of the fragment skipToFragment, with the same unwind-then-skip order.
 */
fun BaseActivity.skipToFragment(
    fragment: BaseFragment,
    finishToActivity: Class<out Activity>? = null
) {
    if (finishToActivity != null) {
        finishToActivity(finishToActivity, true)
    }
    SkipUtils.skip(fragment)
}

/**
 * Forwards to SkipUtils.skipToWebview; title may be null and isBackInterceptEvent defaults to
 * true, the same defaults as the activity version below.
 */
fun BaseFragment.skipToWebView(
    url: String,
    title: String? = null,
    isBackInterceptEvent: Boolean = true
) {
    SkipUtils.skipToWebview(url, title, isBackInterceptEvent)
}

fun BaseActivity.skipToWebView(
    url: String,
    title: String? = null,
    isBackInterceptEvent: Boolean = true
) {
    SkipUtils.skipToWebview(url, title, isBackInterceptEvent)
}


fun BaseFragment.skipToSetting() {
    SkipUtils.skipToSetting()
}

/**
 * Hands this fragment and 1 to PermissionUtil.goIntentSetting; the permission flows above use it
 * as the last step once asking again is not possible.
 */
fun BaseFragment.skipToAppDetail() {
    PermissionUtil.goIntentSetting(this,1)
}

/**
 * isResetData defaults to true and is passed unchanged to SkipUtils.skipToLogin; the activity
 * version below does the same.
 */
fun BaseFragment.skipToLogin(isResetData: Boolean = true) {
    SkipUtils.skipToLogin(isResetData)
}

fun BaseActivity.skipToLogin(isResetData: Boolean = true) {
    SkipUtils.skipToLogin(isResetData)
}

fun BaseActivity.skipToSetting() {
    SkipUtils.skipToSetting()
}

/**
 * Both finishToActivity wrappers default isLoadAnim to false, while skipToFragment and skipToMain
 * pass true.
 */
fun BaseFragment.finishToActivity(clazz: Class<out Activity>, isLoadAnim: Boolean = false) {
    ActivityUtils.finishToActivity(clazz, isLoadAnim)
}

fun BaseActivity.finishToActivity(clazz: Class<out Activity>, isLoadAnim: Boolean = false) {
    ActivityUtils.finishToActivity(clazz, isLoadAnim)
}

/**
 * clear = true sets TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and false sets the masked text-password
 * type. A password inputType switches a TextView to a monospace typeface, so with isDefaultLetting
 * true the typeface and letter spacing are reset afterwards; the reset must stay after the
 * inputType assignment or it would be overwritten.
 */
fun TextView.isClearText(clear: Boolean, isDefaultLetting: Boolean = true) {
    inputType = if (clear) {
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    } else {
        InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
    }
    if (isDefaultLetting) {
        typeface = Typeface.DEFAULT
        letterSpacing = 0f
    }
}

/**
 * 监听非空内容
 * @param obverse
 * Int -> 1 前面为空，后面不为空|2前面不为空，后面为空|0 正常变换
 */
fun EditText.addTextChangeListener(obverse: (Int, String) -> Unit) {
    // Reports, with the current text, 1 when the text goes from blank to non-blank, 2 when it goes
    // from non-blank to blank and 0 for any other change; blank follows isBlank, so
    // whitespace-only text counts as empty.
    addTextChangedListener(object : TextWatcherAdapter() {
        // Holds the blank state taken just before each edit; TextWatcher calls beforeTextChanged
        // ahead of onTextChanged, so the starting false is replaced before it is read.
        private var beforeIsBlack = false
        // Worked cases: "" then typing "a" gives 1; "ab" cleared to "" gives 2; "a" to "ab" gives
        // 0; " " to "  " gives 0, because both sides are blank.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // 如果前面是黑色的后面不为空则为从空开始输入
            //beforeIsBlack 前面是否为空
            if (beforeIsBlack && !s.isBlank()) obverse.invoke(1, s.toString())
            //后面是否为空
            else if (!beforeIsBlack && s.isBlank()) obverse.invoke(2, s.toString())
            else obverse.invoke(0, s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeIsBlack = s.isBlank()
        }

        // Nothing happens after the change; all reporting is done in onTextChanged.
        override fun afterTextChanged(s: Editable) {
        }
    })
}

/**
 * Maps a device network type to its mipmap icon, with WIFI_BLE sharing the Wi-Fi icon. The when
 * has no else branch, so it compiles only while these cases cover every DeviceNetType, and a new
 * type needs a branch here.
 */
fun getIconByNetType(netType: DeviceNetType): Int {
    return when (netType) {
        DeviceNetType.BLE -> R.mipmap.app_dev_type_bt
        DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> R.mipmap.app_dev_type_wifi
        DeviceNetType.G24 -> R.mipmap.app_dev_type_24g
    }
}
