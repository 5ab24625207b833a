/*
 * Bottom sheet with an on item and an off item. It reports the tapped choice to the caller as a
 * Boolean and closes, sliding in from the bottom and out the same way.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.view.View

import androidx.fragment.app.Fragment

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.dialog_bootom_select)
class BottomSelectDialog(fragment: Fragment?, private val callback: (Boolean) -> Unit) :
    BaseDialog(fragment) {

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

    }

    @OnClick(R.id.tv_item_menu_off)
    fun onClickOff() {
        // Off passes false and on passes true; the callback runs before dismiss starts the
        // slide-out animation.
        callback(false)
        dismiss()
    }

    @OnClick(R.id.tv_item_menu_on)
    fun onClickOn() {
        callback(true)
        dismiss()
    }

    /**
     * The show and dismiss animators are paired, so the sheet enters from the bottom edge and
     * leaves through it.
     */
    override fun onCreateShowAnimator(): Animator? {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()
    }

    override fun onCreateDismissAnimator(): Animator {
        return AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
    }
}
