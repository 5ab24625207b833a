// Stand-in for the unserved BackgroundLibrary (com.noober.background) DrawableCreator: the Builder
// settings this app uses (solid colour, stroke colour and width, corner radius), built into a
// GradientDrawable.
package com.noober.background.drawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

class DrawableCreator {

    class Builder {
        private var solidColor: Int? = null
        private var strokeColor = 0
        private var strokeWidth = 0f
        private var cornersRadius = 0f

        fun setSolidColor(color: Int): Builder = apply { solidColor = color }

        fun setStrokeColor(color: Int): Builder = apply { strokeColor = color }

        /** Width in pixels. */
        fun setStrokeWidth(width: Float): Builder = apply { strokeWidth = width }

        /** Radius in pixels, the same for all four corners. */
        fun setCornersRadius(radius: Float): Builder = apply { cornersRadius = radius }

        fun build(): Drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            solidColor?.let { setColor(it) }
            if (strokeWidth > 0f) setStroke(Math.round(strokeWidth).coerceAtLeast(1), strokeColor)
            cornerRadius = cornersRadius
        }
    }
}
