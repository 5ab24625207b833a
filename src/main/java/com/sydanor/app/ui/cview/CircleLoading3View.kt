/*
 * Draws a circular progress ring: a full gray track with a blue arc over it whose sweep follows
 * currentProgress. Setting currentProgress turns it into currentAngle and calls invalidate, and
 * onDraw then paints both arcs into the shared bigCircleRect. onLayout must size that rect first;
 * until it does, the rect is empty and nothing visible is drawn.
 */
package com.sydanor.app.ui.cview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.sydanor.app.R
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor

class CircleLoading3View : View {

    private var bigCircleWidth = ScreenUtils.dip2px( 2f)
    private var hintCirclePaint = Paint().apply {
        color = getResColor( R.color.gray)
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = bigCircleWidth.toFloat()
    }
    private var bigCirclePaint = Paint().apply {
        color = getResColor( R.color.sydanor_theme_blue_548CFF)
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = bigCircleWidth.toFloat()
    }

    private var bigCircleRect = RectF()
    private var currentAngle = 0.0

    // Progress only ever moves forward and is clamped to 0..100
    var currentProgress = 0
        set(value) {
            if (value > field) {
                field = if (value > 100) {
                    100
                } else if (value < 0) {
                    0
                } else {
                    value
                }
                // Maps 0..100 to degrees: 25 gives 90, and 100 gives a full 360-degree ring.
                currentAngle = field.toDouble() / 100 * 360
                invalidate()
            }
        }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onDraw(canvas: Canvas) {
        canvas.run {
            drawArc(bigCircleRect, 0f, 360f, false, hintCirclePaint)
            // A start angle of -90 puts the arc's start at the top, and the sweep runs clockwise
            // by currentAngle degrees.
            drawArc(bigCircleRect, -90f, currentAngle.toFloat(), false, bigCirclePaint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The stroke is 2dp wide and centered on the path, so insetting the rect by 2dp keeps the
        // half that lies outside the oval inside the view bounds.
        val tmpPadding = ScreenUtils.dip2px( 2f)
        bigCircleRect.apply {
            this.left = 0f + tmpPadding
            // width and height are already set when onLayout runs, so the rect follows the view's
            // current size.
            this.right = width - tmpPadding.toFloat()
            this.top = 0f + tmpPadding
            this.bottom = height - tmpPadding.toFloat()
        }
    }

}
