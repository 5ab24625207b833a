/*
 * A ViewPager whose touch interception can be switched off: after setCanScroll(false), it never
 * intercepts, so drags reach child views instead of turning pages.
 */
package com.sydanor.app.ui.cview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ViewPagerPlus : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var isCan = true

    fun setCanScroll(isCan: Boolean) {
        this.isCan = isCan
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (!isCan) false else super.onInterceptTouchEvent(ev)
    }


}
