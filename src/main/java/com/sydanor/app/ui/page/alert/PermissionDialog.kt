/*
 * Shows a bottom message dialog with one confirm button whose label, title and body come from
 * constructor arguments. The BindView fields are filled before onViewCreated fills the views. A
 * null title or body hides its view instead of showing it empty. Tapping the right button
 * dismisses the dialog, and the callback then runs from onDismiss rather than from the tap
 * handler.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.view.View
import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.setFakeBoldText
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString

@LayoutId(R.layout.dialog_message_bottom_one_button)
class PermissionDialog(context: Context?
,private val rightText:String? = com.sydanor.common.utils.getResString(R.string.dialog_btn_comfirm)
,private val dialogTitle:String? = null
, private val dialogContent:String? = null
, private val btnClick:( () -> Unit ) = {}
) : BaseDialog(context) {
    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: TextView

    @BindView(R.id.dialog_message_title)
    lateinit var titleTv: TextView

    @BindView(R.id.dialog_message_content)
    lateinit var contentTv: TextView

    @PreventQuickOnClick(R.id.temple_right_btn)
    fun onClickRight() {
        // btnClick runs once, from onDismiss.
        dismiss(true)
    }

    override fun onDismiss() {
        super.onDismiss()
        btnClick?.invoke()
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        titleTv.setFakeBoldText(true)
        rightBtn.setFakeBoldText(true)

        // A null rightText keeps the label set in the layout, but the default argument already
        // supplies the confirm string.
        if(rightText != null) rightBtn.text = rightText

        dialogTitle?.let {
            titleTv.text = it
        } ?: kotlin.run {
            titleTv.visibility = View.GONE
        }

        dialogContent?.let {
            contentTv.text = it
        } ?: kotlin.run {
            contentTv.visibility = View.GONE
        }

        // btnClick has a non-null type, so this block runs every time and the right button is
        // always made visible.
        btnClick?.let { rightBtn.visibility = View.VISIBLE }
    }
}
