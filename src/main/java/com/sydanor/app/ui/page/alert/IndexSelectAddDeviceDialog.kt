/*
 * Chooser dialog with two cards, add device and Wi-Fi. Each tap runs the callback passed in and
 * then dismisses. The two labels are set in code from string resources.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.sydanor.app.R

import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString

//首页选择弹窗
@LayoutId(R.layout.dialog_index_adddevice_select)
class IndexSelectAddDeviceDialog(
    fragment: Fragment,
    clickAddDevice: () -> Unit,
    clickWifi: () -> Unit
) : BaseDialog(fragment) {

    private val clickAddDevice: () -> Unit
    private val clickWifi: () -> Unit

    /**
     * The constructor lambdas are kept here, and each is invoked at most once per tap.
     */
    init {
        this.clickAddDevice = clickAddDevice
        this.clickWifi = clickWifi
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // The safe call skips the label if the layout lacks this view.
        contentView.findViewById<TextView>(R.id.dialog_item_show_mode)?.apply {
            text =getResString(R.string.app_text40014)
        }
        contentView.findViewById<TextView>(R.id.index_select_text40015)?.apply {
            text =getResString(R.string.app_text40015)
        }

    }


    //加设备
    @OnClick(R.id.card_add_device)
    fun onClickGroup() {
        // The callback runs before dismiss, so it still sees the dialog open.
        clickAddDevice.invoke()
        dismiss()
    }

    @OnClick(R.id.card_wifi)
    fun onClickRoom() {
        clickWifi.invoke()
        dismiss()
    }


    /**
     * Returning null shows the dialog with no animation.
     */
    override fun onCreateShowAnimator(): Animator? {
        return null

    }


}
