/*
 * Shows one full-screen looping video with its title, description, like and share counts, and lets
 * the viewer pause, seek, like and share it. The model comes from the two-argument constructor, or
 * from saved state in onLazyLoad after recreation. onLazyLoad wires the listeners, and the first
 * onResume loads the model into the player. Lifecycle callbacks, player callbacks and the player's
 * state listener all toggle the same loading spinner, play icon and thumbnail mask. Like and share
 * requests go through repository, update the in-memory model, post a change code to
 * mainVM.videoModelChanged and redraw through updateUI.
 */
package com.sydanor.app.ui.page.main.discovery.video

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.request.RequestOptions
import com.sydanor.app.AppParams
import com.sydanor.app.lib.http.pojo.VideoModel
import com.sydanor.app.lib.utils.GlideApp
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.ui.cview.SydaNorVideoView
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.toJson
import com.gyf.immersionbar.ImmersionBar
import com.hjq.toast.ToastUtils
import java.net.URLEncoder
import moe.codeest.enviews.ENDownloadView

@LayoutId(R.layout.fragment_video)
class VideoFragment : AbsVideoFragment {

    @BindView(R.id.video_title)
    lateinit var uiVideoTitle: TextView

    @BindView(R.id.video_sub_title)
    lateinit var uiVideoSubTitle: TextView

    @BindView(R.id.video_progress)
    lateinit var uiVideoProgress: SeekBar

    @BindView(R.id.video_like)
    lateinit var uiVideoLike: ImageView

    @BindView(R.id.video_like_count)
    lateinit var uiVideoLikeCount: TextView

    @BindView(R.id.video_share)
    lateinit var uiVideoShare: ImageView

    @BindView(R.id.video_share_count)
    lateinit var uiVideoShareCount: TextView

    @BindView(R.id.video_bottom_plac)
    lateinit var uiVideoBottomPlac: View

    @BindView(R.id.detail_player)
    lateinit var uiVideo: SydaNorVideoView

    @BindView(R.id.video_loading)
    lateinit var uiVideoLoading: ENDownloadView

    @BindView(R.id.video_play_iv)
    lateinit var uiVideoPlayIv: ImageView

    @BindView(R.id.video_image_mask)
    lateinit var uiVideoImageMask: ImageView

    /**
     * Becomes true on the first onResume; until then onStart and onPause leave the player alone,
     * because no source has been set up yet.
     */
    private var isInitVideo = false
    /**
     * Set once the share chooser is launched and cleared when the app next goes to the background,
     * so each share tap reports at most one share to the server.
     */
    private var shareSign = false
    /**
     * Stays -1 unless given by the constructor or restored from saved state.
     */
    var videoTag = -1

    private lateinit var videoModel: VideoModel

    // 点赞
    @Volatile
    private var likeCanClick = true

    /**
     * Used when the system recreates the fragment; videoModel is then filled from instanceState in
     * onLazyLoad before any listener reads it.
     */
    constructor() : super() {

    }

    constructor(model: VideoModel, videoTag: Int) : super() {
        this.videoModel = model
        this.videoTag = videoTag
    }

