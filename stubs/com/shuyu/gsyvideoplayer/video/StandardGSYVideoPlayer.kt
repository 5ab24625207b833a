// Stand-in for the unserved GSYVideoPlayer's com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer:
// the members this app overrides and calls, on Android's VideoView (MediaPlayer). The subclass's
// getLayoutId() layout is shown over the video; the player reports its state, progress and
// prepare/error events to the listeners set on it.
package com.shuyu.gsyvideoplayer.video

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack

open class StandardGSYVideoPlayer : FrameLayout {

    /** progress and secProgress (buffered) are percents of the duration; positions are in ms. */
    fun interface GSYVideoProgressListener {
        fun onProgress(progress: Int, secProgress: Int, currentPosition: Int, duration: Int)
    }

    /** Told of every state change, with one of the CURRENT_STATE_* codes. */
    fun interface GSYStateUiListener {
        fun onStateChanged(state: Int)
    }

    /** Playback control of this player. */
    inner class VideoManager {
        val isPlaying: Boolean
            get() = videoView.isPlaying

        fun start() {
            // Before the video is prepared VideoView remembers the request and starts once it is.
            videoView.start()
            if (prepared) {
                setState(CURRENT_STATE_PLAYING)
                postProgress()
            }
        }

        fun pause() {
            videoView.pause()
            if (prepared) setState(CURRENT_STATE_PAUSE)
            removeCallbacks(progressTick)
        }
    }

    private val videoView = VideoView(context)
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var url: String? = null
    private var title: String? = null
    private var startAfterPrepared = true
    // There is no full-screen mode here, so this is only kept.
    private var autoFullWithSize = false
    private var videoAllCallBack: VideoAllCallBack? = null
    private var progressListener: GSYVideoProgressListener? = null
    private var stateUiListener: GSYStateUiListener? = null

    var currentState = CURRENT_STATE_NORMAL
        private set

    val gsyVideoManager = VideoManager()

    var isLooping = false
        set(value) {
            field = value
            mediaPlayer?.isLooping = value
        }

    /** Duration in ms, 0 until the video is prepared. */
    val duration: Int
        get() = if (prepared) videoView.duration else 0

    /** True while a video is loading, playing or paused. */
    val isInPlayingState: Boolean
        get() = currentState == CURRENT_STATE_PREPAREING || currentState == CURRENT_STATE_PLAYING ||
            currentState == CURRENT_STATE_PLAYING_BUFFERING_START || currentState == CURRENT_STATE_PAUSE

    private val progressTick = object : Runnable {
        override fun run() {
            if (!prepared) return
            val total = videoView.duration
            val position = videoView.currentPosition
            val progress = if (total > 0) (position.toLong() * 100 / total).toInt() else 0
            progressListener?.onProgress(progress, videoView.bufferPercentage, position, total)
            if (videoView.isPlaying) postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    constructor(context: Context?, fullFlag: Boolean?) : super(context!!)
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val layoutId = getLayoutId()
        if (layoutId != 0) View.inflate(context, layoutId, this)

        videoView.setOnPreparedListener { mp ->
            mediaPlayer = mp
            prepared = true
            mp.isLooping = isLooping
            videoAllCallBack?.onPrepared(url, title)
            if (startAfterPrepared) {
                videoView.start()
                setState(CURRENT_STATE_PLAYING)
                postProgress()
            } else {
                setState(CURRENT_STATE_PAUSE)
            }
        }
        videoView.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> setState(CURRENT_STATE_PLAYING_BUFFERING_START)
                MediaPlayer.MEDIA_INFO_BUFFERING_END ->
                    setState(if (videoView.isPlaying) CURRENT_STATE_PLAYING else CURRENT_STATE_PAUSE)
            }
            false
        }
        videoView.setOnErrorListener { _, _, _ ->
            removeCallbacks(progressTick)
            setState(CURRENT_STATE_ERROR)
            videoAllCallBack?.onPlayError(url, title)
            // handled here, so VideoView shows no dialog of its own
            true
        }
        videoView.setOnCompletionListener {
            removeCallbacks(progressTick)
            setState(CURRENT_STATE_AUTO_COMPLETE)
        }
    }

    /** The layout shown over the video; 0 shows none. */
    open fun getLayoutId(): Int = 0

    fun setVideoAllCallBack(callBack: VideoAllCallBack?) {
        videoAllCallBack = callBack
    }

    fun setGSYVideoProgressListener(listener: GSYVideoProgressListener?) {
        progressListener = listener
    }

    fun setGSYStateUiListener(listener: GSYStateUiListener?) {
        stateUiListener = listener
    }

    fun setStartAfterPrepared(startAfterPrepared: Boolean) {
        this.startAfterPrepared = startAfterPrepared
    }

    fun setAutoFullWithSize(autoFullWithSize: Boolean) {
        this.autoFullWithSize = autoFullWithSize
    }

    /**
     * Names the video to play next; startPlayLogic() loads it. It is streamed by MediaPlayer,
     * which keeps no cache, so cacheWithPlay has no effect.
     */
    fun setUp(url: String?, cacheWithPlay: Boolean, title: String?): Boolean {
        this.url = url
        this.title = title
        setState(CURRENT_STATE_NORMAL)
        return true
    }

    /** Loads the video named by setUp(); it starts once prepared when setStartAfterPrepared(true). */
    fun startPlayLogic() {
        val source = url ?: return
        prepared = false
        setState(CURRENT_STATE_PREPAREING)
        videoAllCallBack?.onStartPrepared(source, title)
        videoView.setVideoURI(Uri.parse(source))
    }

    /** Moves playback to [position] ms. */
    fun seekTo(position: Long) {
        videoView.seekTo(position.toInt())
    }

    /** Stops playback and frees the media player. */
    fun release() {
        removeCallbacks(progressTick)
        videoView.stopPlayback()
        mediaPlayer = null
        prepared = false
        setState(CURRENT_STATE_NORMAL)
    }

    private fun postProgress() {
        removeCallbacks(progressTick)
        post(progressTick)
    }

    private fun setState(state: Int) {
        currentState = state
        stateUiListener?.onStateChanged(state)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(progressTick)
        super.onDetachedFromWindow()
    }

    companion object {
        const val CURRENT_STATE_NORMAL = 0
        const val CURRENT_STATE_PREPAREING = 1
        const val CURRENT_STATE_PLAYING = 2
        const val CURRENT_STATE_PLAYING_BUFFERING_START = 3
        const val CURRENT_STATE_PAUSE = 5
        const val CURRENT_STATE_AUTO_COMPLETE = 6
        const val CURRENT_STATE_ERROR = 7
        private const val PROGRESS_INTERVAL_MS = 300L
    }
}
