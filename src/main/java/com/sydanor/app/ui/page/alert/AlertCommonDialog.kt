/*
 * Shows a message dialog whose title, body and right button are filled from constructor arguments
 * once the view is created. A null title or body hides that view, and a missing callback hides the
 * right button. Tapping the right button closes the dialog and then runs the callback.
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
import com.sydanor.common.utils.getResString

@LayoutId(R.layout.dialog_message_no_bottom)
class AlertCommonDialog(
    context: Context?,
    private val rightText: String? = getResString(R.string.dialog_btn_comfirm),
    private val dialogTitle: String? = null,
    private val dialogContent: String? = null,
    private val btnClick: (() -> Unit)? = null
) : BaseDialog(context) {
    @BindView(R.id.dialog_message_title)
    lateinit var titleTv: TextView
    @BindView(R.id.dialog_message_content)
    lateinit var contentTv: TextView
    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: TextView
    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        titleTv.setFakeBoldText(true)
        rightBtn.setFakeBoldText(true)
        // A null rightText keeps the button text from the layout; if the argument is left out, the
        // dialog_btn_comfirm string is used.
        rightText?.let {
            rightBtn.text = it
        }
        // When dialogTitle is null, the title view is hidden rather than left empty.
        dialogTitle?.let {
            titleTv.text = it
        }?:kotlin.run {
            titleTv.visibility = View.GONE
        }
        dialogContent?.let {
            contentTv.text = it
        }?:kotlin.run {
            contentTv.visibility = View.GONE
        }
        // With no callback, the right button is hidden, so onClickRight cannot be reached from it.
        if (btnClick == null) {
            rightBtn.visibility = View.GONE
        }

    }
    /**
     * Dismisses first, so the callback runs after the dialog is closed.
     */
    @PreventQuickOnClick(2131298135)
    fun onClickRight(){
        dismiss(true)
        btnClick?.invoke()
    }

}
