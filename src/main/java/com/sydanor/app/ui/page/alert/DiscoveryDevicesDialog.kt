/*
 * Shows a bottom-sheet popup listing the devices the index page has found, and starts network
 * setup for them when the user confirms. The IndexFragment adds one row per device through the add
 * methods and passes in its own device lists through toupSydaNorList and toupThirdList. The
 * selection helpers walk uiSydaNorList by position up to dataDiscoveryList.size and read each
 * row's tag. On the right button, dianji either asks for Wi-Fi details through
 * InputWifiPwdDirectConnectionDialog or opens BleConfigNet2Fragment directly, and then the
 * fragment's discovered devices are cleared and the popup is dismissed.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.sydanor.app.R
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.page.device.ThirdDevicePo
import com.sydanor.app.ui.page.device.ble.BleConfigNet2Fragment
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.main.index.DiscoveryDevicePo
import com.sydanor.app.ui.page.main.index.IndexFragment
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.Lg
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * Bottom sheet listing discovered devices in two columns: own devices in uiSydaNorList and
 * third-party devices in uiThirdList. The selection helpers below read devices back from view
 * tags, so every row added here must carry its DiscoveryDevicePo tag.
 */
@LayoutId(R.layout.dialog_discover_index)
class DiscoveryDevicesDialog(
    context: IndexFragment,
    private val dialogTitle: String,// 对话框标题
    private val rightClickListener: () -> Unit = {},
) : BaseDialog(context) {


    @BindView(R.id.ll_dialog_ll)
    lateinit var uiSydaNorList: LinearLayout
    @BindView(R.id.ll_dialog_third)
    lateinit var uiThirdList: LinearLayout
    // Set on an outside ACTION_DOWN and cleared by any ACTION_DOWN that onInterceptTouchEvent
    // sees. An outside ACTION_UP only dismisses while it is still true.
    private var isClickOutDown = false

    @BindView(R.id.dialog_message_title)
    lateinit var titleTv: TextView

    var mttype = 0

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        popupWindow.isShowing
        titleTv.text = dialogTitle
    }

    // Adds a single-entry row, which is a ConstraintLayout according to the branches in the
    // selection helpers. The tag is the whole DiscoveryDevicePo, so both helpers take this one
    // record for the row.
    fun addSydaNorDeviceToList(po: DiscoveryDevicePo) {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_discovery_device_list_for_icon_index, null)
        view.tag = po
        val view1 = view.findViewById<ImageView>(R.id.discovery_device_list_icon);
        GlideApp.with(view1).load(po.icon).into(view1)
        uiSydaNorList.addView(view)
    }

    // Adds one row holding two entries for the same device. Child 0 is tagged with the BLE record
    // and child 1 with the Wi-Fi record. getSydaNorSelectParser2 reads child 1 and
    // getSydaNorSelectParserForBLE reads child 0, so the order must not change.
    fun addSydaNorDeviceToList2(blePo: DiscoveryDevicePo, wifiPo: DiscoveryDevicePo) {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_discovery_device_icon_index_shuan, null) as ViewGroup

        val view1 = view.getChildAt(0).findViewById<ImageView>(R.id.discovery_device_list_icon);
        view.getChildAt(0).tag = blePo
        GlideApp.with(view1).load(blePo.icon).into(view1)

        val view2 = view.getChildAt(1).findViewById<ImageView>(R.id.discovery_device_list_icon);
        view.getChildAt(1).tag = wifiPo
        GlideApp.with(view2).load(wifiPo.icon).into(view2)

        uiSydaNorList.addView(view)

        // Child 0 is hidden only after both tags are set and the row is attached, so just the
        // Wi-Fi entry shows. The BLE record stays readable through child 0's tag.
        view.getChildAt(0).visibility = View.GONE

    }

    // Third-party rows get no tag; at confirmation the devices are taken from thridDeviceList. The
    // icon is loaded only when the BLE name maps to a model and that model's produceId maps to a
    // model by pid. Otherwise the row keeps the layout's default image.
    fun addThirdDeviceToList(thirdDevice: ThirdDevicePo) {
        val deviceModelByThirdBleName = DeviceModelManage.getDeviceModelByThirdBleName(thirdDevice.bleName)
        val deviceItem: View = LayoutInflater.from(context)
            .inflate(R.layout.item_discovery_device_list_for_icon_index, null, false)
        val contImg = deviceItem.findViewById<ImageView>(R.id.discovery_device_list_icon)
        if (deviceModelByThirdBleName != null) {
            val bleThirdDevice = thirdDevice.toBleThirdDevice(deviceModelByThirdBleName)

            bleThirdDevice.produceId?.apply {
                val deviceModel = DeviceModelManage.getDeviceModelByPid(this)
                if (deviceModel != null) {
                    GlideApp.with(contImg).load(deviceModel.icon).into(contImg)
                }
            }


        }
        uiThirdList.addView(deviceItem)
    }

    // Replaces the title with the formatted resource string, putting contw into its placeholder.
    fun onUpDateSize(contw: String) {
        titleTv.text = String.format(getResString(R.string.app_text40012), contw)
    }

    // Removes a row only when index is below the child count. Any index on an empty list, or one
    // past the end, is ignored.
    fun toRemoveSydaNorListViews(index: Int) {
        if (uiSydaNorList.getChildCount() > 0 && uiSydaNorList.getChildCount() > index) {
            uiSydaNorList.removeViewAt(index)
        }
    }

    fun toRemoveThirdListViews(index: Int) {
        if (uiThirdList.getChildCount() > 0) {
            uiThirdList.removeViewAt(index)
        }
    }

    // Only the size of this list is used by the selection helpers, to bound their loop over
    // uiSydaNorList rows. The emptiness of both lists decides whether dianji does anything.
    private var dataDiscoveryList: MutableList<DiscoveryDevicePo> = ArrayList()
    private var thridDeviceList: MutableList<ThirdDevicePo> = ArrayList()

    // Stores the caller's list itself rather than a copy. The clear() calls in dianji's leftClick
    // therefore also empty the caller's list.
    fun toupThirdList(thridDeviceList: MutableList<ThirdDevicePo>) {
        this.thridDeviceList = thridDeviceList
    }

    fun toupSydaNorList(dataDiscoveryList: MutableList<DiscoveryDevicePo>) {
        this.dataDiscoveryList = dataDiscoveryList
    }

    @OnClick(R.id.tv_dialog_right)
    fun rightClick() {
        rightClickListener()
        // Navigation runs before clearDiscoveredDevices and dismiss, while the selected rows still exist.
        dianji()
        conxt.clearDiscoveredDevices()
        dismiss(true)
    }

    override fun onOutSideTouch(
        event: MotionEvent?,
        touchInMask: Boolean, isPressed: Boolean
    ): Boolean {
        Lg.d("MotionEvent-->onOutSideTouch:" + event?.action + " " + touchInMask)
        // An outside ACTION_DOWN arms the flag. A later outside ACTION_UP with the flag still set
        // clears the fragment's discovered devices and dismisses without the argument that
        // rightClick passes.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            isClickOutDown = true
        } else if (event?.action == MotionEvent.ACTION_MOVE) {

        } else if (event?.action == MotionEvent.ACTION_UP) {
            if (isClickOutDown) {
                conxt.clearDiscoveredDevices()
                dismiss()
            }
        }
        return super.onOutSideTouch(event, touchInMask, isPressed)
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onTouchEvent:" + event?.action)

        return super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        Lg.d("MotionEvent-->onInterceptTouchEvent:" + event?.action)
        // A press landing inside the popup disarms the flag, so the outside ACTION_UP branch does
        // not dismiss for it.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            isClickOutDown = false
        } else if (event?.action == MotionEvent.ACTION_MOVE) {
        } else if (event?.action == MotionEvent.ACTION_UP) {
        }
        return super.onInterceptTouchEvent(event)
    }

    // Slides the popup up from the bottom when it is shown; the dismiss animator below slides it
    // back down.
    override fun onCreateShowAnimator(): Animator? {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow();
    }

    override fun onCreateDismissAnimator(): Animator {
        val toDismiss = AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
        return toDismiss
    }


    // The hosting fragment, used to clear discovered devices, to set its config-net flag and to
    // navigate.
    var conxt: IndexFragment = context


    // Collects the Wi-Fi-side parser for each row: the tag itself for a ConstraintLayout row, or
    // child 1 of a paired LinearLayout row. For example, rows [single A, pair(bleB, wifiB)] give
    // [A.bleParse, wifiB.bleParse].
    private fun getSydaNorSelectParser2(): List<BleScanPkgParser> {
        val selectList: MutableList<BleScanPkgParser> = ArrayList()
        for (i in 0 until dataDiscoveryList.size) {
            val child = uiSydaNorList.getChildAt(i) as ViewGroup
            if (child is ConstraintLayout) {
                val po = child.tag as DiscoveryDevicePo
                selectList.add(po.bleParse)
            } else if (child is LinearLayout) {
                var po = child.getChildAt(1).tag as DiscoveryDevicePo
                selectList.add(po.bleParse)
            }
        }
        return selectList
    }

    // Collects the BLE-side parser for each row: the row's tag, or child 0 for a paired row. A
    // record is kept if its type is BLE, or if its product id resolves to a model whose exts
    // contains "1". For rows [single A typed WIFI_BLE with no such model, pair(bleB typed BLE,
    // wifiB)], the result is [bleB.bleParse].
    private fun getSydaNorSelectParserForBLE(): List<BleScanPkgParser> {
        val selectList: MutableList<BleScanPkgParser> = ArrayList()
        for (i in 0 until dataDiscoveryList.size) {
            val child = uiSydaNorList.getChildAt(i) as ViewGroup
            if (child is ConstraintLayout) {
                val po = child.tag as DiscoveryDevicePo

                if (po.deviceNetType == DeviceNetType.BLE) {
                    selectList.add(po.bleParse)

                } else {
                    val deviceModel = DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)
                    val exitsExt =
                        deviceModel?.exts != null && deviceModel?.exts!!.contains("1")
                    if (exitsExt) {
                        selectList.add(po.bleParse)
                    }
                }
            } else if (child is LinearLayout) {
                val po = child.getChildAt(0).tag as DiscoveryDevicePo
                if (po.deviceNetType == DeviceNetType.BLE) {
                    selectList.add(po.bleParse)

                } else {
                    val deviceModel = DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)
                    val exitsExt =
                        deviceModel?.exts != null && deviceModel?.exts!!.contains("1")

                    if (exitsExt) {
                        selectList.add(po.bleParse)
                    }

                }
            }
        }
        return selectList
    }


    // Does nothing when both lists are empty. Both selections are computed up front so that each
    // dialog callback uses the same snapshot.
    fun dianji() {
        if (dataDiscoveryList.isEmpty() && thridDeviceList.isEmpty()) {
            return
        }

        val canConnWifi2 = getSydaNorSelectParser2()
        val canConnWifi = getSydaNorSelectParserForBLE()

        // The Wi-Fi prompt is shown only when the Wi-Fi-side selection has at least one WIFI_BLE
        // device.
        val isHasWifi = canConnWifi2.firstOrNull { it.deviceNetType == DeviceNetType.WIFI_BLE} != null
        val isHasBle = canConnWifi.firstOrNull { it.deviceNetType == DeviceNetType.WIFI_BLE} != null


        // 判断当前选择所有的设备是否携带了wifi和ble的设备如果存在那么跨页获取wifi来配网
        if (isHasWifi) {
            // leftClick clears both row lists, both data lists and the fragment's devices.
            // rightClick continues only when it gets a non-null WifiInfo. ClickBleBtn continues
            // with the BLE-side selection and no Wi-Fi info.
            InputWifiPwdDirectConnectionDialog(
                conxt,
                leftClick = {
                    uiSydaNorList.removeAllViews()
                    uiThirdList.removeAllViews()
                    dataDiscoveryList.clear()
                    thridDeviceList.clear()
                    conxt.clearDiscoveredDevices()
                },
                rightClick = {
                    it?.let { wifiSSID ->
                        if (thridDeviceList.size > 0) {
                            // Wi-Fi credentials go with the Wi-Fi-side selection, and third-party
                            // devices are included when any exist.
                            nextSydaNorAndThird(canConnWifi2,wifiSSID, thridDeviceList)
                        } else {
                            nextSydaNor(canConnWifi2,wifiSSID)
                        }
                    }

                },
                ClickBleBtn = { // 第二种直接连接蓝牙
                    if (thridDeviceList.size > 0) {
                        // The BLE button passes the BLE-side selection with a null WifiInfo, which
                        // is the same path the no-Wi-Fi branch below takes.
                        nextSydaNorAndThird(canConnWifi,null, thridDeviceList)
                    } else {
                       nextSydaNor(canConnWifi,null)
                    }
                },
                canConnWifi.size > 0,
                2,
                indexfragment = conxt,
            ).showPopupWindow()
        } else {
            // With no WIFI_BLE device selected, the BLE selection is used, with or without
            // third-party devices.
            if (thridDeviceList.size > 0) {
                nextSydaNorAndThird(canConnWifi,null, thridDeviceList)
            } else {
                nextSydaNor(canConnWifi,null)
            }
        }
    }

    // Stops the BLE scan and sets the fragment's deviceDialogisCanShowForConfigNet flag to false
    // before switching to BleConfigNet2Fragment inside MainActivity.
    private fun nextSydaNor(configNetDevice: List<BleScanPkgParser>,wifiInfo: WifiInfo?) {
        BleHelper.getBle().stopScan()

        conxt.deviceDialogisCanShowForConfigNet = false
        conxt.skipToFragment(
            BleConfigNet2Fragment.newInstance(
                1,
                configNetDevice,
                wifiInfo
            ),
            MainActivity::class.java
        )
    }

    // Same as nextSydaNor, but also passes the third-party devices to
    // BleConfigNet2Fragment.newInstance.
    private fun nextSydaNorAndThird(configNetDevice: List<BleScanPkgParser>,wifiInfo: WifiInfo?, listThird: List<ThirdDevicePo>) {
        BleHelper.getBle().stopScan()

        conxt.deviceDialogisCanShowForConfigNet = false
        conxt.skipToFragment(
            BleConfigNet2Fragment.newInstance(
                1,
                configNetDevice,
                wifiInfo,
                listThird
            ),
            MainActivity::class.java
        )
    }

}
