/*
 * Bottom sheet that picks how conditions combine and reports the choice to the caller as a code
 * plus a localized label. It slides in from the bottom and slides out the same way. Two touch
 * hooks share isClickOutDown: onInterceptTouchEvent clears it on each press, onOutSideTouch sets
 * it on a press outside the content, and a release outside dismisses only while it is still set.
 * Cancel and both choices also dismiss.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.content.Context
import android.view.MotionEvent
import android.view.View

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.getResString

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.dialog_auto_select_condition)
class AutoSelectConditionDialog(
	context: Context,
	private val clickListener: (String, String) -> Unit
) : BaseDialog(context) {

	/**
	 * True between a press reported outside the content and the next press seen by
	 * onInterceptTouchEvent.
	 */
	private var isClickOutDown = false

	override fun onViewCreated(contentView: View) {
		super.onViewCreated(contentView)
	}

	// Dismiss only when a touch both started and ended outside the content
	override fun onOutSideTouch(event: MotionEvent?, touchInMask: Boolean, isPressed: Boolean): Boolean {
		Lg.d("MotionEvent-->onOutSideTouch:${event?.action} $touchInMask")
		when (event?.action) {
			MotionEvent.ACTION_DOWN -> {
				isClickOutDown = true
			}
			MotionEvent.ACTION_MOVE -> {

			}
			MotionEvent.ACTION_UP -> {
				// A press that began inside the content leaves the flag false, so dragging out and
				// releasing outside does not dismiss.
				if (isClickOutDown) {
					dismiss()
				}
			}
		}
		return super.onOutSideTouch(event, touchInMask, isPressed)
	}

	override fun onTouchEvent(event: MotionEvent?): Boolean {
		Lg.d("MotionEvent-->onTouchEvent:${event?.action}")
		return super.onTouchEvent(event)
	}

	override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
		Lg.d("MotionEvent-->onInterceptTouchEvent:${event?.action}")
		when (event?.action) {
			MotionEvent.ACTION_DOWN -> {
				// Resetting on every press stops a flag left over from an earlier outside press
				// from dismissing on a later release.
				isClickOutDown = false
			}
			MotionEvent.ACTION_MOVE -> {

			}
			MotionEvent.ACTION_UP -> {
			}
		}
		return super.onInterceptTouchEvent(event)
	}

	override fun onCreateShowAnimator(): Animator? {
		return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()
	}

	override fun onCreateDismissAnimator(): Animator {
		return AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
	}

	@OnClick(R.id.cancel_select_con)
	fun onClickCancel() {
		dismiss()
	}

	@OnClick(R.id.auto_or)
	fun onClickOr() {
		// The caller gets both the code and the label; "0" goes with auto_or and "1" with
		// auto_and.
		clickListener.invoke("0", getResString(R.string.app_text2028))
		dismiss()
	}

	@OnClick(R.id.auto_and)
	fun onClickAnd() {
		clickListener.invoke("1", getResString(R.string.app_text2032))
		dismiss()
	}
}
