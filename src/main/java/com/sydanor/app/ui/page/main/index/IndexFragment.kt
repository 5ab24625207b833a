/*
 * Runs the home screen: a pull-to-refresh layout whose header can open a second-level panel, a
 * three-page pager (devices, scenes, automations), and a popup flow for newly discovered BLE
 * devices. How far the header is dragged sets the view model's nav and two-level state and decides
 * whether discovery results are handled. A refresh on the device tab reloads the user's device
 * list and starts a BLE scan if none is running. Two scan listeners keep paired lists for
 * own-brand and third-party devices: compare entries that hold a last-seen time in seconds, and
 * display entries. Expiry removes the same index from both lists and from the dialog, so the pairs
 * must stay index-aligned. The lists are emptied on pause, when the bottom tab is not 0, on server
 * command 4, and while the second level is being pulled open.
 */
package com.sydanor.app.ui.page.main.index

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.getRxLifeScope
import androidx.viewpager.widget.ViewPager
import app.sydanor.app.R
import app.sydanor.app.databinding.FragmentIndexBinding
import com.alibaba.fastjson.JSON
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.repository.getWifiInfo
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToSetting
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseDBFragment
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.cview.OneRefreshHeader
import com.sydanor.app.ui.page.alert.AlertCommonDialog
import com.sydanor.app.ui.page.alert.DiscoveryDeviceDialog
import com.sydanor.app.ui.page.alert.DiscoveryDeviceToDialog
import com.sydanor.app.ui.page.alert.DiscoveryDevicesDialog
import com.sydanor.app.ui.page.alert.DiscoveryDevicesForDialog
import com.sydanor.app.ui.page.device.ProductToSearchFragment
import com.sydanor.app.ui.page.device.ThirdDevicePo
import com.sydanor.app.ui.page.device.ble.BleConfigNet2Fragment
import com.sydanor.app.ui.page.device.ble.BleDeviceSearchFragment
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.main.TwoRefreshFragment
import com.sydanor.app.ui.page.main.index.auto.CreateAutoFragment
import com.sydanor.app.ui.page.main.index.scene.SceneCreateFragment
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.WifiUtils
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_index)
class IndexFragment : BaseDBFragment<FragmentIndexBinding>() {

    /**
     * Pager pages in tab order, rebuilt on every onViewCreated; the adapter's getItem returns
     * these instances directly, so index 0, 1 and 2 are device, scene and automation.
     */
    private val fragments = mutableListOf<BaseFragment>()
    /**
     * Header for the first-level refresh; it is created and configured in onViewCreated before
     * being set on twoHeader.
     */
    private lateinit var oneRefreshHeander: OneRefreshHeader

    // 选中的tab背景
    private val tabBgSelect: Drawable by lazy {
        // Loaded once, on first use, from the application context; all three tabs share it, and
        // resetAllTab removes it from the others so only one tab shows it.
        AppInit.context.resources.getDrawable(R.drawable.bg_index_tab_select, null)
    }
    private var drawDialog: DiscoveryDeviceToDialog? = null
    /**
     * Dismissed before navigating to BLE network configuration in nextSydaNor and
     * nextSydaNorAndThird.
     */
    private var discoverDialogs: DiscoveryDevicesForDialog? = null
    /**
     * Discovery popup; the listeners remove its rows by the same index as the lists, update its
     * count and dismiss it once both compare lists are empty.
     */
    var discoverDialogsnew: DiscoveryDevicesDialog? = null
    private var myDialog: DiscoveryDeviceDialog? = null
    /**
     * The saved entry for the SSID at first access, or a new WifiInfo with an empty password; it
     * is evaluated only once, so updatePageUI later mutates it in place when the network changes.
     */
    private val wifiInfo by lazy {
        repository.getWifiInfo(WifiUtils.getSsid()) ?: WifiInfo(
            WifiUtils.getSsid(), WifiUtils.getBSSID(), ""
        )
    }