    /**
     * videoModel is lateinit. Until onLazyLoad has restored it after recreation, the restored
     * strings are saved again unchanged.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Read before super runs, which replaces instanceState.
        val restoredState = instanceState
        super.onSaveInstanceState(outState)
        if (::videoModel.isInitialized) {
            outState.putString("videoModel", videoModel.toJson())
            outState.putInt("videoTag", videoTag)
        } else {
            // super cleared instanceState; onLazyLoad has not run yet and still needs it.
            instanceState = restoredState
            restoredState?.let {
                outState.putString("videoModel", it.getString("videoModel"))
                outState.putInt("videoTag", it.getInt("videoTag"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Gives the bottom placeholder the navigation bar's height so the controls are not drawn
        // under it; a height of zero leaves the layout as is.
        val barHeight: Int = ImmersionBar.getNavigationBarHeight(this)
        if (barHeight > 0) {
            uiVideoBottomPlac.layoutParams.height = barHeight
            uiVideoBottomPlac.parent.requestLayout()
        }
        instanceState?.let {
            videoModel = JSONObject.parseObject(
                it.getString("videoModel")
            ).toJavaObject(VideoModel::class.java)
            videoTag = it.getInt("videoTag")
        }
        // The seek bar stays disabled until the player reports its first progress, so the user
        // cannot seek before a duration is known.
        uiVideoProgress.isEnabled = false
        uiVideo.setVideoAllCallBack(this)
        uiVideo.setGSYVideoProgressListener { progress, _, _, _ ->
            if (uiVideoLoading.visibility == View.VISIBLE) {
                uiVideoLoading.visibility = View.INVISIBLE
            }
            if (!uiVideoProgress.isEnabled) {
                uiVideoProgress.isEnabled = true
            }
            uiVideoProgress.progress = progress
        }
        getView()?.findViewById<View>(R.id.video_mask)?.setOnClickListener {
            if (uiVideo.gsyVideoManager.isPlaying) {
                pauseVideo()
            } else {
                playVideo()
            }
        }

        uiVideoProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress is read as a percentage of the duration: with duration 200000 and
                    // progress 50 the seek goes to 100000. At progress 100 the result equals the
                    // duration, so the branch below seeks to 199990 instead.
                    val seekTime: Long = (uiVideo.duration * (progress * 0.01f)).toLong()
                    if (seekTime >= uiVideo.duration) {
                        uiVideo.seekTo(seekTime - 10)
                    } else {
                        uiVideo.seekTo(seekTime)
                    }
                }
            }

            // Playback pauses while the thumb is dragged and resumes on release; the seeks in
            // onProgressChanged happen in between.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                uiVideo.gsyVideoManager.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                uiVideo.gsyVideoManager.start()
            }
        })

        uiVideoLike.setOnClickListener {
            // Blocks a second request while one is running; toLikeVideo sets the flag back on
            // success and in its error handler.
            if (likeCanClick) {
                likeCanClick = false
                toLikeVideo(videoModel.isLike == 1)
            }
        }

        uiVideoShare.setOnClickListener {
            // With no configured share URL the tap does nothing.
            val shareUrl = AppParams.config?.videoShareUrl ?: return@setOnClickListener
            // Text fields and the path and thumbnail are URL-encoded; the numeric ids and counts
            // are appended as they are.
            val builder = StringBuilder(shareUrl)
            builder.append("?channelId=")
            builder.append(videoModel.channelId)
            builder.append("&channel=")
            builder.append(getUtf_8Str(videoModel.channel))
            builder.append("&videoId=")
            builder.append(videoModel.videoId)
            builder.append("&url=")
            builder.append(videoModel.videoPath?.let { getUtf_8Str(it) })
            builder.append("&title=")
            builder.append(getUtf_8Str(videoModel.videoTitle))
            builder.append("&subTitle=")
            builder.append(getUtf_8Str(videoModel.videoDesc))
            builder.append("&likeCount=")
            builder.append(videoModel.videoLikeCount)
            builder.append("&thumbnail=")
            builder.append(videoModel.videoThumbnail?.let { getUtf_8Str(it) })
            builder.append("&shareCount=")
            builder.append(videoModel.videoShareCount)
            shareVideoToApp(builder.toString())
            shareSign = true
        }

        // The listener is tied to this fragment's lifecycle; a false value means the app left the
        // foreground.
        AppFrontStatusManager.addListener(lifecycle) {
            if (!it) {
                // 转入后台
                if (shareSign) {
                    shareSign = false
                    // The share is counted when the app goes to the background after the chooser
                    // opens, not when the share link is built.
                    toShareVideo()
                }
            }
        }
    }

    private fun playVideo() {
        uiVideo.gsyVideoManager.start()
        uiVideoPlayIv.visibility = View.INVISIBLE
        showVideoLoading()
    }

    private fun pauseVideo() {
        uiVideo.gsyVideoManager.pause()
        uiVideoPlayIv.visibility = View.VISIBLE
        hideVideoLoading()
    }

    /**
     * Form-style encoding, so a space becomes "+" and "&" becomes "%26", which keeps values from
     * splitting the query string.
     */
    private fun getUtf_8Str(str: String): String {
        return URLEncoder.encode(str, "UTF-8")
    }

    private fun toShareVideo() {
        rxLifeScope.launch {
            val videoId = videoModel.videoId
            repository.toVideoShare(videoId).await()
            // The count is raised only after the server call returns, then code 3 tells other
            // screens that this video's share count changed.
            videoModel.videoShareCount = videoModel.videoShareCount + 1
            mainVM.videoModelChanged.value = Pair(videoModel.videoId, 3)
            updateUI()
        }
    }

    private fun toLikeVideo(isLike: Boolean) {
        // The first block handles success and the second block handles a failed request; both
        // unblock the like button again.
        rxLifeScope.launch({
            if (!isLike) {
                // 未点赞
                val videoId = videoModel.videoId.toString()
                repository.toVideoLike(videoId).await()
                uiVideoLike.setImageResource(R.mipmap.icon_like)
                // Codes posted to videoModelChanged: 1 after a like and 2 after a dislike.
                videoModel.videoLikeCount = videoModel.videoLikeCount + 1
                videoModel.isLike = 1
                mainVM.videoModelChanged.value = Pair(videoModel.videoId, 1)
                updateUI()
                likeCanClick = true
            } else {
                // 已经点赞了
                val videoId = videoModel.videoId.toString()
                repository.toVideoDisLike(videoId).await()
                uiVideoLike.setImageResource(R.mipmap.icon_like_un)
                // The count is never lowered below zero, even if the server and local state
                // disagree.
                if (videoModel.videoLikeCount > 0) {
                    videoModel.videoLikeCount = videoModel.videoLikeCount - 1
                }
                videoModel.isLike = 0
                mainVM.videoModelChanged.value = Pair(videoModel.videoId, 2)
                updateUI()
                likeCanClick = true
            }
        }, {
            likeCanClick = true
        })
    }

