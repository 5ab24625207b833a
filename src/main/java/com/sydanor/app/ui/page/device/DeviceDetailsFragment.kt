/*
 * Shows a device's settings page. From it the user can rename the device, share it by QR code,
 * delete it, create a group for it, pin a home-screen shortcut to it and toggle control mode. The
 * page also lists the device's mini-program themes and third-party voice-assistant links. The
 * Device comes from a constructor, or after recreation from the deviceId saved in
 * onSaveInstanceState and looked up in DeviceManage during onViewCreated. onViewCreated sets which
 * panels are visible, then a coroutine loads fresh device info and fills the theme list, while
 * onResume compares firmware versions to show the update mark.
 */
package com.sydanor.app.ui.page.device

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import app.sydanor.app.R
import com.alipay.mobile.nebula.provider.H5AppProvider
import com.alipay.mobile.nebula.util.H5Utils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sydanor.app.lib.adapter.HorizontalScrollAdapter
import com.sydanor.app.lib.adapter.ItemBean
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.DeviceInfoPo
import com.sydanor.app.lib.http.pojo.DeviceModelV2Po
import com.sydanor.app.lib.repository.closeControlDeviceModel
import com.sydanor.app.lib.repository.getControlDeviceId
import com.sydanor.app.lib.repository.openControlDeviceModel
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.isNetGateway
import com.sydanor.app.lib.utils.isNetType
import com.sydanor.app.lib.utils.isShareDevice
import com.sydanor.app.lib.utils.isZigBeeOfflineSubDevice
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToMain
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.verifyDeviceName
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.shortcut.MyReceiver
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.base.ZqsBaseViewHolder
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.alert.EditDialog
import com.sydanor.app.ui.page.alert.ShareItDialog
import com.sydanor.app.ui.page.group.AddGroupFragment
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.sydanor.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.sydanor.app.ui.page.thirdverify.google.custom.GoogleBindSuccessFragment
import com.sydanor.app.ui.page.thirdverify.google.custom.GoogleLoginFragment
import com.sydanor.common.utils.getResDrawable
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.convert.BeanConvert
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.ZigBeeDevice
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.hjq.toast.ToastUtils
import com.viewpagerindicator.CirclePageIndicator
import java.util.Locale
import kotlin.math.max

/**
 * Fragment for one device; it also listens for clicks on the third-party pager and implements
 * Parcelable, though only compareVersions goes through the parcel.
 */
