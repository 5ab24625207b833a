/*
 * A circular color picker: a hue sweep with a white-to-transparent radial gradient drawn over it.
 * The angle from the center picks the hue, the distance picks the saturation, and brightness stays
 * at 1. onSizeChanged sets the center, radius and shader that onDraw and onTouchEvent use, so both
 * depend on the first layout. Touches and setColor write the shared hsv array. onDraw places the
 * pointer from that array, and the listener gets the color built from it.
 */
package com.sydanor.app.ui.page.homeDrawer.colorView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色盘: 角度为色相, 半径为饱和度; 触摸选色并回调 onColorChanged
 */
public class GradientView extends View {

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue in degrees, saturation 0..1 and value; every writer leaves value at 1.
     */
    private final float[] hsv = new float[]{0f, 0f, 1f};
    private OnColorChangedListener listener;
    private float radius;
    private float centerX;
    private float centerY;

    public GradientView(Context context) {
        this(context, null);
    }

    public GradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(4f);
        pointerPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置颜色(移动指针, 不回调)
     */
    public void setColor(int color) {
        // The pointer redraws and the listener is not called.
        setColor(color, true, false);
    }

    public void setColor(int color, boolean updatePointer, boolean callback) {
        Color.colorToHSV(color, hsv);
        // Brightness is dropped because the disc shows only full-value colors: 0xFF800000 comes
        // back from the callback as 0xFFFF0000.
        hsv[2] = 1f;
        if (updatePointer) {
            invalidate();
        }
        if (callback && listener != null) {
            listener.onColorChanged(Color.HSVToColor(hsv));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // 8 px inside the smaller half-size, but at least 1, so the touch division never uses
        // zero; a 400×300 view gives 142.
        radius = Math.max(1f, Math.min(w, h) / 2f - 8f);
        int[] hues = new int[13];
        // 13 stops at 30° steps; the last one, (12*30)%360 = 0, is red again, so the sweep closes
        // without a seam.
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        Shader sweep = new SweepGradient(centerX, centerY, hues, null);
        // White at the center fading to transparent at the rim; drawn over the sweep, it lowers
        // saturation toward the middle.
        Shader radial = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        discPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, discPaint);
        // Same convention as the atan2 in onTouchEvent, clockwise from the positive x axis because
        // y grows downward, so the pointer lands where the finger was.
        double angle = Math.toRadians(hsv[0]);
        float px = centerX + (float) (Math.cos(angle) * hsv[1] * radius);
        float py = centerY + (float) (Math.sin(angle) * hsv[1] * radius);
        canvas.drawCircle(px, py, 12f, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
                hsv[0] = hue < 0 ? hue + 360f : hue;
                // A touch beyond the rim is clamped to full saturation at the touched angle.
                hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(Color.HSVToColor(hsv));
                }
                // Returning true for DOWN keeps MOVE and UP arriving for the whole gesture.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
