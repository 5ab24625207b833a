/*
 * Bottom sheet for choosing weekdays. One checkable row is inflated into select_time_con for each
 * entry of AutoUtils.weeks, and the days in selectDay start checked. Taps toggle a private working
 * copy, currentSelectDay, and swap the check image to match. Confirm hands the caller a new sorted
 * set and dismisses. Cancel dismisses without calling back, so selectDay itself is never changed
 * here.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.utils.AutoUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog

import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

@LayoutId(R.layout.dialog_auto_select_handle_time)
class AutoSelectHandleTimeDialog(context: Context,
								 private val selectDay: Set<Int>,
								 private val confirmClickListener: (Set<Int>) -> Unit
) : BaseDialog(context) {

	@BindView(R.id.select_time_con)
	lateinit var uiSelectTimeCon: ViewGroup

	/**
	 * Working copy, filled from selectDay in onViewCreated, so toggles stay local until confirm.
	 */
	private val currentSelectDay = mutableSetOf<Int>()

	override fun onViewCreated(contentView: View) {
		super.onViewCreated(contentView)
		currentSelectDay.addAll(selectDay)
		// Rows follow the iteration order of AutoUtils.weeks; each key is the day number kept in
		// the set, and each value is the label shown.
		AutoUtils.weeks.entries.forEach { entry ->
			val itemView = LayoutInflater.from(context).inflate(R.layout.item_auto_select_time, uiSelectTimeCon, false)
			val week = itemView.findViewById<TextView>(R.id.week)
			val image = itemView.findViewById<ImageView>(R.id.check_image)
			week.text = entry.value
			if (currentSelectDay.contains(entry.key)) {
				image.setImageResource(R.mipmap.app_check_flag25_blue_selected)
			} else {
				image.setImageResource(R.mipmap.app_check_flag25_unselected)
			}
			itemView.setOnClickListener {
				// The image is switched in the same branch as set membership, so the icon always
				// matches currentSelectDay.
				if (currentSelectDay.contains(entry.key)) {
					currentSelectDay.remove(entry.key)
					image.setImageResource(R.mipmap.app_check_flag25_unselected)
				} else {
					currentSelectDay.add(entry.key)
					image.setImageResource(R.mipmap.app_check_flag25_blue_selected)
				}
			}
			// The row is inflated with attachToRoot false and attached here, while uiSelectTimeCon
			// still supplies its layout params.
			uiSelectTimeCon.addView(itemView)
		}

		findViewById<View>(R.id.bottom_confirm).setOnClickListener {
			// sorted() yields a list and toMutableSet keeps that order, so {5, 1, 3} reaches the
			// caller as 1, 3, 5; an empty selection is passed as an empty set.
			confirmClickListener(currentSelectDay.sorted().toMutableSet())
			dismiss()
		}

		findViewById<View>(R.id.bottom_cancel).setOnClickListener {
			dismiss()
		}
	}

	override fun onCreateShowAnimator(): Animator? {
		return AnimationHelper.asAnimator().withTranslation(TranslationConfig.FROM_BOTTOM).toShow()
	}

	override fun onCreateDismissAnimator(): Animator {
		return AnimationHelper.asAnimator().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss()
	}
}
