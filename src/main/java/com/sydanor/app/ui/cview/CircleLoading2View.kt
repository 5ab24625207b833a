/*
 * Draws a progress arc with a transparent-to-blue sweep gradient and can spin the whole view as a
 * loading indicator. Progress set through currentProgress is clamped and turned into a sweep
 * angle, which onDraw paints clockwise from the top. onLayout sizes the arc rectangle and rebuilds
 * the gradient around its centre. startAnim runs a coroutine loop that advances the view's
 * rotation until stopAnim or ON_DESTROY clears a shared flag, which is volatile because the loop
 * reads it off the main thread.
 */
package com.sydanor.app.ui.cview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.rxLifeScope

import app.sydanor.app.R

import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CircleLoading2View : View {
    /**
     * Only increases take effect: a value not above the current one is ignored, so this setter can
     * grow the arc but never shrink it.
     */
    var currentProgress = 0
        get() {
            return field
        }

        // 调用此方法调整进度
        set(progress) {
            if (progress > field) {
                if (progress > 100) {
                    field = 100
                } else if (progress < 0) {
                    field = 0
                } else {
                    field = progress
                }
                // Dividing by 100.0 keeps the maths in floating point; for example 40 gives 0.4 *
                // 360 = 144 degrees, while 150 is clamped to 100 and gives a full 360.
                mCurrentAngle = 360 * (field / 100.0)
                invalidate()
            }
        }
    private var mHintCirclePaint = Paint()
    private var mBigCirclePaint = Paint()
    private var mSmallCirclePaint = Paint()

    private var mBigCircleWidth = ScreenUtils.dip2px(16f)
    private var mSmallCircleWidth = ScreenUtils.dip2px(3f)
    /**
     * Sweep of the arc in degrees, from 0 to 360, set only by the currentProgress setter.
     */
    private var mCurrentAngle = 0.0 //当前进度
    private var mBigCircleRect = RectF()
    /**
     * Built here from an empty rectangle, so its centre is (0,0); onLayout replaces it once the
     * real bounds are known. Colour 0 is fully transparent and fades to blue over the first
     * quarter of the sweep.
     */
    private var mSweepGradient = SweepGradient(
        mBigCircleRect.centerX(), mBigCircleRect.centerY(), intArrayOf(
            0,
            getResColor(R.color.sydanor_theme_blue_548CFF)
        ), floatArrayOf(0f, 0.25f)
    )

    /**
     * Rotation of the whole view in degrees; the animation loop keeps it in steps of 10 from 0 to
     * 350.
     */
    private var deg = 0  //角度
    @Volatile
    private var isAniming = false

    /**
     * The paint setup is repeated in every constructor, so any change to the paints must be made
     * in all four.
     */
    constructor(context: Context?) : super(context) {
        mHintCirclePaint.color = getResColor(R.color.gray)
        mHintCirclePaint.strokeCap = Paint.Cap.ROUND
        mHintCirclePaint.style = Paint.Style.STROKE
        mHintCirclePaint.isAntiAlias = true
        mHintCirclePaint.strokeWidth = mBigCircleWidth.toFloat()

        mBigCirclePaint.color = getResColor(R.color.sydanor_theme_blue_548CFF)
        mBigCirclePaint.strokeCap = Paint.Cap.ROUND
        mBigCirclePaint.style = Paint.Style.STROKE
        mBigCirclePaint.isAntiAlias = true
        mBigCirclePaint.strokeWidth = mBigCircleWidth.toFloat()
        // With a shader set, the gradient supplies the arc's colours instead of the solid colour
        // above.
        mBigCirclePaint.shader = mSweepGradient

        mSmallCirclePaint.color = getResColor(R.color.sydanor_theme_white_FFFFFF)
        mSmallCirclePaint.strokeWidth = mSmallCircleWidth.toFloat()
        mSmallCirclePaint.style = Paint.Style.FILL
        mSmallCirclePaint.isAntiAlias = true
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        mHintCirclePaint.color = getResColor(R.color.gray)
        mHintCirclePaint.strokeCap = Paint.Cap.ROUND
        mHintCirclePaint.style = Paint.Style.STROKE
        mHintCirclePaint.isAntiAlias = true
        mHintCirclePaint.strokeWidth = mBigCircleWidth.toFloat()

        mBigCirclePaint.color = getResColor(R.color.sydanor_theme_blue_548CFF)
        mBigCirclePaint.strokeCap = Paint.Cap.ROUND
        mBigCirclePaint.style = Paint.Style.STROKE
        mBigCirclePaint.isAntiAlias = true
        mBigCirclePaint.strokeWidth = mBigCircleWidth.toFloat()
        mBigCirclePaint.shader = mSweepGradient

        mSmallCirclePaint.color = getResColor(R.color.sydanor_theme_white_FFFFFF)
        mSmallCirclePaint.strokeWidth = mSmallCircleWidth.toFloat()
        mSmallCirclePaint.style = Paint.Style.FILL
        mSmallCirclePaint.isAntiAlias = true
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mHintCirclePaint.color = getResColor(R.color.gray)
        mHintCirclePaint.strokeCap = Paint.Cap.ROUND
        mHintCirclePaint.style = Paint.Style.STROKE
        mHintCirclePaint.isAntiAlias = true
        mHintCirclePaint.strokeWidth = mBigCircleWidth.toFloat()

        mBigCirclePaint.color = getResColor(R.color.sydanor_theme_blue_548CFF)
        mBigCirclePaint.strokeCap = Paint.Cap.ROUND
        mBigCirclePaint.style = Paint.Style.STROKE
        mBigCirclePaint.isAntiAlias = true
        mBigCirclePaint.strokeWidth = mBigCircleWidth.toFloat()
        mBigCirclePaint.shader = mSweepGradient

        mSmallCirclePaint.color = getResColor(R.color.sydanor_theme_white_FFFFFF)
        mSmallCirclePaint.strokeWidth = mSmallCircleWidth.toFloat()
        mSmallCirclePaint.style = Paint.Style.FILL
        mSmallCirclePaint.isAntiAlias = true
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        mHintCirclePaint.color = getResColor(R.color.gray)
        mHintCirclePaint.strokeCap = Paint.Cap.ROUND
        mHintCirclePaint.style = Paint.Style.STROKE
        mHintCirclePaint.isAntiAlias = true
        mHintCirclePaint.strokeWidth = mBigCircleWidth.toFloat()

        mBigCirclePaint.color = getResColor(R.color.sydanor_theme_blue_548CFF)
        mBigCirclePaint.strokeCap = Paint.Cap.ROUND
        mBigCirclePaint.style = Paint.Style.STROKE
        mBigCirclePaint.isAntiAlias = true
        mBigCirclePaint.strokeWidth = mBigCircleWidth.toFloat()
        mBigCirclePaint.shader = mSweepGradient

        mSmallCirclePaint.color = getResColor(R.color.sydanor_theme_white_FFFFFF)
        mSmallCirclePaint.strokeWidth = mSmallCircleWidth.toFloat()
        mSmallCirclePaint.style = Paint.Style.FILL
        mSmallCirclePaint.isAntiAlias = true
    }

    protected override fun onDraw(canvas: Canvas) {
        // Starts at -90 degrees, the top of the oval, and sweeps clockwise by mCurrentAngle.
        canvas.drawArc( //画进度圆弧，这里是蓝色
            mBigCircleRect, -90f, mCurrentAngle.toFloat(), false, mBigCirclePaint
        )
    }

    protected override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // Insets the oval by the same amount on all four sides; for example, a 200 x 200 view with
        // an inset of 20 px gives a rectangle from 20 to 180, centred at (100, 100).
        val strokeInterval: Int = ScreenUtils.dip2px(10f)

        mBigCircleRect.left = (0 + strokeInterval).toFloat()
        val temp = mBigCircleRect.left
        mBigCircleRect.right = (width - strokeInterval).toFloat()
        mBigCircleRect.top = temp
        mBigCircleRect.bottom = (height - strokeInterval).toFloat()
        // Rebuilt on each layout so the gradient centre follows the new rectangle; the paint still
        // holds the old instance until it is given the new one.
        mSweepGradient = SweepGradient(
            mBigCircleRect.centerX(), mBigCircleRect.centerY(), intArrayOf(
                0,
                getResColor(R.color.sydanor_theme_blue_548CFF)
            ), floatArrayOf(0f, 0.25f)
        )
        mBigCirclePaint.shader = mSweepGradient
    }

    fun startAnim(lifecycle: Lifecycle) {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_DESTROY -> {
                        stopAnim()
                    }
                    else -> Unit
                }
            }
        })
        // Set before launching, because the loop exits as soon as it reads false.
        isAniming = true
        val rxlifeScope = lifecycle.rxLifeScope
        // Each call adds another observer and another loop, and all of them share deg and
        // isAniming.
        rxlifeScope.launch {
            withContext(Dispatchers.IO) {
                while (isAniming) {
                    // Ten degrees every 40 ms gives 36 steps per turn, about 1.44 s per revolution
                    // plus dispatch time.
                    deg += 10
                    deg %= 360
                    // View properties must be changed on the main thread, so each step switches
                    // back to Main.
                    withContext(Dispatchers.Main) {
                        rotation = deg.toFloat()
                    }
                    delay(40)
                }
            }
        }
    }

    fun stopAnim() {
        // The loop sees this only at its next check, after the current delay, and leaves the
        // rotation where it stopped.
        isAniming = false
    }
}
