/*
 * A settings page for a BLE or Wi‑Fi group device: it shows the group's icon, name and member
 * count, opens editing and member selection, deletes the group on the server, and can pin a
 * home-screen shortcut to StartUpActivity that carries the group's id. The group comes in through
 * the one-argument constructor; on recreation onViewCreated finds it again by its saved id, and
 * onResume fills the views only once it is set. On API 26+ a shortcut takes two steps: initData
 * fetches the model icon on a worker thread and posts it to mHandler, and addShortCutCompact
 * squares the bitmap and requests the pin. Below 26, addShortcut sends the legacy install
 * broadcast with the app logo instead.
 */
package com.sydanor.app.ui.page.group

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.device.group.BleGroupDevice
import com.sydanor.app.lib.device.group.WifiGroupDevice
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.DeviceType
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.SharedPreferencesUtils
import com.sydanor.app.lib.utils.deviceModelIcon
import com.sydanor.app.lib.utils.deviceType
import com.sydanor.app.lib.utils.finishToActivity
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.shortcut.MyReceiver
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.hjq.toast.ToastUtils

@LayoutId(R.layout.fragment_group_setting)
class GroupSettingFragment() : BaseVmFragment() {
    /**
     * Set by the one-argument constructor or restored in onViewCreated; the click handlers and
     * shortcut code read it with no initialization check.
     */
    lateinit var device: Device

    constructor(device: Device) : this() {
        this.device = device
    }


    @BindView(R.id.group_head)
    lateinit var uiGroupHead: ImageView

    @BindView(R.id.group_name)
    lateinit var uiGroupName: TextView

    @BindView(R.id.group_count)
    lateinit var uiGroupCount: TextView

