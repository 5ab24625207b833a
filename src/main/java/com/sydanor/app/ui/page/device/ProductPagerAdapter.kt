/*
 * Supplies ViewPager2 pages for ProductToSearchFragment: the page count follows modelData, and
 * each position reuses the fragment cached in listFragments or creates a ProductListFragmentTT for
 * that position's model and caches it.
 */
package com.sydanor.app.ui.page.device

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ProductPagerAdapter(
    private val host: ProductToSearchFragment
) : FragmentStateAdapter(host) {

    override fun getItemCount(): Int =
        host.modelData.size

    override fun createFragment(position: Int): Fragment {

        val fragment = host.listFragments[position]

        // pages are created once and cached per position
        return fragment ?: ProductListFragmentTT(
            host.modelData[position]
        ).also {
            host.listFragments[position] = it
        }
    }
}
