/*
 * Shows two 4-column grids of quick-access entries and turns each tap into a device, help-page,
 * video, Bluetooth-scan or mini-app action. The upper grid holds cached quick entries whose device
 * is still known to DeviceManage, up to four, read from the end of the cache backwards. The lower
 * grid holds a single FAQ entry built in code. Both grids use the inner adapter, whose view holder
 * picks title, icon and click action from the entry's type. The two list builders also show or
 * hide their section containers, so they must run only after the views are bound, as they do from
 * onLazyLoad and from the mainVM.mainNavStatus observer.
 */
package com.sydanor.app.ui.page.main

import android.Manifest
import android.os.Build
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.mpaas.CommonThirdMpaas
import com.sydanor.app.lib.mpaas.ScanBleThirdMpaas
import com.sydanor.app.lib.repository.getQuickCache
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.lib.utils.skipToAppDetail
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseQuickAdapter
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.group.GroupSettingFragment
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.lan.ble.BleHelper
import com.hjq.toast.ToastUtils
import com.permissionx.guolindev.PermissionX
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * Second-level refresh page that holds the function shortcuts and the extended-app lists; the
 * layout id here supplies the views bound below.
 */
@LayoutId(R.layout.fragment_two_refresh)
/*
* 第二层刷新控件，用来放 功能控件以及 扩展应用的相关列表
* */
class TwoRefreshFragment : BaseVmFragment() {
    @BindView(R.id.two_refresh)
    lateinit var uiSmartRefresh: SmartRefreshLayout
    @BindView(R.id.two_refresh_list)
    lateinit var uiTwoRefresh: RecyclerView
    @BindView(R.id.two_refresh_list2)
    lateinit var uiTwoRefresh2: RecyclerView
    /**
     * Shown only when getLastNewQuicks2 returns entries, hidden with GONE otherwise.
     */
    @BindView(R.id.more_con)
    lateinit var uiMoreCon: ViewGroup

    /**
     * Toggled by getLastNewQuicks: GONE when no cached entry still maps to a known device, VISIBLE
     * otherwise.
     */
    @BindView(R.id.recent_con)
    lateinit var uiRecentCon: ViewGroup
    @BindView(R.id.head_title)
    lateinit var uiHeadTitle: TextView
    @BindView(R.id.bootom_con)
    lateinit var uiBottomCon: ViewGroup

    /**
     * Adapter for the recent-entries grid; it is refilled each time mainNavStatus turns false.
     */
    lateinit var listAdapter: TwoRefreshListAdapter
    /**
     * Adapter for the FAQ grid; it is filled once, in onLazyLoad.
     */
    lateinit var listAdapter2: TwoRefreshListAdapter
    private var firstDownY: Float = -1f

