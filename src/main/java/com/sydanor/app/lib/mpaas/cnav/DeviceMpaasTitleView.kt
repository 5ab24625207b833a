/*
 * Builds a title bar for an H5 page tied to one Device and headed by that device's name. The
 * constructor inflates the device title layout. It wires back and home to the base class events
 * and a tap on options1 to the edit callback, then sets the title from the device.
 * setBackgroundColor switches the back and edit icons between dark and light sets.
 * getOptionMenuContainer picks between the two option views by index. setTitle1 is the only path
 * here that puts other text in the main title, and it lasts only until the next setTitle call.
 */
package com.sydanor.app.lib.mpaas.cnav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R

import com.alipay.android.phone.mobilecommon.multimediabiz.biz.http.util.TextUtils
import com.alipay.mobile.nebula.view.AbsTitleView
import com.alipay.mobile.nebula.view.H5TitleBarFrameLayout
import com.sydanor.net.device.abs.Device
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

/**
 * device supplies the title text, and editClickListener runs on each tap of options1.
 */
class DeviceMpaasTitleView(private val context: Context, private val device: Device, private val editClickListener: () -> Unit) : BaseAbsTitleView() {
    private val content:H5TitleBarFrameLayout
    private val mainTitleView: TextView
    private val subTitleView: TextView
    private val btnBack: ImageView
    private val optionContainer: View
    private val btHome: View
    private val options1:View
    private val rightImage:ImageView

    init {
        // An Activity's content root supplies layout params for the inflated view; any other
        // Context gives no parent. The view is not attached here in either case.
        val group: ViewGroup? = if (context is Activity) {
            (context as Activity).findViewById<View>(android.R.id.content) as ViewGroup
        } else {
            null
        }
        content = LayoutInflater.from(context).inflate(R.layout.device_h5_title, group, false) as H5TitleBarFrameLayout
        content.getContentBgView().setColor(Color.parseColor("#ff000000"))
        mainTitleView = content.findViewById<View>(R.id.mainTitle_dev) as TextView
        subTitleView = content.findViewById<View>(R.id.subTitle) as TextView
        btnBack = content.findViewById<View>(R.id.back) as ImageView
        btnBack.setOnClickListener { invokePageBackEvent() }
        optionContainer = content.findViewById(R.id.options)
        btHome = content.findViewById(com.facebook.R.id.home)
        btHome.setOnClickListener { invokeHomeClickEvent() }
        options1 = content.findViewById(R.id.options1)
        options1.setOnClickListener { editClickListener() }
        // Holds the edit icon that setBackgroundColor swaps between its dark and light versions.
        rightImage =  content.findViewById(R.id.o1image)
        // This call comes after every view is found, because setTitle writes to mainTitleView. The
        // argument is not used; getTitle supplies the text.
        setTitle(device.deviceName)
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
            rightImage.setImageResource(R.drawable.mpaas_icon_edit_black)
        } else {
            mainTitleView.setTextColor(Color.WHITE)
            btnBack.setImageResource(R.drawable.icon_arrow_back)
            rightImage.setImageResource(R.drawable.mpaas_icon_edit)
            // Only this light branch forces options1 visible; a white colour leaves its visibility
            // unchanged.
            options1.visibility = View.VISIBLE
        }
        content.getContentBgView().setColor(color)
        notifyTitleBarChanged()
    }

    override fun getTitle(): String {
        // Returns an empty string when no name is available.
        return device?.deviceName ?: ""
    }

    // Always shows the device name, whatever title the page asks for
    override fun setTitle(str: String?) {
        mainTitleView.setText(this.getTitle())
    }

    override fun showTitleLoading(show: Boolean) {}

    fun setTitle1(s: String) {
        // A later setTitle call, from the container or elsewhere, writes the device name back over
        // this text.
        mainTitleView.setText(s)
    }

    override fun setSubTitle(subTitle: String?) {
        subTitleView.setText(subTitle)
    }

    override fun getMainTitleView(): TextView {
        return mainTitleView
    }

    override fun getSubTitleView(): TextView {
        return subTitleView
    }

    override fun setTitleImage(bitmap: Bitmap) {}
    override fun resetTitle() {
        // Resets only the background to opaque black; the title colour and icons keep the last
        // setBackgroundColor choice.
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
        btHome.visibility =  View.VISIBLE
    }

    override fun showOptionMenu(display: Boolean) {

        optionContainer.visibility = View.VISIBLE
        options1.visibility = View.VISIBLE
    }

    override fun getOptionMenuContainer(index: Int): View {
        // Index 1 gives options1, the edit button; 0 or any other index gives optionContainer.
        return if (index == 1) options1 else optionContainer
    }

    override fun setOptionMenu(
            reset: Boolean, override: Boolean,
            isTinyApp: Boolean, menus: List<AbsTitleView.MenuData>
    ) {
        // Visits at most the first two entries: five menus give positions 0 and 1, and an empty
        // list gives none.
        for (pos in 0 until Math.min(2, menus.size)) {
            val menu = menus.get(pos)
            if (isTinyApp) {
                TextUtils.isEmpty(menu.icon)
            }
        }
    }

    override fun getPopAnchor(): View {
        // This is the same view that getOptionMenuContainer returns for any index other than 1.
        return this.optionContainer
    }
}
