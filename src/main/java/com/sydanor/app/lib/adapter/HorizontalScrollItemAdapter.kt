/*
 * Feeds one page's ItemBeans into a grid: each row inflates the vertical_item layout, and binding
 * both fills the holder and wires its ll_dianji layout to report clicks with the row's index and
 * the item's flagBit.
 */
package com.sydanor.app.lib.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R

class HorizontalScrollItemAdapter(
    private var context: Context, private var itemBeans: List<ItemBean>
) : RecyclerView.Adapter<HorizontalItemHolder>() {
    var findViewById: LinearLayout? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalItemHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.vertical_item, parent, false)
        // Overwritten on every inflation, so it refers only to the most recently created row.
        findViewById = view.findViewById<LinearLayout>(R.id.ll_dianji)
        return HorizontalItemHolder(view)
    }

    var mItemClickListener: OnItemClickListener? = null


    // 设置条目点击事件
    fun setItemClickListener(itemClickListener: OnItemClickListener) {
        this.mItemClickListener = itemClickListener
    }


    interface OnItemClickListener {
        fun onItemClick(position: Int, vide: Int)
    }


    override fun onBindViewHolder(viewHolder: HorizontalItemHolder, i: Int) {
        val itemBean = itemBeans[i]
        // The ll_dianji layout of the bound holder's own item view.
        val findViewById = viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_dianji)
        if (findViewById != null) {
            // The listener is read at click time, so one set after binding still receives clicks;
            // i and itemBean are captured at bind, e.g. a click on the third row sends index 2.
            findViewById.setOnClickListener(View.OnClickListener {
                mItemClickListener?.onItemClick(i, itemBean.flagBit)
            })
        }
        viewHolder.setItem(itemBean)
    }

    override fun getItemCount(): Int {
        return itemBeans.size;
    }
}
