/*
 * A tip dialog whose text all comes from its layout; only the two buttons' text colors and tap
 * actions can be set. Both actions are non-null and default to empty lambdas, so each button
 * handler always dismisses the dialog and then calls its action.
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
import com.sydanor.common.utils.getResColor

@LayoutId(R.layout.dialog_config_back_tip)
class ConfigNetBackTipDialog(
    context: Context?,
    private val leftClick: () -> Unit = {},
    private val rightClick: () -> Unit = {},
    private val leftColor: Int = getResColor(R.color.sydanor_theme_black_commontext_757575),
    private val rightColor: Int = getResColor(R.color.sydanor_theme_black_000000)
) : BaseDialog(context) {

    @BindView(R.id.temple_left_btn)
    lateinit var leftBtn: TextView

    @BindView(R.id.temple_right_btn)
    lateinit var rightBtn: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

        // Only the colors are set here. The button labels stay as the layout defines them.
        leftBtn.setTextColor(leftColor)
        rightBtn.setTextColor(rightColor)
    }

    @PreventQuickOnClick(R.id.temple_left_btn)
    fun onClickLeft() {
        // The dialog is dismissed first, then the action runs.
        dismiss(true)
        leftClick()
    }

    @PreventQuickOnClick(R.id.temple_right_btn)
    fun onClickRight() {
        dismiss(true)
        rightClick()
    }
}
