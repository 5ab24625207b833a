/*
 * Deprecated dialog that shows how many devices the scan list holds and opens the BLE search page
 * with that list. Both the count and the list come from the MainViewModel held by
 * MainViewModelStoreOwner.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.sydanor.app.R

import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.page.device.ble.BleDeviceSearchFragment
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner

@Deprecated("不要使用")
@LayoutId(R.layout.dialog_index_scan_device_tip)
class IndexScanTipDialog(private val fragment: Fragment) : BaseDialog(fragment) {
    @BindView(R.id.scan_size)
    lateinit var uiSize: TextView

    /**
     * Created when the dialog is constructed, from the app-wide store owner, so it is the same
     * instance other screens using that owner read.
     */
    val mainVm = ViewModelProvider(
        MainViewModelStoreOwner,
        ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    )[MainViewModel::class.java]

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        //监听搜索列表，显示扫描圈内设备数量
        mainVm.scanDeviceList.observe(this) {
            uiSize.text = String.format(
                context.getString(R.string.index_scan_dialog_text1),
                it.size.toString()
            )
        }
    }


    @OnClick(R.id.scan_size)
    fun onClickSize() {
        // Throws if the scan list was never set. The dialog stays open after navigating.
        SkipUtils.skip(BleDeviceSearchFragment(mainVm.scanDeviceList.value!!))
    }

    @OnClick(R.id.scan_exit)
    fun onClickExit() {
        dismiss()
    }

    /**
     * Returning null shows the dialog with no animation.
     */
    override fun onCreateShowAnimator(): Animator? {
        return null
    }
}
