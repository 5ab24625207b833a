/*
 * Captures microphone audio on a shared HandlerThread and passes a decibel value and a small
 * spectrum array for each read to callbacks set through the binder. A client binds, sets
 * listeners, then calls startRecordAudio, which starts the thread once and posts a runnable. The
 * runnable gets an AudioRecord from findAudioRecord, retrying every 300 ms, then reads in a loop
 * while isRecording stays true. stopRecordAudio or onUnbind clears isRecording, which ends the
 * loop. The mode code passed to startRecordAudio chooses which extra listener fires.
 */
package com.sydanor.app.lib.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder

import com.sydanor.app.lib.utils.FFT

import kotlin.math.max

class MicrophoneService : Service() {
    var audioRecord: AudioRecord? = null
    private var isRecording = false
    private var spectrumHandler: Handler? = null
    /**
     * isCollectAudio reports this flag; it is set at the end of startRecordAudio and cleared by
     * stopRecordAudio and onUnbind.
     */
    private var isGetAudioState = false
    /**
     * Counts the recursive restarts of findAudioRecord after an exception; it stops at 3 and only
     * stopRecordAudio sets it back to 0.
     */
    var resetNum = 0
    /**
     * Mode code from startRecordAudio: 91 also fires the device decibel listener, 93 also fires
     * the spectrum listener, and the plain decibel listener fires in every mode.
     */
    var decibel = 0
    /**
     * findAudioRecord sets this to getMinBufferSize of each configuration it tries, so after a
     * recorder is returned it holds that recorder's value; the read loop sizes its buffer from it.
     */
    var bufferSize = 0
    private var length = 16
    val pi = 3.1415926.toFloat()

