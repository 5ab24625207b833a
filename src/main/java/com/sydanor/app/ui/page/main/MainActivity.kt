/*
 * Hosts the app's main screen, a ViewPager of three fragments driven by a bottom navigation bar.
 * The selected tab, the bar's visibility and the status-bar alpha all live in the shared
 * MainViewModel as LiveData, and the views follow it. initUI wires the views, and initObverse
 * subscribes to view-model and Bluetooth state. initData starts the home data load, a Bluetooth
 * scan, a delayed connection of WIFI_BLE devices, first-launch permission requests, a version
 * check and routing of the launch intent. parseIntent routes launch and later intents by their
 * "key_v1" extra, onPause refreshes any placed home-screen widgets, and dispatchTouchEvent closes
 * the two-level view after a long upward swipe.
 */
package com.sydanor.app.ui.page.main

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.rxLifeScope
import androidx.viewpager.widget.ViewPager

import app.sydanor.app.R
import app.sydanor.app.databinding.ActivityMainBinding

import com.alibaba.fastjson.JSONObject
import com.sydanor.app.AppParams
import com.sydanor.app.SydaNorApplication
import com.sydanor.app.init.AppObverseRegister
import com.sydanor.app.lib.repository.getControlDeviceId
import com.sydanor.app.lib.utils.MarketUtils
import com.sydanor.app.lib.utils.connectWifiBle
import com.sydanor.app.lib.utils.getMpaas
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.language.SpUtil
import com.sydanor.app.ui.appWidget.device.QuickControlAppWidget
import com.sydanor.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.sydanor.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.sydanor.app.ui.base.BaseDBActivity
import com.sydanor.app.ui.page.alert.UpdateAppDialog
import com.sydanor.app.ui.page.device.AddDeviceFragment
import com.sydanor.app.ui.page.main.discovery.DiscoveryFragment
import com.sydanor.app.ui.page.main.index.IndexFragment
import com.sydanor.app.ui.page.push.PushMessageFragment
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.BleHelper
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import com.mpaas.mas.adapter.api.MPDiagnose
import com.mpaas.mas.adapter.api.MPLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.activity_main)
class MainActivity : BaseDBActivity<ActivityMainBinding>() {


    /**
     * The view model is fetched on first use, and getViewModel resolves it through the store
     * returned by getViewModelStore below, which is the shared MainViewModelStoreOwner store
     * rather than one owned by this activity.
     */
    private val mainVM: MainViewModel by lazy { getViewModel(MainViewModel::class.java) }


    /**
     * The list index is the page position and also the bottom-nav child index, so the order here
     * must match the order of the nav children in the layout; the instances are built once,
     * together with the activity.
     */
    private var mMainFragments: List<Fragment> = listOf(
        IndexFragment(),
        DiscoveryFragment(),
        MyFragment()
    )


