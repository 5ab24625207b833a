/*
 * Feeds a ViewPager2 hosted by a DeviceListFragment with pages taken from a fixed list of
 * fragments; the page count is the list size.
 */
package com.sydanor.app.ui.page.homeDrawer

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.sydanor.app.ui.page.main.index.DeviceListFragment

class FragmentAdapter(fragmentActivity: DeviceListFragment, lists: List<Fragment>) :
    FragmentStateAdapter(fragmentActivity) {
    var lists = lists

    override fun createFragment(position: Int): Fragment {
        // Every branch returns lists[position], so a position outside the list throws
        // IndexOutOfBoundsException.
        return when (position) {
            0 -> lists[position]
            1 -> lists[position]
            else -> lists[position]
        }
    }

    override fun getItemCount(): Int {
        return lists.size
    }
}
