/*
 * Draws a circular progress ring with an 8dp gray track, a blue progress arc and a white dot
 * marking where the arc ends. currentProgress is turned into currentAngle, which onDraw reads both
 * for the arc sweep and for the dot's position. Both also depend on bigCircleRect, which onLayout
 * fills from the view's size, so nothing visible is drawn before the first layout.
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
import kotlin.math.cos
import kotlin.math.sin

class CircleLoadingView : View {

    private var bigCircleWidth = ScreenUtils.dip2px( 8f)
    /**
     * Used in onDraw as the radius of the end dot.
     */
    private var smallCircleWidth = ScreenUtils.dip2px( 3f)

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
    private var smallCirclePaint = Paint().apply {
        color = getResColor( R.color.sydanor_theme_white_FFFFFF)
        strokeWidth = smallCircleWidth.toFloat()
        style = Paint.Style.FILL
        isAntiAlias = true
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
                currentAngle = (field.toDouble() / 100) * 360
                invalidate()
            }
        }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onDraw(canvas: Canvas) {
        // The dot measures its angle clockwise from the top, matching the arc's -90 start: x =
        // centerX + halfWidth·sin(a) and y = centerY − halfHeight·cos(a), with a turned from
        // degrees into radians. At progress 25 (90 degrees), sin is 1 and cos is 0, so the dot
        // sits at the midpoint of the right edge.
        canvas.run {
            drawArc(bigCircleRect, 0f, 360f, false, hintCirclePaint)
            drawArc(bigCircleRect, -90f, currentAngle.toFloat(), false, bigCirclePaint)
            // Dot at the end of the progress arc
            drawCircle(
                    (bigCircleRect.centerX() + (bigCircleRect.width() / 2) * sin(
                        currentAngle / 180f * Math.PI
                    )).toFloat(),
                    (bigCircleRect.centerY() - (bigCircleRect.height() / 2) * cos(currentAngle / 180f * Math.PI)).toFloat(),
                    smallCircleWidth.toFloat(),
                    smallCirclePaint
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Inset 5dp: the 8dp stroke reaches 4dp outside the path and the 3dp dot reaches 3dp, so
        // both stay inside the view.
        val tmpBerder = ScreenUtils.dip2px( 5f)
        bigCircleRect.apply {
            this.left = 0f + tmpBerder
            this.right = width - tmpBerder.toFloat()
            this.top = 0f + tmpBerder
            this.bottom = height - tmpBerder.toFloat()
        }

    }


}