    override fun initUI() {
        super.initUI()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarView(binding.mainStatusbarView)
            .init()
        // Exposed on the application object so code outside this class can reach it; the Bluetooth
        // listener in initObverse reads it from there.
        SydaNorApplication.mainVM = mainVM


        // 绑定数据
        binding.vm = mainVM


        //底部导航栏点击事件
        val count = binding.mainNav.childCount
        (0 until count).forEach {nav->
            binding.mainNav.getChildAt(nav).setOnClickListener {
                // Tapping nav child i only sets tab i in the view model; the page change itself
                // happens in the currentBottomTabLv observer. The refresh flag is reset on every
                // tap.
                mainVM.setCurrentBottomTab(nav)
                mainVM.setIndexIsRefresh(false)
            }
        }


        //viewPager绑定
        binding.mainVp2.apply {
            setCanScroll(false)
            // getItem hands back the pre-built instances instead of creating new ones, and with
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
            // state.
            adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment = mMainFragments[position]
                override fun getCount(): Int = mMainFragments.size
            }
            addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {}

                // Mirrors page changes made by any path back into the view model, so the selected
                // tab and the shown page stay equal.
                override fun onPageSelected(position: Int) {
                    mainVM.setCurrentBottomTab(position)
                }
            })

            // With three pages, a limit of 3 keeps every page attached after it has been created.
            offscreenPageLimit = 3
        }

    }


    override fun initObverse() {
        super.initObverse()

        //注册App状态监听
        AppObverseRegister.register()
        // A false status clears the scanned device list, so devices found before the Bluetooth
        // connection dropped are no longer listed.
        NetApi.addBleStatusListener(lifecycle) { connectStatus ->
            if(!connectStatus){
                SydaNorApplication.mainVM.scanDeviceList.value = arrayListOf()
            }
        }


        //底导航栏切换ViewPage
        mainVM.currentBottomTabLv.observe(this) {
            // Passing false switches pages without the scroll animation.
            binding.mainVp2.setCurrentItem(it,false)
        }

        //是否显示底导航栏
        mainVM.mainNavStatus.observe(this){
            binding.mainNav.visibility=if(it)View.VISIBLE else View.GONE
        }

        // A second observer on the same LiveData. A hidden nav gives a fixed dark background,
        // while a shown nav resets the alpha to 1, undoing any lower value set by the
        // twoLevelRefreshAlpha observer, and uses the theme white.
        mainVM.mainNavStatus.observe(this){
            binding.mainStatusbarView.apply {
                if(!it){
                    setBackgroundColor(Color.parseColor("#181729"))
                }else{
                    setAlpha(1F)
                    setBackgroundColor( getResColor(R.color.sydanor_theme_white_FFFFFF))
                }
            }
        }

        mainVM.twoLevelRefreshAlpha.observe(this){
            // The alpha is applied only while the nav is hidden (value false or null), so the
            // status bar stays opaque whenever the nav is shown.
            if(mainVM.mainNavStatus.value!=true){
                binding.mainStatusbarView.setAlpha(it)
            }
        }

    }

    override fun initData() {
        super.initData()
        //首页的网络请求
        mainVM.onInitData()

        //启动蓝牙扫描
        BgHandler.handler.post{
            // The scan runs for 25000 ms and is started on the background handler, not the main
            // thread.
            BleHelper.startScan(25000L)
        }

        // Queued on the same background handler after the scan start, with a delay of
        // BleConstant.WIFIBLE_CONNECT_DELAY plus 100 ms; it then attempts a connection to each
        // WIFI_BLE device by its MAC address.
        BgHandler.handler.postDelayed({
            DeviceManage.forEachDevice(arrayOf(DeviceNetType.WIFI_BLE)){
                BleHelper.connectWifiBle(it.macAddress)
            }
        }, BleConstant.WIFIBLE_CONNECT_DELAY+100)


        //如果是国际化版本的话  第1次需要申请下权限
        if(!MarketUtils.isDomesticInit) {
           // A missing key returns the default "first". The flag is rewritten to "notfirst" before
           // the request, so the dialog appears on one launch only, even if the user denies it.
           var firstFlag = SpUtil.getString(this,MarketUtils.isFirstLaunchApp(),"first")
            if("first".equals(firstFlag)){

                SpUtil.saveString(this,MarketUtils.isFirstLaunchApp(),"notfirst")

                // Above API 30, that is Android 12 and later, the Bluetooth scan, connect and
                // advertise runtime permissions exist and are requested; older versions get only
                // the storage and location permissions.
                if(Build.VERSION.SDK_INT>30) {
                    requestPermission(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE
                        )
                    )
                }else{
                    requestPermission(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                }
            }
        }

        //检测是否有新版本
        rxLifeScope.launch {
             // Waits 3 seconds on the IO dispatcher before asking for version info; the
             // rxLifeScope coroutine is tied to this activity's lifecycle.
             withContext(Dispatchers.IO){
                 delay(3000)
             }
            val await = repository.getAppVersionInfo().await()
            // The update dialog appears only for a strictly higher server versionCode; an equal or
            // lower one leaves nothing to do.
            if(await.versionCode>AppUtils.appVersionCode){
                UpdateAppDialog(this@MainActivity, await).showPopupWindow()
            }
        }

        //更新ID
        tryCatch {
            repository.updateJpushRegisterId()
        }

        tryCatch {
            parseIntent(intent)
        }

        // 设置用户标识，用来对找到是哪一个mpass 人关联的
        MPLogger.setUserId(AppParams.userId);
        //初始化同步通道
        MPDiagnose.initSyncChannel(getBaseContext());

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // When the running activity receives a new intent, it is routed the same way as the launch
        // intent; a null intent is ignored.
        if(intent!=null){
            tryCatch {
                parseIntent(intent)
            }
        }

    }

