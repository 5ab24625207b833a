/*
 * Builds a scene-editing title bar from its own layout, with a text save button instead of an edit
 * icon. A constructor flag decides whether save is shown, and tapping it runs the caller's save
 * callback and then close from the base class. setBackgroundColor picks black or white for the
 * title and save text along with the matching back arrow. Every option-menu index resolves to
 * options1.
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

class SceneTinyTitleView(
    private val context: Context,
    isShowSave: Boolean = true,
    private val saveClickListener: () -> Unit,
) : BaseAbsTitleView() {

    private val content: H5TitleBarFrameLayout
    private val mainTitleView: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View

    private val options1: View
    private val saveTv: TextView

    init {
        val parent: ViewGroup? = if (context is Activity)
            context.findViewById<View>(android.R.id.content) as ViewGroup
        else null

        content =
            LayoutInflater.from(context).inflate(R.layout.h5_scene_title_layout, parent, false) as H5TitleBarFrameLayout
        // Opaque black initial colour, the same value resetTitle restores without touching text or
        // icon colours.
        content.contentBgView.color = Color.parseColor("#ff000000")

        mainTitleView = content.findViewById(R.id.mainTitle)

        subTitleView = content.findViewById(R.id.subTitle)

        btnBack = content.findViewById(R.id.back)
        btnBack.setOnClickListener { invokePageBackEvent() }

        val optionContainer = content.findViewById<View>(R.id.options)
        this.optionContainer = optionContainer

        btHome = content.findViewById(R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }

        options1 = content.findViewById(R.id.options1)

        saveTv = content.findViewById(R.id.save_tv);

        // The save callback runs first and close second, so a callback that throws prevents close
        // from running.
        saveTv.setOnClickListener {
            saveClickListener()
            close()
        }
        if (isShowSave) {
            saveTv.visibility = View.VISIBLE
        } else {
            saveTv.visibility = View.GONE
        }
    }

    override fun getBackgroundColor(): Int = content.contentBgView.color

    override fun setBackgroundAlphaValue(alphaValue: Int) {
        content.contentBgView.alpha = alphaValue
    }

    override fun setBackgroundColor(color: Int) {
        // Alpha is masked off, so 0x00FFFFFF still counts as white and gives black title and save
        // text with the dark arrow. Any other RGB gets white text and the light arrow.
        if (color and 0xFFFFFF == 0xFFFFFF) {
            mainTitleView.setTextColor(0xFF000000.toInt())
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)
            saveTv.setTextColor(0xFF000000.toInt())
        } else {
            mainTitleView.setTextColor(0xFFFFFFFF.toInt())
            btnBack.setImageResource(R.drawable.icon_arrow_back)
            saveTv.setTextColor(0xFFFFFFFF.toInt())
        }
        content.contentBgView.color = color
        // Runs after the new colour is stored.
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        return mainTitleView.text.toString()
    }

    override fun setTitle(title: String) {
        mainTitleView.text = title
    }

    override fun setSubTitle(title: String) {
        subTitleView.text = title
    }

    override fun getMainTitleView(): TextView {
        return mainTitleView
    }

    override fun getSubTitleView(): TextView {
        return subTitleView
    }

    override fun setTitleImage(bitmap: Bitmap) {

    }

    override fun showTitleLoading(show: Boolean) {
    }

    override fun showCloseButton(show: Boolean) {

    }

    override fun resetTitle() {
        content.contentBgView.color = Color.parseColor("#ff000000")
    }

    override fun getContentView(): View {
        return content
    }

    override fun showBackButton(show: Boolean) {
        btnBack.visibility = View.VISIBLE

    }

    override fun showBackHome(show: Boolean) {
        // Home visibility follows show: false gives GONE, which also frees its space in the
        // layout.
        btHome.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showOptionMenu(show: Boolean) {
        // The container is hidden while options1 is shown, whatever show is.
        optionContainer.visibility = View.GONE
        options1.visibility = View.VISIBLE
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Every index, 0 or otherwise, resolves to options1.
        return options1
    }

    override fun getPopAnchor(): View {
        return optionContainer
    }

    override fun setOptionMenu(
        reset: Boolean,
        override: Boolean,
        isTinyApp: Boolean,
        menus: List<AbsTitleView.MenuData?>
    ) {

    }
}