    private fun shareVideoToApp(url: String) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT)
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        shareIntent.type = "text/plain"
        var chooserIntent = Intent.createChooser(shareIntent, getResString(R.string.app_name))
        // The chooser is started from CommonInitImpl.context, and this flag lets it start even
        // when that context is not an Activity.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        CommonInitImpl.context.startActivity(chooserIntent)
    }

    private fun initFragment(model: VideoModel, isDelay: Boolean = false) {
        // Releases any earlier playback before the new source is set, and shows the thumbnail mask
        // until the player reports state 2.
        uiVideo.release()
        videoModel = model
        uiVideoImageMask.visibility = View.VISIBLE
        updateUI()
        if (isDelay) {
            // On the first resume, player setup waits 100 ms on the main thread instead of running
            // at once.
            Handler(Looper.getMainLooper()).postDelayed({
                updateVideoPlayOption()
            }, 100)
        } else {
            updateVideoPlayOption()
        }
    }

    private fun updateVideoPlayOption() {
        // Looping and start-after-prepared mean one startPlayLogic call plays the clip and repeats
        // it without further calls.
        uiVideo.isLooping = true
        uiVideo.setStartAfterPrepared(true)
        uiVideo.setAutoFullWithSize(true)
        val videoSource = videoModel.videoPath
        uiVideo.setUp(videoSource, true, videoModel.videoTitle)
        uiVideo.startPlayLogic()
        // The state listener is registered after startPlayLogic and is added again on every
        // re-initialisation.
        uiVideo.setGSYStateUiListener {
            onVideoState(it)
        }
    }

    private fun updateUI() {
        // Redraws every field from videoModel, so it is called after each change to the model,
        // such as like, dislike or share.
        var requests = GlideApp.with(this).setDefaultRequestOptions(RequestOptions())
        requests.load(videoModel.videoThumbnail)
            .into(uiVideoImageMask)
        uiVideoTitle.text = videoModel.videoTitle
        uiVideoSubTitle.text = videoModel.videoDesc
        if (videoModel.isLike == 1) {
            uiVideoLike.setImageResource(R.mipmap.icon_like)
        } else {
            uiVideoLike.setImageResource(R.mipmap.icon_like_un)
        }
        uiVideoLikeCount.text = videoModel.videoLikeCount.toString()
        uiVideoShareCount.text = videoModel.videoShareCount.toString()
    }

    fun onSelected() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Later resumes re-initialise only when the player is not in a playing state, for example
     * after it was released or stopped in the background.
     */
    override fun onResume() {
        super.onResume()
        if (!isInitVideo) {
            isInitVideo = true
            initFragment(videoModel, true)
        } else if (!uiVideo.isInPlayingState) {
            initFragment(videoModel)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isInitVideo) {
            pauseVideo()
        }
    }

    /**
     * onStart comes before onResume, so on the first start isInitVideo is still false and playback
     * begins only through initFragment.
     */
    override fun onStart() {
        super.onStart()
        if (isInitVideo) {
            playVideo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStartPrepared(url: String?, vararg objects: Any?) {
        super.onStartPrepared(url, *objects)
        showVideoLoading()
    }

    override fun onPrepared(url: String?, vararg objects: Any?) {
        super.onPrepared(url, *objects)
        hideVideoLoading()
    }


    /**
     * Hides the play icon as well, so the two never show at once.
     */
    private fun showVideoLoading() {
        uiVideoLoading.visibility = View.VISIBLE
        uiVideoPlayIv.visibility = View.INVISIBLE
        uiVideoLoading.start()
    }

    private fun hideVideoLoading() {
        uiVideoLoading.visibility = View.INVISIBLE
        // Also resets the spinner animation started in showVideoLoading.
        uiVideoLoading.reset()
    }

    override fun onPlayError(url: String?, vararg objects: Any?) {
        super.onPlayError(url, *objects)
        ToastUtils.show(getString(R.string.app_text2010))
    }

    // videoState is the player's UI state code
    private fun onVideoState(videoState: Int) {
        // The first when sets the spinner only. The second sets the play icon and mask. State 2
        // appears in both, and only state 2 hides the thumbnail mask.
        when (videoState) {
            1, 3 -> showVideoLoading()
            2 -> hideVideoLoading()
            0 -> hideVideoLoading()
            7 -> {
                hideVideoLoading()
            }
        }
        when (videoState) {
            5 -> uiVideoPlayIv.visibility = View.VISIBLE
            2 -> {
                uiVideoPlayIv.visibility = View.INVISIBLE
                uiVideoImageMask.visibility = View.INVISIBLE
                hideVideoLoading()
            }
        }
    }

}