    // UI界面是否展示WiFi名称
    private var uiWifiName = false
    private var isScanSydaNor = false
    /**
     * Own-brand devices seen so far, each with a last-seen time in seconds; entry i pairs with
     * dataDiscoveryList[i] and with dialog row i.
     */
    var discoveryComparePo: MutableList<DiscoveryComparePo> = ArrayList()
    /**
     * Third-party counterpart of discoveryComparePo; entry i pairs with thridDeviceList[i] and is
     * matched by BLE address.
     */
    var discoveryThirdComparePo: MutableList<DiscoveryThirdComparePo> = ArrayList()
    private var isScanThirdDevice = false
    private var scanPkgParsers: MutableList<BleScanPkgParser> = mutableListOf()

    /**
     * initObverse runs before the pages are added, and the device tab is painted as selected at
     * the end because it is the initial page.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.vm = mainVM
        initObverse()

        // 初始化Fragment
        fragments.clear()
        fragments.add(DeviceOptionFragment())
        fragments.add(SceneFragment())
        fragments.add(AutoFragment())

        // The action depends on the current tab: 0 opens product search, 1 opens scene creation
        // and 2 opens automation creation; any other value, including null, does nothing.
        binding.indexAddDevice.setOnClickListener {
            when (mainVM.indexSelectTab.value) {
                0 -> skipToFragment(ProductToSearchFragment())
                1 -> skipToFragment(SceneCreateFragment())
                2 -> skipToFragment(CreateAutoFragment())
            }
        }
        binding.indexOpenTwoRefresh.setOnClickListener { binding.twoHeader.openTwoLevel(true) }
        binding.smartRefresh.apply {
            // A drag rate of 1 makes the header move one pixel for each pixel the finger moves.
            setDragRate(1f)
            setOnMultiListener(object : SimpleMultiListener() {
                // Recomputed on every header move; it is true once the pull reaches maxDragHeight.
                var isStartGradient: Boolean = false

                // Below maxDragHeight the main nav is shown and two-level status is off; at or
                // past it the nav is hidden and two-level status is on. For example, offset 300
                // with maxDragHeight 400 takes the first branch.
                override fun onHeaderMoving(
                    header: RefreshHeader?,
                    isDragging: Boolean,
                    percent: Float,
                    offset: Int,
                    headerHeight: Int,
                    maxDragHeight: Int
                ) {
                    super.onHeaderMoving(header, isDragging, percent, offset, headerHeight, maxDragHeight)
                    if (offset < maxDragHeight) {
                        mainVM.setTwoLevelRefreshStatus(false)
                        // 更新业务状态
                        mainVM.setMainNavStatus(true)
                        isStartGradient = false
                    } else {
                        mainVM.setTwoLevelRefreshStatus(true)
                        mainVM.setMainNavStatus(false)
                        isStartGradient = true
                    }

                    // 下拉过程中的渐变
                    if (isStartGradient) {
                        binding.twoHeaderCon.background = this@apply.resources.getDrawable(R.drawable.bg_top_gradient, activity?.theme)
                        // percent is clamped before it becomes alpha: above 9 it becomes 10 and
                        // below 0 it becomes 0, and alpha is percent times 0.1. So 1.5 gives 0.15,
                        // 5 gives 0.5 and 9.5 gives 1.0.
                        var newPercent = percent
                        if (newPercent > 9f) {
                            newPercent = 10f
                        } else if (newPercent < 0F) {
                            newPercent = 0f
                        } else if (offset < maxDragHeight) {
                            newPercent = 10f
                        }
                        binding.twoHeaderCon.alpha = newPercent * 0.1f
                        mainVM.twoLevelRefreshAlpha.value = newPercent * 0.1f
                        // While the second level is being pulled open, discovered devices are
                        // cleared and the config-net flag blocks discovery handling; the else
                        // branch lifts that block again.
                        clearDiscoveredDevices()
                        deviceDialogisCanShowForConfigNet = false
                    } else {
                        deviceDialogisCanShowForConfigNet = true
                        binding.twoHeaderCon.setBackgroundColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
                    }
                }

                override fun onHeaderStartAnimator(
                    header: RefreshHeader?,
                    footerHeight: Int,
                    maxDragHeight: Int
                ) {
                    super.onHeaderStartAnimator(header, footerHeight, maxDragHeight)
                }

                override fun onHeaderFinish(header: RefreshHeader?, success: Boolean) {
                    super.onHeaderFinish(header, success)
                }

                override fun onHeaderReleased(
                    header: RefreshHeader?,
                    headerHeight: Int,
                    maxDragHeight: Int
                ) {
                    super.onHeaderReleased(header, headerHeight, maxDragHeight)
                }

                override fun onStateChanged(
                    refreshLayout: RefreshLayout,
                    oldState: RefreshState,
                    newState: RefreshState
                ) {
                    super.onStateChanged(refreshLayout, oldState, newState)
                    // Every state transition is mirrored into twoLevelRefreshState, so observers
                    // of the view model see the same states the layout reports.
                    mainVM.twoLevelRefreshState.value = newState
                }
            })
            // This listener only records isRefreshing; the actual reload happens in the
            // indexIsRefresh observer in initObverse.
            setOnRefreshListener {
                mainVM.setIndexIsRefresh(it.isRefreshing)
            }
        }
        binding.twoHeader.apply {
            oneRefreshHeander = OneRefreshHeader(AppInit.context)
            oneRefreshHeander.setProgressResource(R.mipmap.icon_index_loading)
            oneRefreshHeander.setEnableLastTime(false)
            oneRefreshHeander.setArrowResource(R.mipmap.icon_index_arror)
            // Expresses an 80dp pull-up distance as a fraction of screen height; for example, 80dp
            // is 240px at density 3, and on a 2400px screen that gives 0.1.
            setBottomPullUpToCloseRate(ScreenUtils.dip2px(80f).toFloat() / ScreenUtils.getScreenHeight(AppInit.context).toFloat())
            // The second-level content is a TwoRefreshFragment in two_header_con; replace with a
            // class-name tag keeps a single instance when the view is recreated.
            childFragmentManager.beginTransaction()
                .replace(R.id.two_header_con, TwoRefreshFragment(), TwoRefreshFragment::class.java.name)
                .commit()
            setRefreshHeader(oneRefreshHeander)
        }
        binding.mainVp.apply {
            setCanScroll(false)
            // A limit equal to the page count (3) keeps every page attached instead of destroying
            // pages that are off screen.
            offscreenPageLimit = fragments.size
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Writing indexSelectTab triggers its observer, which repaints the tab highlight.
                override fun onPageSelected(position: Int) {
                    mainVM.indexSelectTab.value = position
                }

            })
            // With this behaviour only the visible page reaches RESUMED, and the other pages stop
            // at STARTED.
            adapter = object : FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount(): Int {
                    return fragments.size
                }

                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }
            }
        }
        // isDeviceList is one of the conditions both discovery listeners check, so discovery is
        // handled only after the device tab; the scene and auto tabs set it to false.
        binding.deviceTab.setOnClickListener {
            // 切换到设备列表Fragment
            binding.mainVp.setCurrentItem(0, true)
            selectToDevice()
            isDeviceList = true
        }
        binding.sceneTab.setOnClickListener {
            // 切换到场景列表Fragment
            binding.mainVp.setCurrentItem(1, true)
            isDeviceList = false
            selectToScene()
        }
        binding.autoTab.setOnClickListener {
            // 切换到自动化列表Fragment
            binding.mainVp.setCurrentItem(2, true)
            isDeviceList = false
            selectToAuto()
        }
        binding.indexScanCon.apply {
            setOnClickListener {
                // Opens BLE search with the current scan list only when scanDeviceList holds a
                // value; when it is null the click does nothing.
                mainVM.scanDeviceList.value?.let {
                    skipToFragment(BleDeviceSearchFragment(it))
                }
            }
        }
        binding.scanExit.setOnClickListener {
            // INVISIBLE hides the bar but keeps its layout space.
            binding.indexScanCon.visibility = View.INVISIBLE
        }
        binding.deviceTab.background = tabBgSelect
        binding.sceneTab.background = null
    }

    // 更新各类信息
    fun initObverse() {

        // indexIsRefresh has two observers: this one ends the refresh animation when the value
        // turns false.
        mainVM.indexIsRefresh.observe(viewLifecycleOwner) {
            if (!it) {
                binding.smartRefresh.finishRefresh()
            }
        }
        // This observer reloads when the value turns true, but only on tab 0; a refresh on the
        // scene or automation tab does nothing here.
        mainVM.indexIsRefresh.observe(viewLifecycleOwner) {
            when (mainVM.indexSelectTab.value) {
                0 -> if (it) {
                    // 更新设备列表
                    mainVM.updateUserDeviceList {
                        // Runs as the completion callback of the device list update, so the header
                        // closes only after the list has been fetched.
                        binding.smartRefresh.closeHeaderOrFooter()
                        InitObverseRefreshLambda(this@IndexFragment)()
                    }
                    // 开始扫描设备发现蓝牙
                    // A new scan starts only when none is running, so repeated refreshes do not
                    // restart it.
                    if (!BleHelper.ble.isScanning) {
                        BleHelper.startScan(20000)
                    }
                }
            }
        }
        mainVM.openTwoRefresh.observe(viewLifecycleOwner) {
            if (!it) {
                // Only a false value closes the second level; true values are ignored here.
                binding.twoHeader.finishTwoLevel()
            }
        }

        // Own-brand scan results. discovertyfget is cleared on entry and set again at the end, and
        // callbacks seen while it is false are ignored. The other three flags depend on
        // showDeviceDialog, pulling and pause/resume, and the selected tab.
        NetApi.addDiscovertyBleDeviceListener(viewLifecycleOwner.lifecycle) { scan ->
            if (discovertyfget && deviceDialogisCanShow && deviceDialogisCanShowForConfigNet && isDeviceList) {
                discovertyfget = false
                // Only bottom tab 0 handles results; any other bottom tab dismisses the popup and
                // empties all four lists.
                when (mainVM.currentBottomTabLv.value) {
                    0 -> {
                        if (discoveryComparePo.isEmpty() || discoveryComparePo.size <= 0) {
                            if (discoveryThirdComparePo.isEmpty() || discoveryThirdComparePo.size <= 0) {
                            }
                        }
                        // Each pass over a non-empty compare list takes the first match per entry.
                        // Example: now 1000 and timeCompare 965 give 35 > 30, so entry i is
                        // removed from the compare list, the dialog and dataDiscoveryList at the
                        // same index. The loop then breaks because removal shifts the indices, so
                        // at most one entry expires per callback.
                        if (!discoveryComparePo.isEmpty() && discoveryComparePo.size > 0) {
                            val now = System.currentTimeMillis() / 1000
                            var isAddLaunched = false
                            for (i in discoveryComparePo.indices) {
                                when {
                                    now - discoveryComparePo.get(i).timeCompare > cleartime -> {
                                        discoveryComparePo.removeAt(i)
                                        discoverDialogsnew?.toRemoveSydaNorListViews(i)
                                        discoverDialogsnew?.onUpDateSize("${discoveryComparePo.size + thridDeviceList.size}")
                                        if (discoveryComparePo.size + discoveryThirdComparePo.size == 0) {
                                            discoverDialogsnew?.dismiss()
                                        }
                                        dataDiscoveryList.removeAt(i)
                                        discoverDialogsnew?.toupSydaNorList(dataDiscoveryList)
                                        break
                                    }
                                    // A repeat sighting of a known MAC only refreshes its
                                    // last-seen time to now.
                                    discoveryComparePo.get(i).mac == scan.deviceMacByAndroid -> {
                                        discoveryComparePo.get(i).timeCompare = now
                                    }

                                    // An unbound device not yet in dataDiscoveryList is added at
                                    // most once per callback, and isAddLaunched stops later
                                    // entries from starting the same add. The model is looked up
                                    // by product id, and with no pid or no model nothing is added.
                                    // The name falls back to the literal "null" and the icon to an
                                    // empty string.
                                    !scan.isBind && !isAddLaunched ->
                                        if (dataDiscoveryList.firstOrNull { it.mac == scan.deviceMacByAndroid } == null) {
                                            isAddLaunched = true
                                            scan.productId?.let { pid ->
                                                DeviceModelManage.getDeviceModelByPid(pid)?.let { deviceModel ->
                                                    val po = DiscoveryDevicePo(
                                                        deviceModel.deviceModelName ?: "null",
                                                        scan.deviceMacByAndroid,
                                                        deviceModel.icon ?: "",
                                                        scan.deviceNetType,
                                                        scan
                                                    )
                                                    // The add runs in a coroutine launched from
                                                    // getRxLifeScope and is handed to
                                                    // DiscoveryDeviceAddLambda with the refresh layout.
                                                    // The flag on discovertyfget is re-armed before this
                                                    // coroutine finishes.
                                                    getRxLifeScope().launch {
                                                        DiscoveryDeviceAddLambda(this@IndexFragment, po, scan, binding.smartRefresh).invoke()
                                                    }
                                                }
                                            }
                                        }
                                }
                            }
                        } else if (!scan.isBind) {
                            if (dataDiscoveryList.firstOrNull { it.mac == scan.deviceMacByAndroid } == null) {
                                scan.productId?.let { pid ->
                                    DeviceModelManage.getDeviceModelByPid(pid)?.let { deviceModel ->
                                        val po = DiscoveryDevicePo(
                                            deviceModel.deviceModelName ?: "null",
                                            scan.deviceMacByAndroid,
                                            deviceModel.icon ?: "",
                                            scan.deviceNetType,
                                            scan
                                        )
                                        getRxLifeScope().launch {
                                            isScanSydaNor = false
                                            DiscoveryDeviceAddLambda(this@IndexFragment, po, scan, binding.smartRefresh).invoke()
                                        }
                                    }
                                }
                            }
                        }
                    }

                    else -> {
                        discoverDialogsnew?.dismiss()
                        dataDiscoveryList.clear()
                        discoveryComparePo.clear()
                        discoveryThirdComparePo.clear()
                        thridDeviceList.clear()
                    }
                }
                discovertyfget = true
            }
        }

        // Mirrors the own-brand listener, with its own flag discoverThirdtyfget and matching by
        // bleAddress. Candidates need a name that DeviceModelManage.isThirdDevice accepts, a name
        // other than "TT", and a non-null scan record.
        NetApi.addThirdDiscovertyBleDeviceListener(viewLifecycleOwner.lifecycle) { device, _, scanRecord ->
            if (discoverThirdtyfget && deviceDialogisCanShow && deviceDialogisCanShowForConfigNet && isDeviceList) {
                discoverThirdtyfget = false
                when (mainVM.currentBottomTabLv.value) {
                    0 -> {
                        if (!discoveryThirdComparePo.isEmpty() && discoveryThirdComparePo.size > 0) {
                            val now = System.currentTimeMillis() / 1000
                            var isThirdAddLaunched = false
                            for (i in discoveryThirdComparePo.indices) {
                                // Expiry works as for own-brand devices: a gap of more than 30
                                // seconds removes index i from the compare list, the dialog and
                                // thridDeviceList, then the loop breaks. The count passed to the
                                // dialog is the combined size of both compare lists.
                                if (now - discoveryThirdComparePo.get(i).timeCompare > cleartime) {
                                    discoveryThirdComparePo.removeAt(i)
                                    discoverDialogsnew?.toRemoveThirdListViews(i)
                                    discoverDialogsnew?.onUpDateSize("${discoveryComparePo.size + discoveryThirdComparePo.size}")
                                    if (discoveryComparePo.size + discoveryThirdComparePo.size == 0) {
                                        discoverDialogsnew?.dismiss()
                                    }
                                    thridDeviceList.removeAt(i)
                                    discoverDialogsnew?.toupThirdList(thridDeviceList)
                                    break
                                }
                                if (discoveryThirdComparePo.get(i).mac == device?.bleAddress) {
                                    discoveryThirdComparePo.get(i).timeCompare = now
                                } else if (!isThirdAddLaunched && discoveryThirdComparePo.none { it.mac == device?.bleAddress }
                                    && device?.bleName != "TT"
                                    && DeviceModelManage.isThirdDevice(device?.bleName) && scanRecord != null
                                ) {
                                    isThirdAddLaunched = true
                                    isScanThirdDevice = true
                                    // addScannedThirdDevice is launched only for a non-null
                                    // device.
                                    if (device != null) {
                                        getRxLifeScope().launch {
                                            addScannedThirdDevice(device, scanRecord, binding.smartRefresh)
                                        }
                                    }
                                }
                            }
                        } else if (device?.bleName != "TT"
                            && DeviceModelManage.isThirdDevice(device?.bleName) && scanRecord != null
                        ) {
                            isScanThirdDevice = true
                            if (device != null) {
                                getRxLifeScope().launch {
                                    addScannedThirdDevice(device, scanRecord, binding.smartRefresh)
                                }
                            }
                        }
                    }

                    else -> {
                        discoverDialogsnew?.dismiss()
                        dataDiscoveryList.clear()
                        discoveryComparePo.clear()
                        discoveryThirdComparePo.clear()
                        thridDeviceList.clear()
                    }
                }
                discoverThirdtyfget = true
            }
        }
        // The "message" entry is parsed as JSON; only cmd 4 acts, switching to Dispatchers.Main to
        // dismiss the popup and empty all four lists. This listener is tied to the fragment
        // lifecycle, while the scan listeners use the view lifecycle.
        NetApi.addServerSendMessageToClientListener2(lifecycle) { params ->
            JSON.parseObject(params["message"])?.let {
                if (it.containsKey("cmd")) {
                    it.getInteger("cmd")?.let { cmd ->
                        if (cmd == 4) {
                            viewScope.launch(Dispatchers.Main) {
                                discoverDialogsnew?.dismiss()
                                dataDiscoveryList.clear()
                                discoveryComparePo.clear()
                                discoveryThirdComparePo.clear()
                                thridDeviceList.clear()
                            }
                        }
                    }
                }
            }
        }

        // Repaints the highlight for whatever sets indexSelectTab, including the pager's
        // onPageSelected; values outside 0 to 2 leave the tabs unchanged.
        mainVM.indexSelectTab.observe(viewLifecycleOwner) {
            when (it) {
                0 -> selectToDevice()
                1 -> selectToScene()
                2 -> selectToAuto()
            }
        }
    }

    fun onClickToSetting() {
        skipToSetting()
    }

    /**
     * Each select method first resets all three tabs and then highlights one, so exactly one tab
     * keeps the selected background and white text.
     */
    private fun selectToDevice() {
        resetAllTab()
        binding.deviceTab.background = tabBgSelect
        binding.deviceTab.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
    }