    /**
     * The deprecated no-argument Handler binds to the looper of the thread that builds the
     * fragment. Message 0 carries a fetched bitmap to pin; message 1 means the icon fetch failed
     * and is ignored. context?.let skips pinning once the fragment is detached.
     */
    @Suppress("DEPRECATION")
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                context?.let { addShortCutCompact(it, msg.obj as Bitmap) }
            }
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)

    }

    /**
     * The platform recreates this page through the no-arg constructor: the group is looked up
     * again by its saved id, and a page whose group is gone closes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.getString("deviceId")?.let { id -> DeviceManage.findDeviceById(id)?.let { device = it } }
        if (!::device.isInitialized) activity?.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null deviceId is stored as null, which the getString lookup in onViewCreated skips.
        if (::device.isInitialized) outState.putString("deviceId", device.deviceId)
    }

    override fun onResume() {
        super.onResume()
        // finish() in onViewCreated does not stop this callback, so an unset device must return
        // here before updateUi touches it.
        if (!::device.isInitialized) return
        updateUi()
    }

    fun updateUi() {
        // Any other device type leaves the views as laid out.
        if (device.deviceType == DeviceType.BLE_GROUP) {
            setBleGroupDevice(device as BleGroupDevice)
        } else if (device.deviceType == DeviceType.WIFI_GROUP) {
            setWifiGroupDevice(device as WifiGroupDevice)
        }
    }

    fun setBleGroupDevice(bleGroupDevice: BleGroupDevice) {

        // The count shown is the size of the member list, e.g. "3" for three grouped devices.
        uiGroupCount.text = bleGroupDevice.groupDevices.size.toString()
        GlideApp.with(this).load(bleGroupDevice.deviceModelIcon).into(uiGroupHead)
        uiGroupName.text = bleGroupDevice.deviceName
    }

    fun setWifiGroupDevice(wifiGroupDevice: WifiGroupDevice) {

        uiGroupCount.text = wifiGroupDevice.groupDevices.size.toString()
        GlideApp.with(this).load(wifiGroupDevice.deviceModelIcon).into(uiGroupHead)
        uiGroupName.text = wifiGroupDevice.deviceName
    }

    @PreventQuickOnClick(R.id.group_edit_)
    fun onClickGroupEdit() {

        skipToFragment(EditGroupFragment(device))
    }

    @PreventQuickOnClick(R.id.group_devices)
    fun onClickGroupDevices() {

        // produceId!! throws if the group has no product id.
        SkipUtils.skip(GroupSelectDeviceFragment(device.produceId!!, device))
    }
    @PreventQuickOnClick(R.id.group_delete)
    fun onClickGroupDelete() {

        ComfirmDialog(requireContext(), dialogTitle = getString(R.string.app_text173),
            dialogContent = getString(R.string.app_text174),
            rightClick = {

            rxLifeScope.launch({


                // If the request fails, await throws, so the toast, unbind, refresh and navigation
                // are skipped; onFinally still hides the loading dialog.
                repository.toDeleteGroup(device.deviceId!!).await()

                ToastUtils.show(getString(R.string.app_text175))
                // The group leaves the phone's device list as DeviceListFragment's delete does: the
                // refresh below only adds groups, it does not drop them.
                device.unbind()

                // Refresh the device list before returning so MainActivity shows the rest.
                mainVM.updateUserDeviceList()

                finishToActivity(MainActivity::class.java)
            }, onStart = {

                showLoadingDialog(0,getString(R.string.app_text176))
            }, onFinally = {

                hideLoadingDialog()
            })
        }).showPopupWindow()
    }

    @PreventQuickOnClick(R.id.setting_shortcut)
    fun onClickShortcut(){
        // Cancel does nothing; confirm builds the shortcut by the path that fits the platform
        // level.
        ComfirmDialog(requireContext(), getString(R.string.dialog_btn_cancel),
            getString(R.string.app_text1036),getString(R.string.app_text1010),
            getString(R.string.app_text1037),{},{
                // model?.icon!! throws when no model or icon is known for this product id.
                var model=DeviceModelManage.getDeviceModelByPid(device.produceId!!)
                if (Build.VERSION.SDK_INT >= 26) {
                    initData(model?.icon!!)
                } else {
                    addShortcut(activity,device.deviceName)
                }


            }
        ).showPopupWindow()
    }

    fun addShortCutCompact(context: Context, returnBitMap: Bitmap) {
        //判断是否支持
        if(ShortcutManagerCompat.isRequestPinShortcutSupported(context)){
            val height =returnBitMap.height
            val width =returnBitMap.width

            // The icon is padded to a square whose side is the longer edge: a 200×100 bitmap gives
            // edge 200 and offsetY 50, so it is drawn vertically centred. With 101×100, offsetY is
            // 0.5 because the division is by 2.0.
            val edge=Math.max(width,height)

            // The new square bitmap starts blank, so the padding around the drawn icon stays
            // empty.
            val out = Bitmap.createBitmap(edge,edge,returnBitMap.getConfig())
            var offsetX=0f
            var offsetY=0f
            if(width > height){
                offsetY = ((width-height)/2.0).toFloat()
            }else{
                offsetX = ((height-width)/2.0).toFloat()
            }
            val canvas = Canvas(out)
            canvas.drawBitmap(returnBitMap,offsetX,offsetY,null)
            val shortcutIntent = Intent(context, StartUpActivity::class.java)
            // StartUpActivity reads these two extras to tell a shortcut launch apart and find the
            // group; addShortcut puts the same ones.
            shortcutIntent.putExtra("deviceID", device.deviceId)
            shortcutIntent.putExtra("key_v1", "shortCutCompact")
            shortcutIntent.action = Intent.ACTION_VIEW
            val mIcon = IconCompat.createFromIcon(Icon.createWithBitmap(out))

            // The group's id is the shortcut id, so every pin request for one group uses one id;
            // deviceId!! and deviceName!! throw if either is null.
            val shortcutInfo = ShortcutInfoCompat.Builder(context,device.deviceId!!)
                .setIcon(mIcon)
                .setShortLabel(device.deviceName!!)
                .setIntent(shortcutIntent).build()
            // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
            // there; the launcher reports a successful pin through this broadcast to MyReceiver.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context, 0, Intent(context, MyReceiver::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getBroadcast(context, 0, Intent(context, MyReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            }
            ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, pendingIntent.intentSender)
        }
    }



    private fun initData(imaUrl: String) {
        object : Thread() {
            override fun run() {
                super.run()

                // The fetch runs on this worker thread; the result is passed to mHandler so
                // pinning happens on the handler's looper.
                val bitmap: Bitmap? = SharedPreferencesUtils.returnBitMap(imaUrl)
                if (bitmap != null) {
                    val msg = Message()
                    msg.what = 0
                    msg.obj = bitmap
                    mHandler.sendMessage(msg)
                } else {
                    mHandler.sendEmptyMessage(1)
                }
            }
        }.start()
    }

    /**
     * 添加初始化快捷方式
     */
    @Suppress("DEPRECATION")
    fun addShortcut(cx: Activity?, name: String?) {
        //创建一个安装快捷方式的意图对象
        val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")


        // Asks the launcher not to add another copy if a shortcut with this name already exists.
        intent.putExtra("duplicate", false)
        //设置快捷方式名
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
        //设置快捷方式图标,此处为应用程序图标
        intent.putExtra(
            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(context, R.drawable.app_logo_push)
        )


        val intent4 = Intent()
        // cx!! throws if the fragment has no activity.
        intent4.setClass(cx!!, StartUpActivity::class.java)
        intent4.putExtra("deviceID", device.deviceId)
        intent4.putExtra("key_v1", "shortCutCompact")
        //设置快捷方式打开的Activity
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent4)
        //创建并发送广播以添加快捷方式
        cx.sendBroadcast(intent)
    }

}
