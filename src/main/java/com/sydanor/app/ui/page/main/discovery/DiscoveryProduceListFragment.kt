/*
 * Shows one channel's videos in a two-column grid, fetched from the repository 20 at a time, and
 * opens a video list screen when an item is tapped. onLazyLoad sets up the adapter, footer, empty
 * view and observers, then runs the first refresh. refreshVideoList replaces the data and resets
 * currentPage to 1, while loadVideoList appends the next page and advances currentPage. The
 * channel comes from the secondary constructor or, after recreation, from JSON saved under
 * "videoChannel". Like, dislike and share events from mainVM update the matching item's fields in
 * place.
 */
package com.sydanor.app.ui.page.main.discovery

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.pojo.VideoChannel
import com.sydanor.app.lib.http.pojo.VideoModel
import com.sydanor.app.lib.repository.getVideoListInLocal
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.main.discovery.video.VideoListActivity
import com.sydanor.common.utils.toJson
import java.io.Serializable

@LayoutId(R.layout.fragment_discovery_produce_list)
class DiscoveryProduceListFragment() : BaseVmFragment() {

    @BindView(R.id.produce_list_self)
    lateinit var uiList: RecyclerView

    /**
     * Assigned only in onLazyLoad, so observers and loaders can't touch it before that runs.
     */
    lateinit var videoAdapter: BaseQuickAdapter<VideoModel, VideoViewHolder>

    private var channel: VideoChannel? = null
    /**
     * The last page successfully shown, counting from 1. The next load asks for currentPage + 1,
     * and the value is also handed to VideoListActivity.
     */
    private var currentPage = 1

