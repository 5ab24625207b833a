/*
 * Acts as a singleton music controller holding a playlist of MusicPo, a current index and one
 * lazily built MusicPlayer that wraps a MediaPlayer. Choosing a track (next, previous or by id)
 * moves playIndex and hands that entry's fileUrl to MusicPlayer, which resets the MediaPlayer and
 * prepares it asynchronously. Position, duration and seek values at this level are whole seconds,
 * converted to and from the MediaPlayer's milliseconds. Most methods create the player on demand,
 * so destroy() followed by any such call starts over with a fresh MediaPlayer.
 */
package com.sydanor.app.lib.mpaas.audio

import android.media.MediaPlayer
import com.sydanor.app.lib.utils.MusicPo
import com.sydanor.app.lib.utils.StoreUtils
import java.io.File

object MpaasPlayer {

    const val MUSIC_MODE_SINGLE = 0
    const val MUSIC_MODE_ORDER = 1
    var player: MusicPlayer? = null
    /**
     * Index into musics, shared by getPlayMusic and the methods that move between tracks.
     */
    private var playIndex: Int = 0

    var currentMusicMode = MUSIC_MODE_ORDER

    private var musics: List<MusicPo> = mutableListOf()

    fun getPlayMusic(): MusicPo? {
        if (musics.size == 0) return null
        return musics[playIndex]
    }

    fun getMusics(): List<MusicPo> {
        // The stored music is only returned here and is not kept as the playback list. The list
        // stays empty, so next and previous still do nothing until setCatchMusics is called.
        return musics.ifEmpty { StoreUtils.getMusics() }
    }

    fun nextMusic() {
        if (player == null) player = MusicPlayer()
        if (musics.isEmpty()) return
        // Wraps around: with 3 tracks, index 2 moves to 0.
        playIndex += 1
        if (playIndex >= musics.size) {
            playIndex = 0
        }

        val url = musics[playIndex]?.fileUrl ?: return
        player?.playMusic(url)
    }

    fun prveMusic() {
        if (player == null) player = MusicPlayer()
        if (musics.isEmpty()) return
        // Wraps backwards: with 3 tracks, index 0 moves to 2.
        playIndex -= 1
        if (playIndex < 0) {
            playIndex = musics.size - 1
        }
        val url = musics[playIndex]?.fileUrl ?: return
        player?.playMusic(url)
    }

    /**
     * 功能描述:设置缓冲区音乐
     */
    fun setCatchMusics(catcheMusics: List<MusicPo>) {
        musics = catcheMusics
    }

    /**
     * 功能描述:根据id播放音乐
     *
     * 参数: seek秒
     */
    fun playMusicById(id: String, seek: Int = 0, completeListener: (length: Int) -> Unit = {}) {
        if (player == null) player = MusicPlayer()
        if (musics == null) {
            return
        }
        // An unknown id returns without changing playIndex or the track that is playing.
        val index = musics.indexOfFirst { it.id == id }
        if (index == -1) return
        playIndex = index
        val url = musics[playIndex]?.fileUrl ?: return
        // seek is in seconds, and completeListener later receives the track's duration in whole
        // seconds.
        player?.playMusic(url, seek, completeListener)
    }


    /**
     * 功能描述:播放音乐
     */
    fun play() {
        if (player == null) player = MusicPlayer()
        player?.play()
    }

    /**
     * 功能描述:播放模式
     *
     * 参数: MUSIC_MODE_SINGLE 单个    MUSIC_MODE_ORDER 顺序
     */
    fun setMusicMode(mode: Int) {
        currentMusicMode = mode
    }

    /**
     * 功能描述:暂停音乐
     */
    fun pause() {
        if (player == null) player = MusicPlayer()
        player?.pause()
    }

    /**
     * 功能描述:跳转
     */
    fun seekTo(sec: Int) {
        if (player == null) player = MusicPlayer()
        player?.seekTo(sec)
    }

    /**
     * 功能描述:跳转
     */
    fun nextSeekTo(sec: Int) {
        if (player == null) player = MusicPlayer()
        // Relative seek in seconds: at 12 s with sec 5, seekTo(17) reaches the MediaPlayer as
        // 17000 ms.
        seekTo((MpaasPlayer.currentPostion()) + sec)
    }

    /**
     * 功能描述:跳转
     */
    fun prveSeekTo(sec: Int) {
        if (player == null) player = MusicPlayer()
        seekTo((MpaasPlayer.currentPostion()) - sec)
    }

    /**
     * 功能描述:播放进度：0～1
     */
    fun progress(): Float {
        // Both values are truncated seconds, so 45 s played of 180 s gives 0.25. A zero duration
        // returns 0 instead of dividing.
        val total = duration().toFloat()
        if (total == 0f) return total
        return currentPostion() / total
    }

    /**
     * 功能描述:获取播放时长 s
     */
    fun duration(): Int {
        if (player == null) player = MusicPlayer()
        // Milliseconds are divided with integer truncation, so 185900 ms gives 185.
        return (player?.mediaPlay?.duration ?: 0) / 1000
    }

    /**
     * 功能描述:获取当前时长 s
     */
    fun currentPostion(): Int {
        if (player == null) player = MusicPlayer()
        return (player?.mediaPlay?.currentPosition ?: 0) / 1000
    }

    /**
     * 功能描述:释放
     */
    fun destroy() {
        player?.destroy()
        // Dropping the reference lets the next call build a new MusicPlayer, because a released
        // MediaPlayer cannot be reused.
        player = null
    }

    class MusicPlayer {
        /**
         * Created on first access, so constructing a MusicPlayer allocates no MediaPlayer until a
         * method touches mediaPlay.
         */
        val mediaPlay: MediaPlayer by lazy { MediaPlayer() }



        fun playMusic(path: String, seek: Int, completeListener: (length: Int) -> Unit = {}) {
            val file = File(path)
            // A missing local file returns silently and leaves the current track playing.
            if (!file.exists()) {
                return
            }

            mediaPlay.run {
                if (this.isPlaying) {
                    this.stop()
                }
                // reset returns the player to the idle state, which allows setDataSource even
                // after an earlier track.
                this.reset()
                this.setDataSource(path)

                // Starting and seeking wait until the asynchronous preparation ends. The
                // completion listener is attached only once preparation is done.
                this.setOnPreparedListener {
                    it.start()
                    this@MusicPlayer.seekTo(seek)
                    it.setOnCompletionListener {
                        completeListener.invoke(MpaasPlayer.duration())
                    }
                }
                this.prepareAsync()

            }
        }



        fun playMusic(path: String) {
            val file = File(path)
            if (!file.exists()) {
                return
            }

            mediaPlay.run {
                if (this.isPlaying) {
                    this.stop()
                }
                this.reset()
                this.setDataSource(path)
                this.setOnPreparedListener {
                    it.start()
                }
                this.setOnSeekCompleteListener {
                }
                this.prepareAsync()
            }
        }

        fun play() {
            if (!mediaPlay.isPlaying) {
                mediaPlay.start()
            }
        }

        fun pause() {
            if (mediaPlay.isPlaying) {
                mediaPlay.pause()
            }
        }

        fun seekTo(msec: Int) {
            // Takes seconds despite the parameter name and converts them to milliseconds, so 30
            // becomes 30000.
            mediaPlay.seekTo(msec * 1000)
        }

        fun totalPostion(): Int {
            return mediaPlay.duration
        }

        fun currentPostion(): Int {
            return mediaPlay.currentPosition
        }


        fun destroy() {
            mediaPlay.stop()
            mediaPlay.release()
        }
    }

}