    /**
     * Builds both grids on first load and starts watching the main navigation status; the adapters
     * are lateinit, so nothing may touch them before this runs.
     */
    override fun onLazyLoad() {
        super.onLazyLoad()

        // Four columns, vertical, not reversed, so at most four recent entries fill exactly one
        // row.
        uiTwoRefresh.layoutManager =
            GridLayoutManager(uiTwoRefresh.context, 4, RecyclerView.VERTICAL, false)
        listAdapter = TwoRefreshListAdapter()
        uiTwoRefresh.adapter = listAdapter
        // setNewInstance replaces the adapter's whole list with the freshly built one instead of
        // appending to it.
        listAdapter.setNewInstance(getLastNewQuicks())

        uiTwoRefresh2.layoutManager =
            GridLayoutManager(uiTwoRefresh2.context, 4, RecyclerView.VERTICAL, false)
        listAdapter2 = TwoRefreshListAdapter()
        uiTwoRefresh2.adapter = listAdapter2
        listAdapter2.setNewInstance(getLastNewQuicks2())

        // When the status turns false, the recent list is rebuilt from the cache so that entries
        // added while the page was away appear, and the page is shown. When it turns true, the
        // page becomes INVISIBLE, which keeps its layout space, unlike GONE.
        mainVM.mainNavStatus.observe(this) {
            if (!it) {
                listAdapter.setNewInstance(getLastNewQuicks())
                view?.visibility = View.VISIBLE
            } else {
                view?.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Builds the list for the lower grid: one entry of type 3 titled FAQ, whose tap opens the help
     * web page. Its deviceId is only a label and is never looked up for type 3.
     */
    private fun getLastNewQuicks2(): MutableList<QuickModel>? {

        val quicks = repository.getQuickCache().filter {
            DeviceManage.findDeviceById(it.deviceId) != null
        }.toMutableList()
        val newQuicks = ArrayList<QuickModel>()
        if (true) {
            val faq = QuickModel()
            faq.deviceId = "FAQ"
            faq.type = 3
            faq.title = "FAQ"
            newQuicks.add(faq)

        }
        // With the FAQ entry added above, the list has one item, so the more-section container is
        // made visible.
        if (newQuicks.isEmpty()) {
            uiMoreCon.visibility = View.GONE
        } else {
            uiMoreCon.visibility = View.VISIBLE
        }
        return newQuicks

    }

    /**
     * Returns at most four cached quick entries, taken from the end of the cache in reverse order.
     * Entries whose deviceId no longer resolves in DeviceManage are dropped first, whatever their
     * type. As a side effect, it sets the visibility of the recent-section container.
     */
    private fun getLastNewQuicks(): MutableList<QuickModel>? {

        val quicks = repository.getQuickCache().filter {
            DeviceManage.findDeviceById(it.deviceId) != null
        }.toMutableList()
        val newQuicks = ArrayList<QuickModel>()
        // With six surviving entries at indices 0 to 5, the loop runs 5 downTo 2 and adds indices
        // 5, 4, 3 and 2.
        if (quicks.size > 4) {
            for (index in quicks.size - 1 downTo quicks.size - 4) {
                newQuicks.add(quicks[index])
            }
        } else {
            // With four or fewer entries, all of them are kept in reverse order; for three entries
            // that is indices 2, 1, 0. addAll copies from the reversed view into newQuicks.
            newQuicks.addAll(quicks.asReversed())
        }
        if (newQuicks.isEmpty()) {
            uiRecentCon.visibility = View.GONE
        } else {
            uiRecentCon.visibility = View.VISIBLE
        }
        return newQuicks

    }


    /**
     * This is an inner class so that its holders can use the fragment's repository, getString,
     * skipToFragment, requestPermission and loading dialogs directly.
     */
    inner class TwoRefreshListAdapter :
        ZqsBaseQuickAdapter<QuickModel, ZqsBaseViewHolder<QuickModel>>() {
        override fun onCreateDefViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ZqsBaseViewHolder<QuickModel> {
            // The item layout is inflated against the parent for layout params, but with
            // attachToRoot false, because RecyclerView attaches item views itself.
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_ui_two_refresh, parent, false)
            return object : ZqsBaseViewHolder<QuickModel>(view) {
                // The two child views are looked up once per created holder and reused on every
                // later bind.
                var uiImage: ImageView = itemView.findViewById(R.id.kj_image)
                var uiTitle: TextView = itemView.findViewById(R.id.kj_name)
                // Each bind sets the title, then the icon, then a new click listener. All three
                // read the model passed to this call, so a recycled holder never keeps the
                // previous row's action.
                override fun bind(model: QuickModel, position: Int) {
                    super.bind(model, position)

                    // For a device entry, the device's current name wins. The stored title is used
                    // only when DeviceManage no longer has the device.
                    if (model.type == 1) {
                        model.let {
                            val device = DeviceManage.findDeviceById(it.deviceId)
                            device?.let {
                                uiTitle.text = it.deviceName
                            } ?: let {
                                //如果设备已经不在了，还用以前的昵称进行提示用户
                                uiTitle.text = model.title
                            }
                        }
                    } else {
                        uiTitle.text = model.title
                    }


                    // Icons are chosen by type: 1 uses the device model icon when the device
                    // exists, and 2 to 5 use fixed mipmaps. For any other type value, no load is
                    // issued.
                    when (model.type) {
                        1 -> {
                            val device = DeviceManage.findDeviceById(model.deviceId)
                            device?.let {
                                GlideApp.with(this@TwoRefreshFragment).load(device.deviceModelIcon)
                                    .into(uiImage)
                            }
                        }
                        2 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.icon_dy_tk)
                                .into(uiImage)
                        }
                        3 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.icon_faq)
                                .into(uiImage)
                        }
                        4 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.app_third_device)
                                .into(uiImage)
                        }
                        5 -> {
                            GlideApp.with(this@TwoRefreshFragment).load(R.mipmap.icon_goto_face)
                                .into(uiImage)
                        }

                    }

