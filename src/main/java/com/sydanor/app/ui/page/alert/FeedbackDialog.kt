/*
 * Asks for feedback in a dialog with a message and two buttons, and fills all three texts from
 * string resources when the view is created. Each button handler closes the dialog and then runs
 * the callback given for that button. Both callbacks default to doing nothing.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.view.View
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseDialog

@LayoutId(R.layout.dialog_feedback)
class FeedbackDialog(
        context: Context?,
        private val leftClick: () -> Unit = {},
        private val rightClick: () -> Unit = {}
) : BaseDialog(context) {
    @BindView(R.id.feedback_left_btn)
    lateinit var uiliftText: TextView

    @BindView(R.id.feedback_right_btn)
    lateinit var uiRightText: TextView

    @BindView(R.id.dialog_message_content)
    lateinit var uitext: TextView

    // These resource strings replace whatever text the layout declares.
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        uitext.text = context.getString(R.string.app_text1031)
        uiliftText.text = context.getString(R.string.app_text1032)
        uiRightText.text = context.getString(R.string.app_text1033)
    }

    @PreventQuickOnClick(R.id.feedback_left_btn)
    fun onClickLeft() {
        // The dialog starts to dismiss before the caller's callback runs, in both handlers.
        dismiss(true)
        leftClick.invoke()
    }

    @PreventQuickOnClick(R.id.feedback_right_btn)
    fun onClickRight() {
        dismiss(true)
        rightClick.invoke()
    }
}
