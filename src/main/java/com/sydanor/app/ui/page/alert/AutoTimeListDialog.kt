/*
 * A dialog that shows a list of second-based timestamps as readable times. Each string in list is
 * converted to milliseconds, formatted as month-day time in the device locale, and placed in its
 * own inflated row inside the container. A tap on the edit-text layout closes the dialog.
 */
package com.sydanor.app.ui.page.alert

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@LayoutId(R.layout.dialog_auto_time_list)
class AutoTimeListDialog(context: Context, val list: List<String>) : BaseDialog(context) {

    @BindView(R.id.time_list_con)
    lateinit var uiAutoList: LinearLayout

    val formatter = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // Each entry is a timestamp in seconds
        list.forEach {
            // Passing false for attachToRoot keeps the row detached, so the addView call below
            // attaches it exactly once.
            val inflateView = LayoutInflater.from(context).inflate(R.layout.item_auto_time_list, uiAutoList, false)
            val textView = inflateView.findViewById<TextView>(R.id.item_auto_time_text)
            // Appending "000" turns seconds into milliseconds as text, so "1700000000" becomes
            // 1700000000000; an entry that is not numeric makes toLong throw
            // NumberFormatException.
            textView.text = formatter.format(Date((it + "000").toLong()))
            textView.textSize = 14f
            uiAutoList.addView(inflateView)
        }
    }


    @OnClick(R.id.layout_edittext)
    fun onClickConditionDevice() {
        dismiss()
    }
}
