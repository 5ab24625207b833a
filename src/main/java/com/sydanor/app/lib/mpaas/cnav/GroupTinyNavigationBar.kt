/*
 * Builds a title bar for a device page by inflating a title layout and keeping references to its
 * title, subtitle, back, home and option views. The init block wires the clicks: back raises the
 * page-back event and then stops microphone recording, home raises the home event, and the first
 * option slot calls the caller's edit callback. After that, the base class drives the bar through
 * the overrides. setBackgroundColor switches text and icons between dark and light variants, and
 * the title is always read from the device.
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
import com.sydanor.app.lib.mpaas.audio.MicrophoneManage
import com.sydanor.net.device.abs.Device
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * The device is read for its name on every getTitle call, so the title follows the device object's
 * current name.
 */
class GroupTinyNavigationBar(
    private val context: Context,
    private val device: Device,
    private val editClickListener: () -> Unit
) : BaseAbsTitleView() {

    private val content: H5TitleBarFrameLayout
    private val mainTitleView: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View

    private val options1: View

    private val rightImage: ImageView

    init {
        // Only an Activity gives a content root. It is passed as the parent so the inflated layout
        // gets layout params, and attachToRoot false keeps it detached. Any other context inflates
        // with no parent.
        val parent: ViewGroup? = if (context is Activity)
            context.findViewById<View>(android.R.id.content) as ViewGroup
        else null

        content =
            LayoutInflater.from(context).inflate(R.layout.device_h5_title, parent, false) as H5TitleBarFrameLayout
        content.contentBgView.color = Color.parseColor("#ff000000")

        mainTitleView = content.findViewById(R.id.mainTitle_dev)

        subTitleView = content.findViewById(R.id.subTitle)

        btnBack = content.findViewById(R.id.back)
        btnBack.setOnClickListener {
            invokePageBackEvent()
            // Runs on every back tap, after the page-back event has been raised.
            MicrophoneManage.stopRecordAudio()
        }

        val optionContainer = content.findViewById<View>(R.id.options)
        this.optionContainer = optionContainer

        btHome = content.findViewById(R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }


        options1 = content.findViewById(R.id.options1)
        options1.setOnClickListener {
            editClickListener()
        }

        // This runs before rightImage is assigned. That works because setTitle touches only
        // mainTitleView, so any call added here that reaches rightImage, such as
        // setBackgroundColor, must move below the next line.
        setTitle(device.deviceName)
        rightImage = content.findViewById(R.id.o1image)
    }

    override fun getBackgroundColor(): Int = content.contentBgView.color

    override fun setBackgroundAlphaValue(alphaValue: Int) {
        content.contentBgView.alpha = alphaValue
    }

    override fun setBackgroundColor(color: Int) {
        // Masks off the alpha byte so only RGB is compared. 0x80FFFFFF and 0xFFFFFFFF both count
        // as white and get black text and dark icons, while 0xFFF0F0F0 takes the light branch.
        if (color and 0xFFFFFF == 0xFFFFFF) {
            mainTitleView.setTextColor(0xFF000000.toInt())
            btnBack.setImageResource(R.drawable.icon_arrow_black_back)
            rightImage.setImageResource(R.drawable.mpaas_icon_edit_black)
        } else {
            mainTitleView.setTextColor(0xFFFFFFFF.toInt())
            btnBack.setImageResource(R.drawable.icon_arrow_back)
            rightImage.setImageResource(R.drawable.mpaas_icon_edit)
            // Only the non-white branch forces the edit option visible; a white background leaves
            // its visibility as it was.
            options1.visibility = View.VISIBLE
        }
        content.contentBgView.color = color
        // Called after the colour is stored, so getBackgroundColor already returns the new value
        // when this runs.
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        // A null device name yields an empty string, so the title view never receives null.
        return device.deviceName ?: ""
    }

    // The title always shows the device name
    override fun setTitle(title: String?) {
        mainTitleView.text = getTitle()
    }

    override fun setSubTitle(title: String?) {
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
        // Restores only the initial opaque black. Text colours, icons and the change notification
        // are left untouched.
        content.contentBgView.color = Color.parseColor("#ff000000")
    }

    override fun getContentView(): View {
        return content
    }

    override fun showBackButton(show: Boolean) {
        btnBack.visibility = View.VISIBLE

    }

    override fun showBackHome(show: Boolean) {
        btHome.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showOptionMenu(show: Boolean) {
        optionContainer.visibility = View.VISIBLE
        options1.visibility = View.VISIBLE
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Index 1 maps to the edit option slot; every other index, including 0, returns the whole
        // option container.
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
