/*
 * Records the touch-down point, then on each move compares the total travel since that point. Only
 * when that travel is more horizontal than vertical, and scrolling is allowed, does ViewPager's
 * own intercept logic get to decide. After setCanScroll(false), every event returns false and
 * touches stay with child views.
 */
package com.sydanor.app.ui.cview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * ViewPager that takes over only left/right drags, measured from the touch-down point.
 */
class OnlyLeftRightScrollerViewPagerPlus : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var beforeX = 0f
    var beforeY = 0f
    private var isCan = true

    fun setCanScroll(isCan: Boolean) {
        this.isCan = isCan
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                beforeX = ev.x
                beforeY = ev.y
                if (isCan) super.onInterceptTouchEvent(ev) else false
            }
            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point, not the last move: down at (100,100) and a move to
                // (70,90) give dx 30 and dy 10, so ViewPager is consulted.
                val dx = beforeX - ev.x
                val dy =  beforeY - ev.y
                // Only a drag more horizontal than vertical is taken over.
                if(isCan && abs(dx) > abs(dy)){
                    super.onInterceptTouchEvent(ev)
                }else{
                    false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isCan) super.onInterceptTouchEvent(ev) else false
            }
            else -> {
                if (isCan) super.onInterceptTouchEvent(ev) else false
            }
        }
    }
}