    /**
     * Recreation goes through the no-argument constructor, which leaves channel null until it is
     * restored from the saved state.
     */
    constructor(channel: VideoChannel) : this() {
        this.channel = channel
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // super clears instanceState, so a channel not yet restored by onLazyLoad is taken from it first.
        if (channel == null) channel = instanceState?.getString("videoChannel")?.let { JSONObject.parseObject(it).toJavaObject(VideoChannel::class.java) }
        super.onSaveInstanceState(outState)
        outState.putString("videoChannel", channel?.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // instanceState is non-null only after recreation, and in that case the saved JSON
        // overrides whatever channel the constructor set.
        instanceState?.let {
            channel = JSONObject.parseObject(it.getString("videoChannel")).toJavaObject(VideoChannel::class.java)
        }

        uiList.layoutManager = GridLayoutManager(requireContext(), 2)
        videoAdapter = VideoListAdapter()
        uiList.adapter = videoAdapter

        val inflater = LayoutInflater.from(uiList.context)
        val footView = inflater.inflate(R.layout.item_device_list_empty_footer, uiList, false)
        videoAdapter.addFooterView(footView)
        // Hides the footer while the empty view is showing.
        videoAdapter.footerWithEmptyEnable = false

        val emptyView =
            LayoutInflater.from(uiList.context).inflate(R.layout.empty_fragment_video, uiList, false)
        videoAdapter.setEmptyView(emptyView)

        videoAdapter.loadMoreModule.setOnLoadMoreListener {
            loadVideoList()
        }

        mainVM.discoveryListRefresh.observe(viewLifecycleOwner) {
            // Refreshes only when the flag is true and the discovery pager is on index 0.
            if (it && mainVM.discoveryPageIndex.value == 0) {
                refreshVideoList()
            }
        }

        // second: 1 = like, 2 = dislike, 3 = share
        mainVM.videoModelChanged.observe(viewLifecycleOwner) {
            // Matches on videoId, with the event's first value converted to Int. If no loaded item
            // matches, model is null and every branch does nothing.
            val model = videoAdapter.data.firstOrNull { m -> m.videoId == it.first.toInt() }
            when (it.second.toInt()) {
                1 -> {
                    model?.apply {
                        this.isLike = 1
                        this.videoLikeCount += 1
                    }
                }
                2 -> {
                    model?.apply {
                        this.isLike = 0
                        this.videoLikeCount -= 1
                    }
                }
                3 -> {
                    model?.apply {
                        this.videoShareCount += 1
                    }
                }
            }
        }

        refreshVideoList()
    }

    private fun refreshVideoList() {
        rxLifeScope.launch({
            // A channelId of -1 sends null as the channel filter, and any other id is sent as its
            // string form.
            val videoList = repository.getVideosList(
                if (channel?.channelId == -1L) null else channel?.channelId.toString(),
                1, 20
            ).await()
            videoAdapter.setNewInstance(videoList.toMutableList())
            currentPage = 1
            // A short page marks the end. For example, 13 results call loadMoreEnd(true) so no
            // further page is requested, while exactly 20 keeps load-more active.
            if (videoList.isEmpty() || videoList.size < 20) {
                videoAdapter.loadMoreModule.loadMoreEnd(true)
            }

            // A fresh timestamp makes each completion a new value for observers, and the last
            // lambda sets it again when the launch finishes.
            mainVM.endVideoListRefresh.value = System.currentTimeMillis()
        }, {
            // the "all" channel falls back to the locally cached list
            if (channel?.channelId == -1L) {
                // If the local list is null the grid is left unchanged. Otherwise load-more is
                // ended, so no remote paging follows the cached data.
                val videoList = repository.getVideoListInLocal()
                videoList?.apply {
                    videoAdapter.setNewInstance(this.toMutableList())
                    videoAdapter.loadMoreModule.loadMoreEnd(true)
                }
            }
        }, null, {
            mainVM.endVideoListRefresh.value = System.currentTimeMillis()
        })
    }

    private fun loadVideoList() {
        rxLifeScope.launch({
            // currentPage rises only after success. For example, after a refresh currentPage is 1,
            // this requests page 2, and then currentPage becomes 2. A failed request leaves it
            // unchanged, so a retry asks for the same page.
            val videoList = repository.getVideosList(
                if (channel?.channelId == -1L) null else channel?.channelId.toString(),
                currentPage + 1,
                20
            ).await()
            videoList.forEach { it.videoTitle = it.videoTitle.toString() }
            videoAdapter.addData(videoList.toMutableList())
            if (videoList.isEmpty() || videoList.size < 20) {
                videoAdapter.loadMoreModule.loadMoreEnd(true)
            } else {
                videoAdapter.loadMoreModule.loadMoreComplete()
            }
            currentPage += 1
        }, {
            // Marks the load-more footer as failed and keeps currentPage as it was.
            videoAdapter.loadMoreModule.loadMoreFail()
        })
    }

    /**
     * The layout id is 0 because onCreateDefViewHolder inflates the item layout itself.
     * LoadMoreModule provides loadMoreModule.
     */
    private inner class VideoListAdapter :
        BaseQuickAdapter<VideoModel, VideoViewHolder>(0, ArrayList()),
        LoadMoreModule {
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_discovery_produce_list, parent, false)
            return VideoViewHolder(view)
        }

        override fun convert(holder: VideoViewHolder, item: VideoModel) {
            holder.bind(item)
            holder.itemView.setOnClickListener {
                val context = AppInit.context
                val intent = Intent(context, VideoListActivity::class.java).apply {
                    // Needed because the activity is started from the application context, not
                    // from an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Sends every loaded item as JSON, along with the channel id, the tapped
                    // video's id and the current page number.
                    putExtra("videos", this@VideoListAdapter.data.toJson())
                    putExtra("video_channel", channel?.channelId as Serializable?)
                    putExtra("video_first_id", item.videoId)
                    putExtra("video_current_page", currentPage)
                }
                context.startActivity(intent)
            }
        }
    }

    class VideoViewHolder(view: View) : BaseViewHolder(view) {
        private val vhImageBg = itemView.findViewById<ImageView>(R.id.video_bg)
        private val vhTitle = itemView.findViewById<TextView>(R.id.video_title)

        fun bind(videoModel: VideoModel) {
            // Replaces this request manager's default options with empty RequestOptions before
            // loading the thumbnail.
            GlideApp.with(itemView)
                .setDefaultRequestOptions(RequestOptions())
                .load(videoModel.videoThumbnail)
                .into(vhImageBg)
            vhTitle.text = videoModel.videoTitle
        }
    }

}