    private fun selectToScene() {
        resetAllTab()
        binding.sceneTab.background = tabBgSelect
        binding.sceneTab.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
    }

    private fun selectToAuto() {
        resetAllTab()
        binding.autoTab.background = tabBgSelect
        binding.autoTab.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
    }

    /**
     * The unselected look is black text and no background.
     */
    private fun resetAllTab() {
        binding.deviceTab.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
        binding.deviceTab.background = null
        binding.sceneTab.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
        binding.sceneTab.background = null
        binding.autoTab.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
        binding.autoTab.background = null
    }

    /**
     * While the second level shows, back closes it and consumes the event; otherwise the base
     * class decides.
     */
    override fun onBackPressed(): Boolean {
        if (mainVM.twoLevelIsShowing.value == true) {
            binding.twoHeader.finishTwoLevel()
            return true
        }
        return super.onBackPressed()
    }

    var tisDialog: AlertCommonDialog? = null
    /**
     * These flags are set false while a scan callback runs and true when it finishes; callbacks
     * seen while a flag is false are ignored.
     */
    var discoverThirdtyfget = true
    var discovertyfget = true

    /**
     * Display lists for the popup, index-aligned with discoveryComparePo and
     * discoveryThirdComparePo.
     */
    val dataDiscoveryList: MutableList<DiscoveryDevicePo> = ArrayList()
    val thridDeviceList: MutableList<ThirdDevicePo> = ArrayList()

