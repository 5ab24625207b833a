package com.sydanor.app.ui.page.alert

import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.sydanor.app.R

import com.sydanor.app.lib.utils.setFakeBoldText
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.getResString

/**
 * One-line text input with a title and two buttons. The right button hands the typed text, as
 * typed, to rightClick and closes the dialog; the callers check the text themselves. A null
 * button label keeps the layout's own text.
 */
@LayoutId(R.layout.dialog_title_bottom_edit)
class EditDialog(
    fragment: Fragment?,
    private val leftText: String? = getResString(R.string.dialog_btn_cancel),
    private val rightText: String? = getResString(R.string.dialog_btn_comfirm),
    private val title: String? = null,
    private val leftClick: (() -> Unit)? = null,
    private val rightClick: (String) -> Unit = {},
    private val content: String? = null,
    private val hint: String? = null
) : BaseDialog(fragment) {

    @BindView(R.id.dialog_message_title)
    lateinit var titleTv: TextView

    @BindView(R.id.edit_dialog_input)
    lateinit var inputEt: EditText

    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        titleTv.setFakeBoldText(true)
        leftBtn.setFakeBoldText(true)
        rightBtn.setFakeBoldText(true)
        leftText?.let { leftBtn.text = it }
        rightText?.let { rightBtn.text = it }
        // Without a title the layout's "rename" text stays.
        title?.let { titleTv.text = it }
        hint?.let { inputEt.hint = it }
        content?.let {
            inputEt.setText(it)
            inputEt.setSelection(it.length)
        }
    }

    @PreventQuickOnClick(R.id.temple_left_btn)
    fun onClickLeft() {
        dismiss(true)
        leftClick?.invoke()
    }

    @PreventQuickOnClick(R.id.temple_right_btn)
    fun onClickRight() {
        dismiss(true)
        rightClick(inputEt.text.toString())
    }
}
