/*
 * A WebView that acts as a nested-scrolling child and reports whether its content is at the top. A
 * touch press starts a vertical nested scroll. Each move offers its vertical delta to the parent
 * first. Release or cancel ends the nested scroll. Every NestedScrollingChild call goes to one
 * helper. onScrollChanged tells the listener only when scrollY moves onto or off zero.
 */
package com.sydanor.app.ui.cview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * 参与嵌套滑动的 WebView: 滚动到顶部时通知可以下拉刷新
 */
class NestScrollWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs), NestedScrollingChild {

    private val childHelper = NestedScrollingChildHelper(this).apply { isNestedScrollingEnabled = true }

    private var refreshStateListener: ((Boolean) -> Unit)? = null

    /**
     * Y of the previous touch event; each move measures against it and then replaces it, so dy is
     * per event, not since the press.
     */
    private var lastY = 0f

    private val consumed = IntArray(2)

    private val offset = IntArray(2)

    /**
     * true: 在顶部, 可以下拉刷新
     */
    fun setRefreshStateListener(listener: (Boolean) -> Unit) {
        refreshStateListener = listener
        // Reports the current state at once, so a new listener does not wait for the first scroll
        // change.
        listener(scrollY == 0)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Fires only on a crossing: t=0 after oldt=40 gives true, t=40 after oldt=0 gives false,
        // and t=40 after oldt=20 gives nothing.
        if ((t == 0) != (oldt == 0)) refreshStateListener?.invoke(t == 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up: lastY 300 and y 280 give dy 20; toInt
                // truncates, so a move under one pixel sends 0.
                val dy = (lastY - event.y).toInt()
                lastY = event.y
                dispatchNestedPreScroll(0, dy, consumed, offset)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        // The event is always passed on, so the page still scrolls itself whatever the parent did
        // with the pre-scroll.
        return super.onTouchEvent(event)
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

    override fun stopNestedScroll() = childHelper.stopNestedScroll()

    override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean =
        childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean =
        childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
        childHelper.dispatchNestedPreFling(velocityX, velocityY)
}
