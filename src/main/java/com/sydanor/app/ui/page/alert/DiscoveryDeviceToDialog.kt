/*
 * A plain Android dialog anchored to the bottom of the screen, built from its own layout, with a
 * title view and one right button. onCreate sets gravity, animation and outside-touch cancelling,
 * then inflates the layout, wires the button and installs it as content. show then stretches the
 * window to full width with a height that wraps its content. The button forwards taps to a
 * listener stored by setYesOnclickListener. Because the listener is read at tap time, it can be
 * registered before or after the dialog is shown.
 */
package com.sydanor.app.ui.page.alert

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R

import com.sydanor.app.ui.cview.RadiusButton

class DiscoveryDeviceToDialog(var mContext: Context, themeResId: Int) : Dialog(mContext, themeResId) {

    var Yesok: RadiusButton? = null
    var titleTV: TextView? = null
    var icon1: ImageView? = null
    var icon2: ImageView? = null
    private var yesOnclickListener: DiscoveryDeviceDialog.onYesOnclickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tap outside the dialog cancels it.
        this.setCanceledOnTouchOutside(true)
        val window: Window? = this.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.BottomDialog)
        //若需要动画效果，考虑style的使用
        val dialogview: View = LayoutInflater.from(mContext).inflate(R.layout.dialog_title_bottom_message_two_button_discovery, null)
        // initView looks up views on the inflated tree itself, so it works before setContentView
        // is called.
        initView(dialogview)
        setContentView(dialogview)
    }


    private fun initView(view: View) {
        titleTV = view.findViewById<TextView>(R.id.dialog_message_title)
        Yesok = view.findViewById<RadiusButton>(R.id.temple_right_btn)
        // With no listener registered, a tap does nothing. The button does not dismiss the dialog
        // on its own.
        Yesok?.setOnClickListener { if (yesOnclickListener != null) yesOnclickListener!!.onYesOnclick() }
    }


    /**
     * This runs after super.show, so the window exists; the new width and height are then written
     * back to it. Because the layout was inflated with a null parent, its root layout size is not
     * applied, and this step provides the size instead.
     */
    override fun show() {
        super.show()
        val window = this.window!!
        val params = window.attributes
        params.gravity = Gravity.BOTTOM
        //设置dialog的宽度为当前手机屏幕的宽度
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        //可根据自己的需要，设置dialog的高度，使用wrap_content基本可满足需求
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        this.window!!.attributes = params
    }

    override fun dismiss() {
        super.dismiss()
    }

    /**
     * Only the listener is stored, and it replaces any earlier one.
     */
    fun setYesOnclickListener(content: String?, yesOnclickListener1: DiscoveryDeviceDialog.onYesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener1
    }

    interface onYesOnclickListener {
        fun onYesOnclick()
    }
}
