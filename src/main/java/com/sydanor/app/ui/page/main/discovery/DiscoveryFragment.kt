/*
 * Shows a two-page discovery screen, a product page and a community web page, in a pager with
 * swiping turned off, under one shared pull-to-refresh layout. All wiring happens in onLazyLoad.
 * Tab taps move the pager, and the pager's page-selected callback recolors the tabs and writes the
 * page index to mainVM. The product page reads that index to decide whether a pull-to-refresh
 * applies to it. The refresh state goes out through discoveryListRefresh, and the spinner stops
 * when endVideoListRefresh emits.
 */
package com.sydanor.app.ui.page.main.discovery

import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import app.sydanor.app.R
import com.alipay.mobile.beehive.util.KeyBoardUtil
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.cview.OneRefreshHeader
import com.sydanor.app.ui.cview.ViewPagerPlus
import com.sydanor.common.utils.getResColor
import com.scwang.smart.refresh.layout.SmartRefreshLayout

@LayoutId(R.layout.fragment_discovery)
class DiscoveryFragment : BaseVmFragment() {

    @BindView(R.id.faq_tab)
    lateinit var uiFaqTab: TextView

    @BindView(R.id.product_tab)
    lateinit var uiProductTab: TextView

    @BindView(R.id.discovery_vp)
    lateinit var uiVp2: ViewPagerPlus

    @BindView(R.id.discovery_refresh)
    lateinit var uiDiscoveryRefresh: SmartRefreshLayout

    /**
     * Pages in pager order: index 0 is the product page and index 1 the community page. The
     * adapter reads this list directly, so it must be filled before the adapter is set.
     */
    private val fragments = mutableListOf<BaseFragment>()


    override fun onLazyLoad() {
        super.onLazyLoad()

        fragments.add(
            DiscoveryProduceFragment()
        )
        fragments.add(CommunityWebViewFragment())

        val header = OneRefreshHeader(AppInit.context)
        header.setBackgroundColor(getResColor(R.color.sydanor_theme_white_FFFFFF))

        header.setProgressResource(R.mipmap.icon_index_loading)
        header.setEnableLastTime(false)
        header.setArrowResource(R.mipmap.icon_index_arror)
        uiDiscoveryRefresh.setRefreshHeader(header)

        // With swiping off, the page changes only through the two tab click handlers.
        uiVp2.setCanScroll(false)
        uiVp2.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Only page 0 turns refresh back on; page 1 leaves discoveryRefreshEnable as it was.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    selectToProduce()
                    mainVM.discoveryPageIndex.value = 0
                    mainVM.discoveryRefreshEnable.value = true
                } else {
                    selectToFaq()
                    mainVM.discoveryPageIndex.value = 1
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }


        })
        // The 1 is the library's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT value, so only the visible
        // page is resumed.
        uiVp2.adapter = object : FragmentStatePagerAdapter(childFragmentManager, 1) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        mainVM.discoveryRefreshEnable.observe(viewLifecycleOwner) {
            uiDiscoveryRefresh.setEnableRefresh(it)
        }
        mainVM.endVideoListRefresh.observe(viewLifecycleOwner) {
            uiDiscoveryRefresh.finishRefresh()
        }
        // Passes the refresh state to mainVM; the product page acts on it only while
        // discoveryPageIndex is 0.
        uiDiscoveryRefresh.setOnRefreshListener {
            mainVM.discoveryListRefresh.value = it.isRefreshing
        }
        // Gives the tabs their product-page colors before any page has been selected.
        selectToProduce()
    }


    @OnClick(R.id.product_tab)
    fun onClickProduceTab() {
        // Smooth-scrolls to page 0; if the page changes, onPageSelected does the recoloring and
        // the view-model updates.
        uiVp2.setCurrentItem(0,true)
        KeyBoardUtil.hideKeyBoard(context,view)
        // Stops any running refresh animation so it does not carry over to the other page.
        uiDiscoveryRefresh.finishRefresh()
    }

    @OnClick(R.id.faq_tab)
    fun onClickFaqTab() {
        uiVp2.setCurrentItem(1,true)
        uiDiscoveryRefresh.finishRefresh()
    }

    private fun selectToProduce() {
        uiProductTab.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
        uiFaqTab.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
        uiFaqTab.background = null
    }

    private fun selectToFaq() {
        uiFaqTab.setTextColor(getResColor(R.color.sydanor_theme_white_FFFFFF))
        uiProductTab.setTextColor(getResColor(R.color.sydanor_theme_black_000000))
        uiProductTab.background = null

    }
}
