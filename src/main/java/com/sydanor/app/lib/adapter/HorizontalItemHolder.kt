/*
 * Holds one grid cell's view and, on each bind, looks up its image and text views to show an
 * ItemBean's icon resource and title; a null view throws at construction.
 */
package com.sydanor.app.lib.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R

class HorizontalItemHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
    fun setItem(item: ItemBean) {
        val imageView = itemView.findViewById<View>(R.id.verticalImgView) as ImageView
        val textView = itemView.findViewById<View>(R.id.verticalText) as TextView
        imageView.setImageResource(item.icon)
        textView.setText(item.title)
    }
}