    // 发现的设备超过该秒数未再次扫描到则移除
    val cleartime: Int = 30

    /**
     * The four lists are emptied inside a launched coroutine after an empty hop to Dispatchers.IO,
     * so they are cleared later rather than before this method returns. Unlike the cmd 4 path, the
     * popup is not dismissed here.
     */
    fun clearDiscoveredDevices() {
        getRxLifeScope().launch {
            withContext(Dispatchers.IO) {
            }
            dataDiscoveryList.clear()
            discoveryComparePo.clear()
            discoveryThirdComparePo.clear()
            thridDeviceList.clear()
        }
    }

    /**
     * An empty list does nothing; otherwise the popup is dismissed and BleConfigNet2Fragment opens
     * with mode 1, the devices and the Wi-Fi info, hosted by MainActivity.
     */
    private fun nextSydaNor(configNetDevice: MutableList<BleScanPkgParser>, info: WifiInfo) {
        if (configNetDevice.isEmpty()) return
        discoverDialogs?.dismiss()
        skipToFragment(BleConfigNet2Fragment.newInstance(1, configNetDevice, info), MainActivity::class.java)
    }

    private fun nextSydaNorAndThird(configNetDevice: MutableList<BleScanPkgParser>, info: WifiInfo, listThird: MutableList<ThirdDevicePo>?) {
        // Continues when either list has entries; a null third-party list counts as empty.
        if (configNetDevice.isEmpty() && listThird.isNullOrEmpty()) {

        } else {
            discoverDialogs?.dismiss()
            skipToFragment(BleConfigNet2Fragment.newInstance(1, configNetDevice, info, listThird), MainActivity::class.java)
        }

    }

