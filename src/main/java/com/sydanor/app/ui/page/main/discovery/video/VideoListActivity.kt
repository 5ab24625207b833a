package com.sydanor.app.ui.page.main.discovery.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.rxLifeScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import app.sydanor.app.R

import com.alibaba.fastjson.JSON
import com.sydanor.app.lib.http.pojo.VideoModel
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmActivity

/**
 * The video feed opened from a tile of DiscoveryProduceListFragment: one VideoFragment per page,
 * swiped vertically. It starts on the tapped video and goes on paging the same channel from the
 * page the list had reached (20 per page; a shorter page is the last).
 */
@LayoutId(R.layout.activity_video_list)
class VideoListActivity : BaseVmActivity() {

    @BindView(R.id.video_list_vp)
    lateinit var uiPager: ViewPager2

    private val videos = mutableListOf<VideoModel>()
    private var channelId: Long? = null
    private var currentPage = 1
    private var isPageLoading = false
    private var isEnd = false

    override fun initUI() {
        super.initUI()
        intent.getStringExtra("videos")?.let { videos.addAll(JSON.parseArray(it, VideoModel::class.java)) }
        channelId = intent.getSerializableExtra("video_channel") as Long?
        currentPage = intent.getIntExtra("video_current_page", 1)
        val firstId = intent.getIntExtra("video_first_id", -1)

        uiPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = videos.size
            override fun createFragment(position: Int): Fragment = VideoFragment(videos[position], position)
        }
        uiPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // FragmentStateAdapter tags its pages "f" + item id, and the item id is the position.
                (supportFragmentManager.findFragmentByTag("f$position") as? VideoFragment)?.onSelected()
                if (position >= videos.size - 2) {
                    loadNextPage()
                }
            }
        })
        val first = videos.indexOfFirst { it.videoId == firstId }
        if (first > 0) {
            uiPager.setCurrentItem(first, false)
        }
    }

    private fun loadNextPage() {
        if (isPageLoading || isEnd) return
        isPageLoading = true
        rxLifeScope.launch({
            // -1 is the "all" channel, which sends no channel filter.
            val list = repository.getVideosList(
                if (channelId == null || channelId == -1L) null else channelId.toString(),
                currentPage + 1, 20
            ).await()
            if (list.size < 20) isEnd = true
            if (list.isNotEmpty()) {
                val start = videos.size
                videos.addAll(list)
                uiPager.adapter?.notifyItemRangeInserted(start, list.size)
            }
            currentPage += 1
        }, onFinally = {
            isPageLoading = false
        })
    }
}