@LayoutId(R.layout.fragment_device_details)
class DeviceDetailsFragment() : BaseVmFragment(), HorizontalScrollAdapter.OnItemClickListener,
    Parcelable {

    /**
     * The device this page acts on; most handlers dereference it with !!, so it must be set by the
     * Device constructor or restored in onViewCreated before they run.
     */
    var device: Device? = null

    @BindView(R.id.tv_device_name)
    lateinit var tvDeviceName: TextView

    /**
     * Third-party assistant panel; onViewCreated hides it for BLE and G24 devices and for ZigBee
     * devices whose parent fails isNetType.
     */
    @BindView(R.id.ll_third_party)
    lateinit var uillThirdParty: LinearLayout

    /**
     * A ViewPager, not a scroll view: each page is one list of ItemBean built by initData, and
     * circleIndicator follows its pages.
     */
    @BindView(R.id.horizontalScrollView)
    lateinit var horizontalScrollView: ViewPager

    @BindView(R.id.tv_applet_version)
    lateinit var tvAppletPanel: TextView

    @BindView(R.id.circleIndicator)
    lateinit var circleIndicator: CirclePageIndicator

    @BindView(R.id.control_status)
    lateinit var uiControlStatus: TextView

    /**
     * Update mark, made visible in onResume only when the server's firmware code is greater than
     * the device's.
     */
    @BindView(R.id.tv_version)
    lateinit var uiVersion: TextView

    /**
     * Theme adapter, created in initDeviceList once device info has loaded; null until then.
     */
    var listAdapter: MiniProgramTheme? = null

    /**
     * Model found by product id in initDeviceList; its mpass list feeds the theme adapter.
     */
    var devicemodel: DeviceModelV2Po.DeviceModel? = null

    /**
     * 是否有新版本
     */
    var compareVersions: Boolean = false

    /**
     * Rebuilds the fragment from a parcel; only compareVersions is read, so device stays null here
     * and must come from saved state.
     */
    constructor(parcel: Parcel) : this() {

        compareVersions = parcel.readByte() != 0.toByte()
    }

    /**
     * Usual entry point: callers pass the device to show, as onClickEditListener does.
     */
    constructor(devices: Device) : this() {
        device = devices
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id goes into the bundle; onViewCreated looks the Device up again in
        // DeviceManage.
        outState.putString("deviceId", device?.deviceId)
    }

    private var rvMiniProgramTheme: RecyclerView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeadCommonTvHeadEvent(getString(R.string.app_text1005), null)
        savedInstanceState?.let {
            // If the saved id no longer matches a managed device, the field keeps the value it
            // already had.
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let { data ->
                device = data
            }
        }
        // Found by id here rather than through BindView; initDeviceList skips its list setup when
        // this is null.
        rvMiniProgramTheme = view.findViewById(R.id.rv_mini_program_theme)
        // The pager is filled before visibility is decided, so the panel has content whichever
        // branch below runs.
        initThirdParty()
        if (device != null) {
            //        蓝牙设备不需要显示第三方相关数据
            if (device!!.deviceNetType == DeviceNetType.BLE) {
                uillThirdParty.visibility = View.GONE
            } else if (device!!.deviceNetType == DeviceNetType.G24) {
                uillThirdParty.visibility = View.GONE
            } else {
                uillThirdParty.visibility = View.VISIBLE
            }

            // Runs after the net-type check and can only hide the panel, never show it again.
            if (device is ZigBeeDevice) {
                val p = (device as ZigBeeDevice).parentDevice
                if (p != null && !p.isNetType()) {
                    uillThirdParty.visibility = View.GONE
                }
            }

            //网关设备隐藏创建群组和分享设备
            if (device!!.isNetGateway()) {
                view.findViewById<View>(R.id.cl_create_group).visibility = View.GONE
                view.findViewById<View>(R.id.cl_shared_equipment).visibility = View.GONE
            }
        } else {
            activity?.finish()
        }
        rxLifeScope.launch({
            // The fetched info is copied into the existing Device object with BeanConvert, so
            // holders of the same object see the new fields; name, applet version and theme list
            // are then refreshed from it.
            repository.getDviceInfo(device!!.deviceId.toString())
                .await()
                .let {
                    //更新最新设备信息
                    BeanConvert().assign(device, it)
                    tvDeviceName.text = it.deviceName
                    val provider =
                        H5Utils.getProvider(H5AppProvider::class.java.name) as H5AppProvider
                    // The applet version comes from the H5 app provider's record for the device's
                    // mpassUrl, not from the device info itself.
                    val appInfo = provider.getAppInfo(it.mpassUrl)
                    tvAppletPanel.text =
                        "(${getString(R.string.app_text1004)}${appInfo.version})"
                    initDeviceList(it)
                }
        })
        // A stored control-mode device id that no longer resolves in DeviceManage is cleared; if
        // it names this device, the status label shows it is under control.
        repository.getControlDeviceId()?.let {
            val ctrlDev = DeviceManage.findDeviceById(it)
            if (ctrlDev == null) {
                repository.closeControlDeviceModel()
            } else {
                if (device?.deviceId == ctrlDev.deviceId) {
                    uiControlStatus.text = getResString(R.string.app_text595)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //本地单节点蓝牙
        if (device is SingleBleDevice && device!!.deviceNetType == DeviceNetType.BLE) {
            val dev = device as SingleBleDevice?
            val cmd =
                dev!!.reqCmdToBlePkg(dev.getBleToDeviceSearchDeviceInfoCmd0())
            NetApi.bleSender?.sendMessage(BleLockMessage(cmd, dev.bleDevice, 0))
        }
        rxLifeScope.launch({
            // Fetches the latest firmware for the product id and compares both through
            // getFwVerCode. Example: device "1.2.3" gives 10203, server "1.3.0" gives 10300, the
            // difference 97 is above 0, so the mark shows. An unparseable current version gives
            // -1, so any parseable server version shows the mark.
            repository
                .getFirmwareVerInfo(device!!.produceId!!)
                .await()
                .let { fwVInfo ->
                    val curFwVer = getFwVerCode(device!!.firmwareVersion)
                    val lstFwVer = getFwVerCode(fwVInfo.firmwareVersion)
                    if (lstFwVer - curFwVer > 0) {
                        compareVersions = true
                        uiVersion.visibility = View.VISIBLE

                    } else {
                        compareVersions = false
                        uiVersion.visibility = View.GONE
                    }
                }
        })
    }

    /**
     * 初始化第三方
     */
    @SuppressLint("CheckResult")
    fun initThirdParty() {
        // Splits the eight items into two pages: the first 4 and the remaining 4.
        val mShowData = initData(4)
        val adapter = context?.let {
            HorizontalScrollAdapter(it, mShowData)
        }
        horizontalScrollView.adapter = adapter
        circleIndicator.setViewPager(horizontalScrollView)
        // Item clicks land in onItemClick with the ItemBean's third value passed as vide.
        adapter?.setItemClickListener(this)
    }

    /**
     * 数据列表初始化
     */
    private fun initData(pagesize: Int): MutableList<MutableList<ItemBean>> {
        // The third ItemBean argument is the id onItemClick switches on; list order only sets
        // where each tile appears, e.g. id 7 is third on the first page.
        val itemList: MutableList<ItemBean> = ArrayList()
        itemList.add(
            ItemBean(
                R.mipmap.app_my_alexa3,
                R.string.my_fragment_alexa,
                0
            )
        )
        itemList.add(
            ItemBean(
                R.mipmap.app_my_assistant3,
                R.string.my_fragment_google_assistance,
                1
            )
        )
        itemList.add(
            ItemBean(
                R.mipmap.app_my_smartthings,
                R.string.app_text1041,
                7
            )
        )
        itemList.add(ItemBean(R.mipmap.alice, R.string.app_text1038, 5))
        itemList.add(ItemBean(R.mipmap.hass, R.string.app_text1039, 6))
        itemList.add(ItemBean(R.mipmap.app_my_tt3, R.string.my_fragment_tmall, 2))
        itemList.add(ItemBean(R.mipmap.app_my_mi3, R.string.my_fragment_mi, 3))
        itemList.add(ItemBean(R.mipmap.app_my_baidu3, R.string.my_fragment_baidu, 4))
        val hs: MutableList<MutableList<ItemBean>> = ArrayList()
        // subList returns views backed by itemList, not copies; pagesize must not exceed
        // itemList.size, 8 here, or subList throws.
        val mShowData1 = itemList.subList(0, pagesize)
        val mShowData2 = itemList.subList(pagesize, itemList.size)
        hs.add(mShowData1)
        hs.add(mShowData2)
        return hs
    }

    /**
     * Dispatches on vide, the item id from initData. Ids 0 and 1 choose between the bind-success
     * and login pages from the cached user info, falling back to login when that info is null; ids
     * 2 to 7 open a web view with a URL from HttpConfig.
     */
    override fun onItemClick(position: Int, vide: Int) {
        when (vide) {
            0 -> {
                val userPo = mainVM.userInfos.value
                if (userPo != null) {
                    if (userPo.isLinkAlexa) {
                        skipToFragment(AmazonBindSuccessFragment())
                    } else {
                        skipToFragment(AmazonLoginFragment())
                    }
                } else {
                    skipToFragment(AmazonLoginFragment())
                }
            }
            1 -> {
                val userPo = mainVM.userInfos.value
                if (userPo != null) {
                    // Google counts as linked when linkedOauthClient contains the substring "10"
                    // anywhere.
                    if (userPo.linkedOauthClient.indexOf("10") != -1) {
                        skipToFragment(GoogleBindSuccessFragment())
                    } else {
                        skipToFragment(GoogleLoginFragment())
                    }
                } else {
                    skipToFragment(GoogleLoginFragment())
                }
            }
            2 ->
                skipToWebView(HttpConfig.tiaoMaoAiUrl, getResString(R.string.my_fragment_tmall))
            3 ->
                skipToWebView(HttpConfig.xiaoMiAiUrl, getResString(R.string.my_fragment_mi))

            4 ->
                skipToWebView(HttpConfig.baiDuAiUrl, getResString(R.string.my_fragment_baidu))

            5 ->
                skipToWebView(HttpConfig.alice, getString(R.string.app_text1038))

            6 ->
                skipToWebView(HttpConfig.hass, getString(R.string.app_text1039))

            7 ->
                skipToWebView(HttpConfig.smartthings, getString(R.string.app_text1041))
        }
    }


    /**
     * Opens a new details page for the same device through SkipUtils.
     */
    val onClickEditListener: () -> Unit = {
        SkipUtils.skip(DeviceDetailsFragment(device!!))
    }

    @PreventQuickOnClick(R.id.ll_device_name)
    fun onClickName() {
        // Renaming is refused with a toast for ZigBee devices that isZigBeeOfflineSubDevice
        // reports.
        if (device is ZigBeeDevice && device!!.isZigBeeOfflineSubDevice()) {
            ToastUtils.show(getString(R.string.app_text2127))
        } else {
            EditDialog(this,
                null,
                null,
                getString(R.string.user_info_fragment_text9),
                null,
                {
                    // verifyDeviceName returns a message for a rejected name, shown as a toast;
                    // null means the name passed, so the rename request is launched with the
                    // name-loading callbacks.
                    verifyDeviceName(it)?.let {
                        ToastUtils.show(it)
                    } ?: run {
                        rxLifeScope.launch({ ToDeviceDetails(this@DeviceDetailsFragment, it).run() },
                            null,
                            NameShowLoading(this),
                            NameHideLoading(this)
                        )
                    }
                },
                content = device!!.deviceName
            )
                .showPopupWindow()
        }
    }

    @PreventQuickOnClick(R.id.ll_problem)
    fun onClickProblem() {
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }

    @PreventQuickOnClick(R.id.cl_create_group)
    fun onClickCreateGroup() {
        // Starts group creation for this device's product id.
        SkipUtils.skip(AddGroupFragment(device!!.deviceProductId.toString()))
    }

    @PreventQuickOnClick(R.id.rl_shortcut)
    fun onClickShortcut() {
        ComfirmDialog(context,
            getString(R.string.dialog_btn_cancel),
            getString(R.string.app_text1036),
            getString(R.string.app_text1010),
            getString(R.string.app_text1037),
            ShortcutNoOp,
            {
                // On Android O and later the pinning path runs in a coroutine through AddShortcut;
                // older versions use the launcher install broadcast in addShortcut.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    rxLifeScope.launch { AddShortcut(this@DeviceDetailsFragment).run() }
                } else {
                    addShortcut(activity, device?.deviceName)
                }
            }
        ).showPopupWindow()
    }

    /**
     * Pins a launcher shortcut to this device, using returnBitMap padded to a square as its icon;
     * when the launcher does not support pinning, nothing happens.
     */
    @SuppressLint("CheckResult")
    fun addShortCutCompact(context: Context, returnBitMap: Bitmap) {
        //当前设备是否支持
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            val width = returnBitMap.width
            val height = returnBitMap.height
            // Example: a 200×100 bitmap gives edge 200, cx 0 and cy 50, so the image sits centered
            // vertically on a 200×200 square.
            val edge = max(width, height)

            // 创建新的bitmap，并按照最长边创建一个正方形
            val resultBitmap = Bitmap.createBitmap(edge, edge, returnBitMap.config)

            // 计算原始bitmap画在结果bitmap的位置参数
            val cx = ((edge - width) / 2.0).toFloat()
            val cy = ((edge - height) / 2.0).toFloat()
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(returnBitMap, cx, cy, null)
            // Tapping the shortcut opens StartUpActivity with the deviceID and key_v1 extras;
            // addShortcut sets the same extras on older Android.
            val intent = Intent(context, StartUpActivity::class.java)//点击快捷方式要启动的页面
            intent.putExtra("deviceID", device?.deviceId)
            intent.putExtra("key_v1", "shortCutCompact")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.action = Intent.ACTION_VIEW
            //创建快捷方式信息
            val shortcutInfo = ShortcutInfoCompat.Builder(context, device?.deviceId!!)
                .setIcon(IconCompat.createWithBitmap(resultBitmap))//快捷方式图标
                .setShortLabel(device?.deviceName!!)//快捷方式名字
                .setIntent(intent) //添加快捷方式打开的页面intent
                .build()
            //请求创建快捷方式
            ShortcutManagerCompat.requestPinShortcut(
                context,
                shortcutInfo,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // MyReceiver gets a one-shot broadcast as the pin callback, with
                    // FLAG_IMMUTABLE added on M and later. The shortcut id is the deviceId and its
                    // label the device name; either being null throws before the request.
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, MyReceiver::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, MyReceiver::class.java),
                        PendingIntent.FLAG_ONE_SHOT
                    )
                }.intentSender
            )
        }
    }

    @PreventQuickOnClick(R.id.rl_shared_it)
    fun onClickShareIt() {
        // sharedTime is the current Unix time in seconds minus a fixed offset; it becomes the
        // fourth field of the QR parameter.
        val sharedTime = System.currentTimeMillis() / 1000 - 999999999
        // The payload is DOHOME_QRCODE_ROOT followed by "?param=0," and the device id, key, that
        // time and product id, comma-separated; it is encoded as a 300×300 QR image and shown in
        // ShareItDialog.
        val udid = HttpConfig.DOHOME_QRCODE_ROOT +
                "?param=" + "0," + device!!.deviceId + "," + device!!.deviceKey +
                "," + sharedTime + "," + device!!.deviceProductId
        createQRCode(udid, 300, 300, device!!.network.toString())
    }

    @PreventQuickOnClick(R.id.cl_delete_device)
    fun onClickDevDelete() {
        deleteDevice(device!!)
    }

    @PreventQuickOnClick(R.id.rl_control_con)
    fun onClickControlCon() {
        // The first callback leaves control mode and clears the status label; the second stores
        // this device's id as the control device and shows the status text, matching the check in
        // onViewCreated.
        ComfirmDialog(context,
            null, null,
            getString(R.string.app_text2125),
            null,
            {
                uiControlStatus.text = ""
                repository.closeControlDeviceModel()
            },
            {
                device?.let {
                    uiControlStatus.text = getResString(R.string.app_text595)
                    repository.openControlDeviceModel(it.deviceId!!)
                }
            }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.cl_copy_details)
    fun onClickCopyDetails() {
        // Opens the information page for this device.
        SkipUtils.skip(DeviceInformationFragment(device!!))
    }

    @SuppressLint("CheckResult")
    fun deleteDevice(device: Device) {
        // Unbinds on the server first; only after that succeeds does local state change: devices
        // that are not shared call unbind(), shared ones are only removed from DeviceManage, then
        // the app returns to the main page. A failure shows the second toast instead, and the
        // loading dialog covers the whole call. The parameter shadows the device field.
        rxLifeScope.launch({
            mainVM.repository.toUnbindDevice(device.deviceId!!, device.deviceKey!!)
                .await()
            ToastUtils.show(getString(R.string.device_list_fragment_text1))
            if (!device.isShareDevice()) {
                device.unbind()
            } else {
                DeviceManage.rmDevice(device)
            }
            skipToMain()
        },
            { ToastUtils.show(getString(R.string.device_list_fragment_text2)) },
            { showLoadingDialog() },
            { hideLoadingDialog() })
    }

    /**
     * Builds a horizontal theme list whose adapter keeps dev.mpassUrl as the current theme.
     */
    private fun initDeviceList(dev: DeviceInfoPo) {
        rvMiniProgramTheme?.let {
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
            listAdapter = MiniProgramTheme(dev.mpassUrl)
            it.adapter = listAdapter
        }
        // Theme items come from the device model looked up by product id, not from dev; a missing
        // model gives an empty list.
        devicemodel = DeviceModelManage.getDeviceModelByPid(device!!.produceId.toString())
        val listSortDatas = getListSortDatas(devicemodel?.mpass)
        listAdapter?.setNewInstance(listSortDatas)
    }

    /**
     * Orders items by the upper-cased first character of mpassUrl while keeping input order inside
     * each group, e.g. urls "b1", "A2", "a3" come out as "A2", "a3", "b1". Null input returns an
     * empty list; an empty mpassUrl makes substring throw.
     */
    private fun getListSortDatas(datas: MutableList<DeviceModelV2Po.MpassItem>?): MutableList<DeviceModelV2Po.MpassItem> {
        // 利用Map进行分组
        val classify: HashMap<String, MutableList<DeviceModelV2Po.MpassItem>> = hashMapOf()
        datas?.forEach {
            // 截取字符串第一个字母
            val char = it.mpassUrl.substring(0, 1).uppercase(Locale.ROOT)
            if (classify[char] == null) {
                classify[char] = mutableListOf()
            }
            classify[char]?.add(it)
        }
        // 重新整合
        val result = mutableListOf<DeviceModelV2Po.MpassItem>()
        // Keys sort in String order, so digits come before letters.
        val keys = classify.keys.sorted()
        keys.toMutableList().forEach {
            result.addAll(classify[it]!!)
        }
        return result
    }

    /**
     * 生成二维码
     */
    private fun createQRCode(
        content: String,
        widthPix: Int,
        heightPix: Int,
        type: String
    ) {
        // Only WriterException is caught, and in that case no dialog is shown.
        try {
            val qrCodeWriter = QRCodeWriter()
            val hints: MutableMap<EncodeHintType, String> = HashMap()
            //字符编码
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            //二维码四周白边的宽度，0为无白边
            hints[EncodeHintType.MARGIN] = "0"
            val bitMatrix = qrCodeWriter.encode(
                content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints
            )
            // Pixels are stored row-major: the pixel at x, y sits at y * widthPix + x, so with
            // width 300, x 5 and y 2 go to index 605.
            val pixels = IntArray(widthPix * heightPix)
            for (y in 0 until heightPix) {
                for (x in 0 until widthPix) {
                    //黑色或白色像素
                    if (bitMatrix[x, y]) {
                        pixels[y * widthPix + x] = -0x1000000
                    } else {
                        pixels[y * widthPix + x] = -0x1
                    }
                }
            }

            val bmp =
                Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
            bmp.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)
            // The device is passed to the share dialog along with the bitmap.
            ShareItDialog(context, bmp, device!!).showPopupWindow()
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    private fun addLogin(bm_QR: Bitmap?, bm_login: Bitmap?): Bitmap? {
        if (null == bm_QR) {
            return null
        }
        if (null == bm_login) {
            return bm_QR
        }
        val QR_w = bm_QR.width
        val QR_h = bm_QR.height
        val LOGO_w = bm_login.width
        val LOGO_h = bm_login.height
        val scaleFactor = QR_w * 1.0f / 5 / LOGO_w //logo宽度占二维码的1/5
        val bmp = Bitmap.createBitmap(QR_w, QR_h, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bmp)
            canvas.drawBitmap(bm_QR, 0f, 0f, null)
            canvas.scale(scaleFactor, scaleFactor, (QR_w / 2).toFloat(), (QR_h / 2).toFloat())
            canvas.drawBitmap(
                bm_login, ((QR_w - LOGO_w) / 2).toFloat(), ((QR_h - LOGO_h) / 2).toFloat(), null
            )
            canvas.save()
            canvas.restore()
            return bmp
        } catch (e: Exception) {
            e.stackTrace
        }
        return null
    }

    /**
     * Turns "major.minor.revision" into one number as major*10000 + minor*100 + revision, e.g.
     * "2.0.15" gives 20015. Null, or a string without exactly three dot-separated parts, gives -1;
     * a part that is not an integer makes toInt throw NumberFormatException.
     */
    private fun getFwVerCode(devFwVer: String?): Int {
        if (devFwVer == null) {
            return -1
        }
        val majMinRev = devFwVer.split(".")
        if (majMinRev.size != 3) {
            return -1
        }
        val mainVer: Int = majMinRev[0].toInt()
        val minorVer: Int = majMinRev[1].toInt()
        val revision: Int = majMinRev[2].toInt()
        return (mainVer * 10000 + minorVer * 100 + revision)
    }

    /**
     * Theme adapter; url is the device's current mpassUrl, handed to every holder so it can mark
     * the selected theme.
     */
    inner class MiniProgramTheme(val url: String?) :
        BaseQuickAdapter<DeviceModelV2Po.MpassItem, MiniProgramThemeViewHolder>(
            R.layout.theme_item
        ) {
        override fun convert(holder: MiniProgramThemeViewHolder, item: DeviceModelV2Po.MpassItem) {
            // The position is the item's place in the adapter data; the holder uses it for the
            // label number.
            holder.bind(item, getItemPosition(item))
        }

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int)
                : MiniProgramThemeViewHolder =
            MiniProgramThemeViewHolder(
                LayoutInflater.from(context).inflate(R.layout.theme_item, parent, false),
                this.url
            )
    }

    inner class MiniProgramThemeViewHolder(view: View, val url: String?) :
        ZqsBaseViewHolder<DeviceModelV2Po.MpassItem>(view) {

        /**
         * Marks the item selected when its mpassUrl equals url, loads the icon with Glide tied to
         * the fragment, and labels it with the theme string plus position + 1, so the first item
         * reads 1.
         */
        override fun bind(countryPo: DeviceModelV2Po.MpassItem, position: Int) {
            super.bind(countryPo, position)
            val tvThemeName = itemView.findViewById<TextView>(R.id.tv_name)
            val iocaView = itemView.findViewById<ImageView>(R.id.im_ioca)
            val selectIoca = itemView.findViewById<ImageView>(R.id.iv_selected)
            val linearLayout = itemView.findViewById<LinearLayout>(R.id.ll_theme)

            if (url == countryPo?.mpassUrl) {
                selectIoca.setImageDrawable(getResDrawable(R.mipmap.ui4_selected))
            } else {
                selectIoca.setImageDrawable(getResDrawable(R.mipmap.app_check_flag25_unselected))
            }
            GlideApp.with(this@DeviceDetailsFragment)
                .load(countryPo?.icon)
                .into(iocaView)
            tvThemeName.text = getString(R.string.app_theme) + (position + 1)

            // Clicking the current theme does nothing; any other launches FixMpaasAndOpen for that
            // item with the bind-loading callbacks.
            linearLayout.setOnClickListener {
                if (url != countryPo?.mpassUrl) {
                    rxLifeScope.launch({
                        FixMpaasAndOpen(this@DeviceDetailsFragment, countryPo).run()
                    }, null, BindShowLoading(this@DeviceDetailsFragment),
                        BindHideLoading(this@DeviceDetailsFragment)
                    )
                }
            }
        }
    }

    /**
     * Parcelable creator; createFromParcel goes through the Parcel constructor, so only
     * compareVersions survives.
     */
    companion object CREATOR : Parcelable.Creator<DeviceDetailsFragment> {
        override fun createFromParcel(parcel: Parcel): DeviceDetailsFragment {
            return DeviceDetailsFragment(parcel)
        }

        override fun newArray(size: Int): Array<DeviceDetailsFragment?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Must match the read order in the Parcel constructor: a single byte, 1 for true.
        parcel.writeByte(if (compareVersions) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Older shortcut path: broadcasts the launcher INSTALL_SHORTCUT intent with the given name,
     * the app_logo_push icon and duplicate set false.
     */
    @SuppressLint("InlinedApi")
    fun addShortcut(cx: Activity?, name: String?) {
        // 创建快捷方式的Intent
        val shortcutInstallIntent =
            Intent("com.android.launcher.action.INSTALL_SHORTCUT")
        shortcutInstallIntent.putExtra("duplicate", false)
        // 快捷方式名称
        val title: String? = name
        shortcutInstallIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
        // 快捷方式图标
        shortcutInstallIntent.putExtra(
            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(
                context,
                R.drawable.app_logo_push
            )
        )
        // 创建一个Intent去启动当前的应用
        val shortcutIntent = Intent()
        // cx must be non-null; the !! throws otherwise before any broadcast is sent.
        shortcutIntent.setClass(cx!!, StartUpActivity::class.java)
        shortcutIntent.putExtra("deviceID", device?.deviceId)
        shortcutIntent.putExtra("key_v1", "shortCutCompact")
        shortcutInstallIntent.putExtra(
            Intent.EXTRA_SHORTCUT_INTENT,
            shortcutIntent
        )

        // 发送广播安装快捷方式
        cx.sendBroadcast(shortcutInstallIntent)
    }
}
