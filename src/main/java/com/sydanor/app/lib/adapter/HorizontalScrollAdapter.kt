/*
 * Pages a list of item groups through a ViewPager: each page is a RecyclerView built on demand as
 * a four-column vertical grid over one group. Each page adapter reports its clicks to this
 * adapter, which relays them to its own optional listener.
 */
package com.sydanor.app.lib.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

// ViewPager 适配器
class HorizontalScrollAdapter(
    private val context: Context,
    private val maps: List<List<ItemBean>>
) : PagerAdapter(), HorizontalScrollItemAdapter.OnItemClickListener {

    var mItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int, vide: Int)
    }

    override fun getCount(): Int {
        return maps.size
    }

    /**
     * The returned RecyclerView is also the page key, which is why isViewFromObject compares by
     * identity and destroyItem casts the key back to a View.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val root: RecyclerView = RecyclerView(context)
        root.setLayoutManager(
            GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        )
        val adapter = HorizontalScrollItemAdapter(context, maps[position]);
        adapter.setItemClickListener(this)
        root.setAdapter(adapter)
        container.addView(root)
        return root
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(
        view: View,
        o: Any
    ): Boolean {
        return view === o
    }

    fun setItemClickListener(itemClickListener: OnItemClickListener) {
        this.mItemClickListener = itemClickListener

    }

    /**
     * The relayed position is the item's index within its page, not the page index; with no
     * listener set the click is dropped.
     */
    override fun onItemClick(position: Int, vide: Int) {
        mItemClickListener?.onItemClick(position, vide)
    }
}
