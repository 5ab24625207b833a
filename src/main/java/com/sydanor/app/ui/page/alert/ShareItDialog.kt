/*
 * Shows a given bitmap in a dialog and closes the dialog when the container around it is tapped.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R

import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.net.device.abs.Device

@LayoutId(R.layout.shareit_dialog)
class ShareItDialog(context: Context?, var addLogin: Bitmap?, private val device: Device) : BaseDialog(context) {
    @BindView(R.id.iv_image)
    lateinit var ivImage: ImageView

    @BindView(R.id.ll_rq)
    lateinit var linearLayout: ViewGroup

    @BindView(R.id.tv_ble)
    lateinit var tvBle: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // A null addLogin leaves the image view empty. The bitmap is read only here, when the view
        // is created.
        ivImage.setImageBitmap(addLogin)
        linearLayout.setOnClickListener{
            dismiss()
        }
    }
}