    inner class MicrophoneBinder : Binder() {
        var volumnDecibelsListener: (volumn: Int) -> Unit = {}
        var volumnDecibelsListenerDevice: (volumn: Int) -> Unit = {}
        var spectrumListener: (volumn: IntArray) -> Unit = {}

        /**
         * 是否正在获取声音
         */
        fun isCollectAudio(): Boolean {
            return isGetAudioState
        }

        //监听声音分贝值
        fun listenerDecibels(listener: (volumn: Int) -> Unit) {
            // Compared with !=, so passing a different lambda object replaces the old one.
            if (listener != volumnDecibelsListener) {
                volumnDecibelsListener = listener
            }
        }

        //监听声音分贝值
        fun listenerDecibelsDevice(listener: (volumn: Int) -> Unit) {
            if (listener != volumnDecibelsListenerDevice) {
                volumnDecibelsListenerDevice = listener
            }
        }

        //监听声音频谱数据，快显
        fun listener(listener: (volumn: IntArray) -> Unit) {
            if (listener != spectrumListener) {
                spectrumListener = listener
            }
        }

        /**
         * 开始录音
         */
        fun startRecordAudio(v: Int) {

            decibel = v
            isRecording = true
            val instance = handler1
            // The HandlerThread is one shared instance, and a thread can be started only once, so
            // isSpectrumThreadStarted guards against a second start().
            if (!isSpectrumThreadStarted) {
                isSpectrumThreadStarted = true
                instance.start()
            }
            // A new Handler is made on each start, but it uses the looper of the one shared
            // thread, so work from every start runs in order on that thread.
            spectrumHandler = Handler(instance.looper)
            spectrumHandler?.post(recordSpectrumRunnable)
            isGetAudioState = true
        }

        /**
         * 结束录音
         */
        @SuppressLint("SuspiciousIndentation")
        fun stopRecordAudio() {

            isGetAudioState = false
            isRecording = false
                audioRecord?.release()

            audioRecord = null
            // This drops only pending retries; a read loop that is already running ends when it
            // next checks isRecording.
            spectrumHandler?.removeCallbacks(recordSpectrumRunnable)
            resetNum = 0
        }


        var recordSpectrumRunnable: Runnable = Runnable {
            //在线程中进行录音
            audioRecord = findAudioRecord()
            // Handles a stop that arrives while findAudioRecord was searching: the new recorder is
            // released at once.
            if (!isRecording) {
                audioRecord?.release()
                audioRecord = null
                return@Runnable
            }
            // When no configuration initialises, this runnable is posted again after a pause, so
            // retries repeat on the thread until a recorder is found or recording is stopped.
            if (audioRecord == null) {
                spectrumHandler?.postDelayed(recordSpectrumRunnable, 300)
                return@Runnable
            }
            //缓存区大小
            val bufferLen = bufferSize
            val buffer = ShortArray(bufferLen)

            //开始录音
            try {
                audioRecord?.startRecording()
            } catch (e: Exception) {
                e.printStackTrace()
                spectrumHandler?.postDelayed(recordSpectrumRunnable, 300)
                return@Runnable
            }
            // Each pass reads bufferSize samples into buffer, then reports a volume and a
            // spectrum.
            while (isRecording) {
                try {
                    //获取音频数据
                    val readResult =
                        audioRecord?.read(
                            buffer,
                            0,
                            bufferSize
                        )

                    // floorPowerOfTwo(16) is 16, so only the first 16 samples go to the FFT.
                    length = floorPowerOfTwo(16)
                    val audiodata = ShortArray(length)
                    // arraycopy needs bufferSize to be at least 16.
                    System.arraycopy(buffer, 0, audiodata, 0, length)
                    val audioData = DoubleArray(length)
                    for (index in audiodata.indices) {
                        audioData[index] = audiodata[index].toDouble()
                    }

                    val fftArr = IntArray(length)
                    val fft = FFT(32).calculateFFTMagnitude(audioData)
                    for (i in 0 until length) {
                        fftArr[i] = fft[i].toInt()
                    }

                    var v = 0L
                    // 将 buffer 内容取出，进行平方和运算
                    for (i in buffer.indices) {
                        // Squares are summed over the whole buffer, not just the readResult
                        // samples that were read.
                        v += (buffer[i].toInt() * buffer[i]).toLong()
                    }
                    // 平方和除以读取的数据长度，得到音量大小。
                    val mean = (v / (readResult?.toDouble() ?: 0.0))

                    // 将音量单位设置 Db
                    val volume = 10 * Math.log10(mean)
                    if (decibel == 91) {
                        volumnDecibelsListenerDevice.invoke(volume.toInt())
                    }else if (decibel == 93) {
                        spectrumListener.invoke(fftArr)
                    }
                    volumnDecibelsListener.invoke(volume.toInt())

                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * Each bind returns a new binder; listeners live on the binder while recording state lives on
     * the service.
     */
    override fun onBind(intent: Intent?): IBinder {
        return MicrophoneBinder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Clearing isRecording ends a running loop; unlike stopRecordAudio, this also stops the
        // recorder before release and leaves audioRecord set.
        isRecording = false
        isGetAudioState = false
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.onUnbind(intent)

    }

    @Synchronized
    fun findAudioRecord(): AudioRecord? {
        val mSampleRates = intArrayOf(44100, 22050, 16000, 11025, 8000)
        val mAudioEncodings = shortArrayOf(
            AudioFormat.ENCODING_PCM_16BIT.toShort()
        )
        val mChannelConfigs = shortArrayOf(
            AudioFormat.CHANNEL_IN_MONO.toShort(),
            AudioFormat.CHANNEL_IN_STEREO.toShort()
        )
        for (i in mSampleRates.indices) {
            val mSampleRate = mSampleRates[i]
            for (j in mAudioEncodings.indices) {
                val mAudioEncoding = mAudioEncodings[j]
                for (k in mChannelConfigs.indices) {
                    val mChannelConfig = mChannelConfigs[k]
                    try {
                        bufferSize =
                            AudioRecord.getMinBufferSize(
                                mSampleRate,
                                mChannelConfig.toInt(),
                                mAudioEncoding.toInt()
                            )
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            val recorder =
                                AudioRecord(
                                    MediaRecorder.AudioSource.MIC,
                                    mSampleRate,
                                    mChannelConfig.toInt(),
                                    mAudioEncoding.toInt(),
                                    max(bufferSize, 32768 * 25)
                                )
                            if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                                return recorder
                            }
                            recorder.release()
                        }
                    } catch (e: Exception) {
                        // An exception restarts the whole search by recursion; resetNum caps this
                        // at three restarts in all until stopRecordAudio resets it.
                        if (resetNum < 3) {
                            resetNum++
                            val found = findAudioRecord()
                            if (found != null) {
                                return found
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Doubles maxnum until it passes iint, then halves it. For 16 it goes 1, 2, 4, 8, 16, 32 and
     * returns 16; for 20 it also returns 16; for 0 or less it returns 1 shr 1 = 0.
     */
    private fun floorPowerOfTwo(iint: Int): Int {
        var maxnum = 1
        while (maxnum <= iint) {
            maxnum = maxnum shl 1
        }
        maxnum = maxnum shr 1
        return maxnum
    }

    companion object {
        /**
         * The companion is created once with the class, so this flag and the HandlerThread are
         * shared by every service instance and binder.
         */
        var isSpectrumThreadStarted: Boolean = false
        val instance1: HandlerThread = HandlerThread("AcquisitionSpectrum")

        /**获取频谱用的handle1  */
        val handler1: HandlerThread
            get() = instance1
    }
}
