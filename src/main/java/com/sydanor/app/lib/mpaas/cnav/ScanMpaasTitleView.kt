/*
 * Builds a scan-page title bar from the device title layout, but hides the ordinary title view and
 * shows a second one fixed to a resource string. Titles passed to setTitle are kept in the hidden
 * view, so getTitle and getMainTitleView report them while the screen keeps the fixed text. Back
 * and home raise the base class events. The edit option is wired to the caller's callback but is
 * hidden at creation and by every showOptionMenu call.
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

import com.alipay.android.phone.mobilecommon.multimediabiz.biz.http.util.TextUtils
import com.alipay.mobile.nebula.view.AbsTitleView
import com.alipay.mobile.nebula.view.H5TitleBarFrameLayout
import com.sydanor.common.utils.getResString
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

class ScanMpaasTitleView(
    private val context: Context,
    private val editClickListener: () -> Unit
) : BaseAbsTitleView() {

    private val content: H5TitleBarFrameLayout
    private val mainTitleView: TextView
    /**
     * The visible title; mainTitleView stays GONE and only stores the last title passed to
     * setTitle.
     */
    private val mainTitleView1: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View

    private val options1: View

    init {
        val parent: ViewGroup? = if (context is Activity)
            context.findViewById<View>(android.R.id.content) as ViewGroup
        else null

        content =
            LayoutInflater.from(context).inflate(R.layout.device_h5_title, parent, false) as H5TitleBarFrameLayout
        content.contentBgView.color = Color.parseColor("#ff000000")

        mainTitleView = content.findViewById(R.id.mainTitle_dev)
        // Hidden from the start, and nothing in this class makes it visible again.
        mainTitleView.visibility = View.GONE

        mainTitleView1 = content.findViewById(R.id.mainTitle_dev1)

        subTitleView = content.findViewById(R.id.subTitle)

        btnBack = content.findViewById(R.id.back)
        btnBack.setOnClickListener { invokePageBackEvent() }

        val optionContainer = content.findViewById<View>(R.id.options)
        this.optionContainer = optionContainer

        btHome = content.findViewById(R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }


        options1 = content.findViewById(R.id.options1)
        options1.setOnClickListener {
            editClickListener()
        }

        // The edit option starts hidden, so its click listener fires only if something makes it
        // visible.
        options1.visibility = View.GONE
        setTitle1(getResString(R.string.app_text127))
    }

    override fun getBackgroundColor(): Int = content.contentBgView.color

    override fun setBackgroundAlphaValue(alphaValue: Int) {
        content.contentBgView.alpha = alphaValue
    }

    override fun setBackgroundColor(color: Int) {
        // Only the RGB bits are compared, so 0xCCFFFFFF counts as white and turns the visible
        // title black with the dark back arrow. Any other colour gives white text. The hidden
        // title view is not recoloured.
        if (color and 0xFFFFFF == 0xFFFFFF) {
            mainTitleView1.setTextColor(0xFF000000.toInt())
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)
        } else {
            mainTitleView1.setTextColor(0xFFFFFFFF.toInt())
            btnBack.setImageResource(R.drawable.icon_arrow_back)
        }
        content.contentBgView.color = color
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        // Returns the stored hidden title, not the fixed text on screen: after setTitle("A") this
        // yields "A".
        return mainTitleView.text.toString()
    }

    // The visible title stays the fixed scan text
    override fun setTitle(title: String) {
        // Keeps the caller's title for getTitle, then rewrites the visible title so it always
        // shows the resource string.
        mainTitleView.text = title
        setTitle1(getResString(R.string.app_text127))
    }

    /**
     * Writes only the visible title view, so unlike setTitle it does not change what getTitle
     * returns.
     */
    fun setTitle1(title: String) {
        mainTitleView1.text = title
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
        // Shown whatever show is, so the home button stays visible.
        btHome.visibility = View.VISIBLE
    }

    override fun showOptionMenu(show: Boolean) {
        // Both option views are hidden whatever show is, which keeps the edit option off screen.
        optionContainer.visibility = View.GONE
        options1.visibility = View.GONE
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Index 1 returns the hidden edit option; all other indexes return the container.
        if (index == 1) {
            return options1
        }
        return optionContainer
    }

    override fun setOptionMenu(
        reset: Boolean,
        override: Boolean,
        isTinyApp: Boolean,
        menus: List<AbsTitleView.MenuData>
    ) {
        for ((i: Int, data: AbsTitleView.MenuData) in menus.withIndex()) {
            if (i >= 2) {
                break
            }
            if (isTinyApp) {
                if (TextUtils.isEmpty(data.icon)) {

                }
            }
        }
    }

    override fun getPopAnchor(): View {
        return optionContainer
    }
}
