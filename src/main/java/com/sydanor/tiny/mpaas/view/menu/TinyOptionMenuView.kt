/*
 * A horizontal bar holding one close icon. Tapping it finishes the Activity the view was built
 * with.
 */
package com.sydanor.tiny.mpaas.view.menu

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * 小程序右上角菜单: a close button that ends the mini-program screen it is shown on.
 */
class TinyOptionMenuView(context: Context) : LinearLayout(context) {

    private val closeButton = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        // If the context is not itself an Activity, for example the application context or a
        // ContextWrapper, the tap does nothing.
        closeButton.setOnClickListener { (context as? Activity)?.finish() }
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