private fun parseIntent(intent:Intent){
    val key_v1 = intent.getExtras()?.getString("key_v1")
    // A shortcut launch opens the device panel 400 ms later on the main looper, or shows a toast
    // if the id matches no device. A missing deviceID does nothing, and the method returns either
    // way.
    if(key_v1=="shortCutCompact"){
        intent.getExtras()?.getString("deviceID")?.let {
          var device=DeviceManage.findDeviceById(it)
            if(device!=null){
                Handler(Looper.getMainLooper()).postDelayed({
                    device!!.getMpaas()?.open()
                },400)
            } else {
                ToastUtils.show(getString(R.string.app_text1035))
            }
        }
        return
    }


    //来自系统的 长按通知图标跳转
    if(key_v1=="LongPressData") {
       // The long-press path hands every extra of the intent to AddDeviceFragment as its bundle
       // parameters.
       var fragment=AddDeviceFragment()
        intent.extras?.let { fragment.setBundleParams(it) }
        skipToFragment(fragment)
        return
    }


    // A key_v1 that contains "message_id" is parsed as a JSON push. Type 1 opens the panel of
    // payload.device_id, type 2 opens payload.url in a web view, and types 3 and 4 open the push
    // message list; any other type, or a null payload field, leads to nothing.
    if (key_v1?.contains("message_id") == true) {
        var json=JSONObject.parseObject(key_v1)
        json?.let {
           var type=it.getInteger("type")
           var payload=it.getJSONObject("payload")

            when(type){
                1->{//设备推送

                    DeviceManage.findDeviceById(payload?.getString("device_id"))?.apply {
                        this.getMpaas()?.open()
                    }
                }
                2->{//H5
                 var url=payload?.getString("url")
                 url?.let {
                     skipToWebView(it)
                 }
                }
                3,4->{//活动优惠推送
                    skipToFragment(PushMessageFragment())
                }
            }

        }

        return
    }

    //来自快捷面板的跳转
    repository.getControlDeviceId()?.apply {
        var dev=DeviceManage.findDeviceById(this)
        if(dev!=null){
            dev.getMpaas()?.open()
        }
    }
}



    override fun onStart() {
        super.onStart()
        // Ends Bluetooth network configuration every time the activity becomes visible.
        BleHelper.endConfigNet()
    }

    /**
     * Every view model requested by this activity comes from this shared store, so it outlives the
     * activity's own lifecycle.
     */
    override fun getViewModelStore(): ViewModelStore = MainViewModelStoreOwner.viewModelStore

    /**
     * Each of the three widget types is updated only when at least one instance of it is placed. A
     * "refresh" broadcast follows each check regardless of the result, so every pause sends three
     * broadcasts.
     */
    override fun onPause() {
        super.onPause()
        val appWidgetManager = AppWidgetManager.getInstance(this);
        val myAppWidget = QuickControlAppWidget()

        if(appWidgetManager.getAppWidgetIds(ComponentName(this, QuickControlAppWidget::class.java)).isNotEmpty()){
            myAppWidget.updateAppWidget(this, appWidgetManager, 0,true);
        }
        val intent = Intent()
        intent.setAction("refresh")
        sendBroadcast(intent)

        val appWidgetManager1 = AppWidgetManager.getInstance(this);
        val myAppWidget1 = GroupQuickControlAppWidget()

        if(appWidgetManager1.getAppWidgetIds(ComponentName(this, GroupQuickControlAppWidget::class.java)).isNotEmpty()){
            myAppWidget1.updateAppWidget(this, appWidgetManager1, 0,true);
        }
        val intent1 = Intent()
        intent1.setAction("refresh")
        sendBroadcast(intent1)


        val appWidgetManager2 = AppWidgetManager.getInstance(this);
        val myAppWidget2 = SceneQuickControlAppWidget()

        if(appWidgetManager2.getAppWidgetIds(ComponentName(this, SceneQuickControlAppWidget::class.java)).isNotEmpty()){
            myAppWidget2.updateAppWidget(this, appWidgetManager2, 0,true);
        }
        val intent2 = Intent()
        intent2.setAction("refresh")
        sendBroadcast(intent2)


    }




    /**
     * -1 means no press is recorded; it is reset after every release or cancel.
     */
    private var handDownPointY = -1f
    // 按下后上滑超过200dp且二楼正在显示时，关闭二楼
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val event = ev?.action
        when (event) {
            MotionEvent.ACTION_DOWN -> {
                handDownPointY = ev!!.y
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL ->  {
                // Example: press at y=1000 px, release at y=300 px, a rise of 700 px. At density
                // 2, dip2px(200) is 400 px, so 700 px exceeds it and the two-level view closes if
                // it is showing. The handDownPointY > 0 check skips releases with no recorded
                // press.
                if (handDownPointY - ev!!.y > ScreenUtils.dip2px(200F) &&
                    handDownPointY > 0 &&
                    mainVM.twoLevelIsShowing.value == true
                ) {
                    mainVM.closeTwoRefresh()
                }
                handDownPointY = -1f
            }
        }
        // The event is always passed on, so child views still get the swipe that closed the
        // two-level view.
        return super.dispatchTouchEvent(ev)
    }

}
