/*
 * Shows a one-button message dialog whose title, body and right-button text come from constructor
 * arguments once the view is created; a null title or body hides that view. The right button is
 * always shown. Tapping it closes the dialog and then runs btnClick, which defaults to a callback
 * that does nothing.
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

@LayoutId(R.layout.dialog_message_bottom_one_button)
class AlertDialog(
    context: Context?,
    private val rightText: String? = getResString(R.string.dialog_btn_comfirm),
    private val dialogTitle: String? = null,
    private val dialogContent: String? = null,
    private val btnClick: (() -> Unit)={}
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
        // A null rightText keeps the button text from the layout.
        rightText?.let {
            rightBtn.text = it
        }
        // When dialogTitle is null, the title view is hidden rather than left empty.
        dialogTitle?.let {
            titleTv.text = it
        }?:kotlin.run {
            titleTv.visibility = View.GONE
        }
        // The same rule applies to the body: a null dialogContent removes the view.
        dialogContent?.let {
            contentTv.text = it
        }?:kotlin.run {
            contentTv.visibility = View.GONE
        }

    }
    // Dismiss comes before btnClick, so the callback runs with the dialog already closed.
    @PreventQuickOnClick(2131298135)
    fun onClickRight(){
        dismiss(true)
        btnClick()
    }

}
