/*
 * A two-button confirm dialog whose title, message, button labels, label colors and tap actions
 * all come from constructor arguments, with resource defaults for labels and colors. onViewCreated
 * copies these values into the four bound text views and hides the title or message when that
 * argument is null. Each button handler dismisses the dialog and then runs its action. Sizes
 * passed to setWidth and setHeight are run through ScreenUtils.dip2px before the base class
 * receives them.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.view.View
import android.widget.TextView

import app.sydanor.app.R

import com.sydanor.app.lib.utils.setFakeBoldText
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.ScreenUtils

import razerdp.basepopup.BasePopupWindow

@LayoutId(R.layout.dialog_title_bottom_two_button)
class ComfirmDialog(
    context: Context?,
    private val leftText: String? = getResString(R.string.dialog_btn_cancel),
    private val rightText: String? = getResString(R.string.dialog_btn_comfirm),
    private val dialogTitle: String? = null,
    private val dialogContent: String? = null,
    private val leftClick: (() -> Unit)? = {},
    private val rightClick: (() -> Unit)? = {},
    private val leftColor: Int = getResColor(R.color.sydanor_theme_black_commontext_757575),
    private val rightColor: Int = getResColor(R.color.sydanor_theme_black_000000)
) : BaseDialog(context) {

    @BindView(R.id.dialog_message_content)
    lateinit var contentTv: TextView

    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: TextView

    @BindView(R.id.dialog_message_title)
    lateinit var titleTv: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        titleTv.setFakeBoldText(true)
        leftBtn.setFakeBoldText(true)
        rightBtn.setFakeBoldText(true)

        // A null label leaves the button with the layout's text and color, because the color
        // argument is applied only together with a label.
        leftText?.let {
            leftBtn.text = it
            leftBtn.setTextColor(leftColor)
        }
        rightText?.let {
            rightBtn.text = it
            rightBtn.setTextColor(rightColor)
        }

        // Only null hides a view; an empty string keeps the title or message visible but blank.
        if (dialogTitle != null) {
            titleTv.text = dialogTitle
        } else {
            titleTv.visibility = View.GONE
        }
        if (dialogContent != null) {
            contentTv.text = dialogContent
        } else {
            contentTv.visibility = View.GONE
        }

    }

    @PreventQuickOnClick(R.id.temple_left_btn)
    fun onClickLeft() {
        // The dialog is dismissed before the callback runs. A null callback, which can only come
        // from an explicit null argument since the default is an empty lambda, just closes the
        // dialog.
        dismiss(true)
        leftClick?.invoke()
    }

    @PreventQuickOnClick(R.id.temple_right_btn)
    fun onClickRight() {
        dismiss(true)
        rightClick?.invoke()
    }

    // The caller's number goes through ScreenUtils.dip2px before reaching the base class, so a
    // value that is already in pixels would be converted twice.
    override fun setWidth(width: Int): BasePopupWindow {
        return super.setWidth(ScreenUtils.dip2px(width.toFloat()))
    }

    // The height is converted through dip2px in the same way as the width.
    override fun setHeight(height: Int): BasePopupWindow {
        return super.setHeight(ScreenUtils.dip2px(height.toFloat()))
    }

}
