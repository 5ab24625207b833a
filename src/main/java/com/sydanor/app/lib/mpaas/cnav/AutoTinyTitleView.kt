/*
 * Builds the title bar for an H5 page container from an inflated layout and serves it through the
 * BaseAbsTitleView overrides. The constructor finds the title texts, the back and home buttons,
 * the option views and a save text, and wires their clicks. Back and home go to the base class
 * events. Save runs the supplied callback and then close(). Later calls from the container
 * recolour the bar, set the titles or toggle views on these same children, so the constructor must
 * finish before any override is used.
 */
package com.sydanor.app.lib.mpaas.cnav

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R

import com.alipay.mobile.nebula.view.AbsTitleView
import com.alipay.mobile.nebula.view.H5TitleBarFrameLayout
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * isShowSave only sets the save text's starting visibility; nothing else here reads it.
 * saveClickListener runs on each tap of the save text.
 */
class AutoTinyTitleView(private val context: Context,isShowSave:Boolean=true ,private val saveClickListener: () -> Unit) : BaseAbsTitleView() {
    private val content:H5TitleBarFrameLayout
    private val mainTitleView: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View
    private val options1:View
    private val saveTv:TextView

    init {
        // With an Activity, the content root is passed to inflate only so layout params can be
        // generated. attachToRoot is false, so the view stays detached until the container adds
        // getContentView(). Any other Context inflates with no parent.
        val group: ViewGroup? = if (context is Activity) {
            (context as Activity).findViewById<View>(android.R.id.content) as ViewGroup
        } else {
            null
        }
        content = LayoutInflater.from(context).inflate(R.layout.h5_scene_title_layout, group, false) as H5TitleBarFrameLayout
        // Starts opaque black; resetTitle goes back to this same colour.
        content.getContentBgView().setColor(Color.parseColor("#ff000000"))
        mainTitleView = content.findViewById<View>(R.id.mainTitle) as TextView
        subTitleView = content.findViewById<View>(R.id.subTitle) as TextView
        btnBack = content.findViewById<View>(R.id.back) as ImageView
        btnBack.setOnClickListener { invokePageBackEvent() }
        optionContainer = content.findViewById(R.id.options)
        btHome = content.findViewById(com.facebook.R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }
        options1 = content.findViewById(R.id.options1)
        saveTv = content.findViewById<View>(R.id.save_tv) as TextView
        // The callback runs first, then close() from the base class, in that order on every tap.
        saveTv.setOnClickListener {    saveClickListener();close()  }
        saveTv.visibility = if(isShowSave)View.VISIBLE else View.GONE
    }

    override fun getBackgroundColor(): Int {
        return content.getContentBgView().getColor()
    }

    override fun setBackgroundAlphaValue(alpha: Int) {
        content.getContentBgView().setAlpha(alpha)
    }

    override fun setBackgroundColor(color: Int) {
        // A white background gets dark text and icons, any other colour light ones
        if (color and 0x00FFFFFF == 0x00FFFFFF) {
            mainTitleView.setTextColor(Color.BLACK)
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)
            saveTv.setTextColor(Color.BLACK)
        } else {
            mainTitleView.setTextColor(Color.WHITE)
            btnBack.setImageResource(R.drawable.icon_arrow_back)
            saveTv.setTextColor(Color.WHITE)
        }
        content.getContentBgView().setColor(color)
        // Runs only after the tints and the background have been updated.
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        return mainTitleView.getText().toString()
    }

    override fun setTitle(s: String) {
        mainTitleView.setText(s)
    }

    override fun showTitleLoading(show: Boolean) {}
    override fun setSubTitle(s: String) {
        subTitleView.setText(s)
    }

    override fun getMainTitleView(): TextView {
        return mainTitleView
    }

    override fun getSubTitleView(): TextView {
        return subTitleView
    }

    override fun setTitleImage(bitmap: Bitmap) {}
    override fun resetTitle() {
        // Restores only the background; the text and icon tints from the last setBackgroundColor
        // call stay as they are.
        content.getContentBgView().setColor(Color.parseColor("#ff000000"))
    }

    override fun getContentView(): View {
        return content
    }

    override fun showCloseButton(display: Boolean) {}
    override fun showBackButton(display: Boolean) {
        btnBack.visibility = View.VISIBLE
    }

    override fun showBackHome(display: Boolean) {
        btHome.visibility = if (display) View.VISIBLE else View.GONE
    }

    override fun showOptionMenu(display: Boolean) {
        optionContainer.visibility = View.GONE
        options1.visibility = View.VISIBLE
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Returns options1 for every index, the same view that showOptionMenu makes visible.
        return options1
    }

    override fun setOptionMenu(
            reset: Boolean, override: Boolean,
            isTinyApp: Boolean, menus: List<AbsTitleView.MenuData>
    ) {

    }

    override fun getPopAnchor(): View {
        return optionContainer
    }
}
