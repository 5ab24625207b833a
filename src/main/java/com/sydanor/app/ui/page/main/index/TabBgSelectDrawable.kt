/*
 * Builds the selected-tab background drawable, a solid theme-blue shape with rounded corners.
 */
package com.sydanor.app.ui.page.main.index

import android.graphics.drawable.Drawable

import app.sydanor.app.R
import com.sydanor.common.utils.ScreenUtils
import com.sydanor.common.utils.getResColor
import com.noober.background.drawable.DrawableCreator

object TabBgSelectDrawable : () -> Drawable {
    /**
     * Each call builds a new drawable; the 20dp corner radius is converted to pixels by
     * ScreenUtils.
     */
    override fun invoke(): Drawable = DrawableCreator.Builder()
        .setSolidColor(getResColor(R.color.sydanor_theme_blue_548CFF))
        .setCornersRadius(ScreenUtils.dip2px(20F).toFloat())
        .build()
}