    /**
     * Starts true because the device tab is the initial page; only the device tab click sets it
     * true again.
     */
    private var isDeviceList = true
    /**
     * Runs on the UI thread and returns early if the tip is already showing. A new tip dismisses
     * itself after 10000 ms, so calling twice within 10 seconds shows only one dialog.
     */
    fun showTisDialog() {
        activity?.runOnUiThread {
            if (tisDialog?.isShowing == true) return@runOnUiThread
            tisDialog = AlertCommonDialog(
                requireContext(),
                dialogContent = getResString(R.string.app_text40016)
            ).apply {
                setBackPressEnable(true)
            }
            tisDialog?.showPopupWindow()
            getRxLifeScope().launch {
                delay(10000)
                tisDialog?.dismiss()
                tisDialog = null
            }
        }


    }

    /**
     * deviceDialogisCanShow is changed only through showDeviceDialog;
     * deviceDialogisCanShowForConfigNet is toggled by pulling the header, onResume and onPause.
     */
    var deviceDialogisCanShow = true
    var deviceDialogisCanShowForConfigNet = true
    fun showDeviceDialog(isCanShow: Boolean) {
        this.deviceDialogisCanShow = isCanShow
    }

    /**
     * With a non-blank SSID it refreshes ssid, bssid and the saved password (empty if none) and
     * returns true. With a null or blank SSID it clears bssid and password, leaves ssid as it was
     * and returns false.
     */
    private fun updatePageUI(): Boolean {
        val ssid = WifiUtils.getSsid()
        if (!ssid.isNullOrBlank()) {
            // 回显密码
            wifiInfo.pwd = repository.getWifiInfo(ssid)?.pwd ?: ""
            // 更新UI
            wifiInfo.ssid = ssid
            wifiInfo.bssid = WifiUtils.getBSSID()
            if ("" == WifiUtils.getSsid() && "" == wifiInfo.pwd) {
            }
            uiWifiName = true
        } else {
            uiWifiName = false
            wifiInfo.bssid = ""
            wifiInfo.pwd = ""
            wifiInfo.bssid = ""
        }
        return uiWifiName
    }

    override fun onResume() {
        super.onResume()
        // Lets discovery callbacks be handled again; onPause blocks them.
        deviceDialogisCanShowForConfigNet = true
    }

    override fun onPause() {
        super.onPause()
        // Pausing empties the discovery lists and blocks the listeners, so devices seen while
        // paused are not queued for later.
        clearDiscoveredDevices()
        deviceDialogisCanShowForConfigNet = false
    }

}
