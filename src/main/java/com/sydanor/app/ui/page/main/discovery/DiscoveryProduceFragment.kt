/*
 * Shows video channels as tabs over a ViewPager2, with one DiscoveryProduceListFragment per
 * channel. The channels list feeds both the adapter and the tab titles. Its first entry is a local
 * channel with id -1, followed first by a locally stored list and later by the server list after
 * each refreshChannels. onLazyLoad builds the pager and tabs, then fetches channels with retries.
 * After that it fetches again whenever mainVM signals a pull-to-refresh while discovery page 0 is
 * selected.
 */
package com.sydanor.app.ui.page.main.discovery

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.rxLifeScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.VideoChannel
import com.sydanor.app.lib.repository.getVideoChannelListInLocal
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.tryCatch
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import rxhttp.retry

@LayoutId(R.layout.fragment_discovery_produce)
class DiscoveryProduceFragment : BaseVmFragment() {

    @BindView(R.id.discovery_tab)
    lateinit var uiProduceTab: TabLayout

    @BindView(R.id.discovery_vp)
    lateinit var uiProduceVp2: ViewPager2

    /**
     * Changed in place by refreshChannels. The adapter and the mediator read it by position, so
     * every change must be followed by notifyDataSetChanged.
     */
    var channels = mutableListOf<VideoChannel>()

    init {
        channels.add(VideoChannel().apply {
            this.channelId = -1
            this.channelName = getResString(R.string.app_text2011)
        })


        // tryCatch swallows a failure to read local channels, which leaves only the id -1 entry
        // until the network list arrives.
        tryCatch {
            channels.addAll(
                repository.getVideoChannelListInLocal() ?: listOf<VideoChannel>().toMutableList()
            )
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        initVp();
        uiProduceTab.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View?>(R.id.tab_indicator)?.visibility = View.INVISIBLE
                tab?.customView?.findViewById<TextView?>(R.id.tab_tv)?.apply {
                    textSize = 16f
                    setTextColor(Color.parseColor("#666666"))
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View?>(R.id.tab_indicator)?.visibility = View.VISIBLE
                tab?.customView?.findViewById<TextView?>(R.id.tab_tv)?.apply {
                    textSize = 18f
                    setTextColor(
                        getResColor(R.color.sydanor_theme_black_000000)
                    )
                }
            }

        })

        mainVM.discoveryListRefresh.observe(viewLifecycleOwner) {
            if (it) {
                // A null page index falls back to -1, so no refresh runs until the host has
                // published a page.
                val index = mainVM.discoveryPageIndex.value ?: -1
                if (index == 0) {
                    refreshChannels()
                }
            }
        }

        // Only this first load retries; refreshes started by pull-to-refresh make a single
        // attempt.
        refreshChannels(true)
    }

    private fun refreshChannels(
        isRetry: Boolean = false
    ) {
        // rxLifeScope ties the request to this fragment's lifecycle. After await, the list is
        // rebuilt. For example, a reply with ids 5 and 7 gives ids -1, 5 and 7, and so three
        // pages.
        rxLifeScope.launch {
            repository.getChannelsList()
                .let {
                    if (isRetry) it.retry(3) else it
                }
                .await().let {
                    channels.clear()
                    channels.add(VideoChannel().apply {
                        this.channelId = -1
                        this.channelName = getString(R.string.app_text2011)
                    })
                    channels.addAll(
                        it.toMutableList()
                    )

                    // Makes the adapter rebind by item id and lets TabLayoutMediator, which
                    // listens to adapter changes, rebuild the tabs.
                    uiProduceVp2.adapter?.notifyDataSetChanged()
                }
        }
    }

    private fun initVp() {
        uiProduceVp2.adapter = object : FragmentStateAdapter(this@DiscoveryProduceFragment) {
            override fun getItemCount(): Int {
                return channels.size
            }

            override fun createFragment(position: Int): Fragment {
                return DiscoveryProduceListFragment(
                    channels[position]
                )
            }

            // Ids come from channelId, so pages for channels kept across a refresh are reused and
            // removed ones are dropped. This depends on channel ids being unique, the -1 entry
            // included.
            override fun getItemId(position: Int): Long {
                return channels[position].channelId.toLong()
            }

            override fun containsItem(itemId: Long): Boolean {
                return channels.any { it.channelId.toLong() == itemId }
            }
        }

        // Each tab gets an inflated custom view; the selection listener restyles that view's
        // tab_tv and tab_indicator children, making the selected tab 18sp and black and the others
        // 16sp and gray.
        TabLayoutMediator(uiProduceTab, uiProduceVp2) { tab, position ->
            val tabView = LayoutInflater.from(uiProduceVp2.context)
                .inflate(R.layout.item_index_tab, null, false)
            val tabTv = tabView.findViewById<TextView>(R.id.tab_tv)
            tabTv.text = channels[position].channelName
            tab.customView = tabView
            tab.tag = position
        }.attach()
    }

}