                    // The device is looked up again at tap time rather than reused from bind, so a
                    // device removed after binding makes the tap do nothing.
                    itemView.setOnClickListener {
                        when (model.type) {
                            1 -> {
                                val device = DeviceManage.findDeviceById(model.deviceId)
                                device?.let {
                                    // A group device whose member list is empty is not opened.
                                    // Instead a dialog offers two actions: open the group
                                    // settings, or delete the group.
                                    if (device is GroupDevice && device.groupDevices.size == 0) {
                                        //如果是智能场景，但是当前的组内设备是空的，那么就弹窗显示提示
                                        ComfirmDialog(
                                            this@TwoRefreshListAdapter.context,
                                            getString(R.string.app_text543),
                                            getString(R.string.app_text544),
                                            getString(R.string.app_text545),
                                            null,
                                            {
                                                this@TwoRefreshFragment.skipToFragment(
                                                    GroupSettingFragment(device)
                                                )

                                            },
                                            {
                                                // rxLifeScope.launch takes the body, error, start
                                                // and finish lambdas in that order and ties the
                                                // coroutine to this fragment's lifecycle. The server
                                                // delete is awaited before the local removal, so if
                                                // the request fails the device stays in DeviceManage
                                                // and the error message is shown as a toast.
                                                this@TwoRefreshFragment.rxLifeScope.launch({
                                                    //删除网络请求的组
                                                    repository.toDeleteGroup(device.deviceId!!)
                                                        .await()
                                                    //本地执行删除
                                                    DeviceManage.rmDevice(device)
                                                    ToastUtils.show(getString(R.string.app_text546))

                                                }, {
                                                    ToastUtils.show(it.message)
                                                }, {
                                                    // The loading dialog opens when the coroutine
                                                    // starts. The finish lambda closes it whether the
                                                    // delete succeeded or failed.
                                                    showLoadingDialog()

                                                }, {

                                                    hideLoadingDialog()
                                                })

                                            },
                                            getResColor(R.color.sydanor_theme_black_000000)
                                        ).showPopupWindow()

                                        // Returning here keeps the empty group from also being
                                        // opened through mpaas below.
                                        return@setOnClickListener
                                    }

                                    // Any other device is opened through its mpaas object; when
                                    // that is null, the safe call does nothing.
                                    device.mpaas?.open()
                                }
                            }
                            2 -> {
                                SkipUtils.skipToDouyin()
                            }
                            3 -> {
                                // Opens the help address from HttpConfig in a web view titled with
                                // the help string.
                                val url = HttpConfig.helpUrl
                                SkipUtils.skipToWebview(url, getResString(R.string.app_help))
                            }
                            4 -> {
                                // With Bluetooth on, a scan first needs both location permissions.
                                // The granted callback also checks that the system location
                                // provider is enabled, because the permissions alone are not
                                // enough here.
                                if (BleHelper.ble.isBleEnable) {
                                    requestPermission(
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                        ), { perms ->
                                            if (!GPSUtils.isLocationProviderEnabled()) {
                                                //判断是否开启了定位
                                                //提示现在不能提示没权限，而是提示需要开启手机的定位权限
                                                ComfirmDialog(
                                                    this@TwoRefreshFragment.activity,
                                                    null,
                                                    null,
                                                    this@TwoRefreshFragment.getString(R.string.app_text570),
                                                    this@TwoRefreshFragment.getString(R.string.app_text571),
                                                    null,
                                                    {
                                                        // Sends the user to the system location-source
                                                        // settings. The scan is not started afterwards, so
                                                        // the user must tap the entry again.
                                                        val intent =
                                                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                                        startActivity(intent)

                                                    }).showPopupWindow()
                                                return@requestPermission
                                            }
                                            // Reached only when the location permissions are
                                            // granted and location is on.
                                            ScanBleThirdMpaas().open()

                                        }, { perms ->
                                            ComfirmDialog(
                                                this@TwoRefreshFragment.activity,
                                                null,
                                                null,
                                                this@TwoRefreshFragment.getString(R.string.add_device_fragment_text13),
                                                getResString(R.string.add_device_fragment_text12),
                                                null,
                                                {
                                                    // If the system still allows a rationale for fine
                                                    // location, the two location permissions are
                                                    // requested again. Otherwise a new request would not
                                                    // show a prompt, so the user is sent to the app's
                                                    // detail settings page.
                                                    if (shouldShowRequestPermissionRationale(
                                                            Manifest.permission.ACCESS_FINE_LOCATION
                                                        )
                                                    ) {
                                                        requestPermission(
                                                            arrayOf(
                                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                                Manifest.permission.ACCESS_COARSE_LOCATION
                                                            )
                                                        )
                                                    } else {
                                                        skipToAppDetail()
                                                        return@ComfirmDialog
                                                    }

                                                }
                                            ).showPopupWindow()
                                        }
                                    )
                                } else {
                                    // With Bluetooth off, the user is asked to turn it on before
                                    // any scan is attempted.
                                    ComfirmDialog(
                                        this@TwoRefreshListAdapter.context,
                                        null,
                                        null,
                                        this@TwoRefreshFragment.getString(R.string.add_device_fragment_text15),
                                        this@TwoRefreshFragment.getString(R.string.add_device_fragment_text16),
                                        null,
                                        {
                                            // SDK_INT greater than R means API 31 or later, where
                                            // scanning, connecting and advertising are runtime
                                            // permissions. Bluetooth is turned on only if all
                                            // three are granted; a partial grant does nothing.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                                //android 12+ 版本系统
                                                PermissionX.init(this@TwoRefreshFragment.requireActivity())
                                                    .permissions(
                                                        arrayOf(
                                                            Manifest.permission.BLUETOOTH_SCAN,
                                                            Manifest.permission.BLUETOOTH_CONNECT,
                                                            Manifest.permission.BLUETOOTH_ADVERTISE
                                                        ).toList()
                                                    )
                                                    .request { allGranted, _, _ ->
                                                        if (allGranted) {
                                                            BleHelper.ble.turnOnBlueTooth(this@TwoRefreshFragment.activity)
                                                        }
                                                    }
                                            } else {
                                                // Below API 31 these Bluetooth permissions are not
                                                // requested at runtime, so Bluetooth is turned on
                                                // directly.
                                                BleHelper.ble.turnOnBlueTooth(this@TwoRefreshFragment.activity)
                                            }
                                        }).showPopupWindow()
                                }
                            }
                            // Type 5 opens a third-party mini app with a fixed id and label
                            // through CommonThirdMpaas.
                            5 -> {
                                CommonThirdMpaas(
                                    "YOUR_MINI_APP_ID",
                                    "测肤"
                                ).open()
                            }
                        }

                    }
                }
            }
        }

    }


    /**
     * Plain mutable holder for one grid entry. title is what the grid shows whenever there is no
     * live device name. deviceId is used for the recent-list filter and the type-1 lookups. type
     * selects the icon and click branch; besides the two listed in the comment below, the adapter
     * also handles 3 (help page), 4 (Bluetooth scan) and 5 (mini app).
     */
    class QuickModel() {
        var title: String? = null
        var deviceId: String? = null

        //1是设备，2是第三方应用
        var type: Int = 1
    }


    /**
     * Closing is delegated to mainVM rather than done here. The resulting navigation status change
     * reaches the observer set up in onLazyLoad.
     */
    @OnClick(R.id.finish_refresh)
    fun onClickFinishRefresh() {
        mainVM.closeTwoRefresh()
    }


    override fun isOpenLog(): Boolean {
        return false
    }


}
