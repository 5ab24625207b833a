/*
 * Builds the title bar for an mPaaS H5 page from the device_h5_title layout. It finds the child
 * views once in the init block and exposes them through the BaseAbsTitleView overrides.
 * setBackgroundColor picks dark or light text and icon resources from the new color, stores the
 * color on the layout's background view, then calls notifyTitleBarChanged. Back and home clicks
 * are passed on to invokePageBackEvent and invokeHomeClickEvent. Every view field is assigned in
 * init before setTitle runs there.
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
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * title1 is shown as the main title once construction ends. When context is an Activity, its
 * content view serves as the inflation parent.
 */
open class CommonMpaasTitleView(private val context: Context, private var title1: String) : BaseAbsTitleView() {
    override fun getBackgroundColor(): Int {
        return content.contentBgView.color
    }

    override fun setBackgroundAlphaValue(value: Int) {
        content.contentBgView.alpha = value
    }

    override fun setBackgroundColor(color: Int) {
        // The test holds only when all low 24 color bits are set, whatever the alpha. So
        // 0xFFFFFFFF and 0x80FFFFFF take the black branch, while 0xFFFEFFFF and 0xFF000000 take
        // the white one.
        if(color and 16777215 == 16777215) {
            mainTitleView.setTextColor(Color.BLACK)
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)
            rightImage.setImageResource(R.drawable.mpaas_icon_edit_black)
        } else {
            mainTitleView.setTextColor(Color.WHITE)
            btnBack.setImageResource(R.drawable.icon_arrow_back)
            rightImage.setImageResource(R.drawable.mpaas_icon_edit)
            // Only this branch shows options1; the black branch leaves its visibility as it was.
            options1.visibility = View.VISIBLE
        }
        content.contentBgView.color = color
        // Runs after the color is stored, so getBackgroundColor already returns the new value.
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        return mainTitleView.text.toString()
    }

    override fun setTitle(title: String?) {
        mainTitleView.text = title
    }

    override fun setSubTitle(subtitle: String?) {
        subTitleView.text = subtitle
    }

    override fun getMainTitleView(): TextView {
        return mainTitleView
    }

    override fun getSubTitleView(): TextView {
        return subTitleView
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
        btHome.visibility = View.VISIBLE
    }

    override fun showCloseButton(show: Boolean) {

    }

    override fun showTitleLoading(show: Boolean) {

    }

    override fun showOptionMenu(show: Boolean) {
        optionContainer.visibility = View.GONE
        options1.visibility = View.GONE
    }

    override fun getOptionMenuContainer(which: Int): View {
        // 1 selects options1; every other value, including 0 or negatives, returns
        // optionContainer.
        return if (which == 1) options1 else optionContainer
    }

    override fun getPopAnchor(): View {
        return optionContainer
    }

    override fun setTitleImage(bmp: Bitmap) {

    }
    private var content: H5TitleBarFrameLayout
    private var mainTitleView: TextView
    private var subTitleView: TextView
    private var btnBack: ImageView
    private var optionContainer: View
    private var options1: View
    private var rightImage: ImageView
    private var btHome: View
    init {
        val parent = if (context is Activity) {
            context.findViewById<View>(android.R.id.content) as ViewGroup
        } else {
            null
        }
        // attachToRoot is false, so the view is not added to the parent here, and the parent only
        // supplies layout parameters. With a null parent, the layout's root layout parameters are
        // dropped.
        content = (LayoutInflater.from(context)
            .inflate(
                R.layout.device_h5_title,
                parent,
                false
            ) as H5TitleBarFrameLayout)
        content.contentBgView.color = Color.parseColor("#ff000000")
        mainTitleView = content.findViewById(R.id.mainTitle_dev)
        subTitleView = content.findViewById(R.id.subTitle)
        btnBack = content.findViewById(R.id.back)
        btnBack.setOnClickListener {
            //返回事件
            invokePageBackEvent()
        }

        optionContainer = content.findViewById(R.id.options)
        btHome = content.findViewById(R.id.home)
        btHome.setOnClickListener {
            //主页点击事件
            invokeHomeClickEvent()
        }
        options1 = content.findViewById(R.id.options1)
        // Starts hidden until setBackgroundColor takes its non-black branch.
        options1.visibility = View.GONE
        rightImage = content.findViewById(R.id.o1image)
        // Must stay after mainTitleView is found above, since setTitle writes to it.
        setTitle(title1)
    }

    override fun setOptionMenu(disableBack: Boolean, disableHome: Boolean, dynamicMenu: Boolean, menuList: List<AbsTitleView.MenuData>) {
        val maxMenuItem = 2
        var index = 0
        // Visits at most the first two entries; an empty list skips the loop.
        while (index < maxMenuItem && index < menuList.size) {
            val menu = menuList[index]
            if (dynamicMenu) {
                TextUtils.isEmpty(menu.icon)
            }
            index++
        }
    }
}
