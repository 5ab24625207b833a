/*
 * Runs a UDP audio/video session with one device address. One thread rebuilds JPEG frames from
 * fragmented video datagrams and hands each to a callback, a second plays incoming 8 kHz PCM
 * through an AudioTrack, and a third captures microphone PCM and sends it behind a fixed 36-byte
 * header. onStartCommand must run first: it reads the address, ports and session from the intent
 * and creates the sockets and threads. Bound clients then start, pause and resume each thread
 * through the synchronized methods. A one-second timer sends header-only heartbeats on a
 * background handler, gated by two volatile flags, and onDestroy sends the device a message with
 * the session id and token before closing the sockets.
 */
package com.sydanor.app.ui.page.av

import android.Manifest
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Binder
import android.os.CountDownTimer
import android.os.IBinder
import com.sydanor.app.AppParams
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.utils.AudioManageUtils
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.tryCatch
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.WifiBleDevice
import com.permissionx.guolindev.PermissionX
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.locks.ReentrantLock

class AudioVideoService : Service() {
    private val avBinder = AvBinder()
    /**
     * Public read-only flags: isTelephone follows the last output switch, and isRecord tells
     * whether startRecordStream ran more recently than stopRecordStream.
     */
    var isTelephone = false
        private set
    var isRecord = false
        private set

    private lateinit var mIp: String
    private lateinit var mSessionId: String
    /**
     * Read once when the service is built. The recording header keeps this value, while both
     * heartbeat methods read AppParams.token again on each send.
     */
    private val mToken = AppParams.token
    private lateinit var mDeviceId: String
    private var mVideoPort: Int = 0
    private var mAudioPort: Int = 0
    private var mRecordPort: Int = 0
    /**
     * Ticks counted by the timer, starting at 0. The callback gets the value before the increment,
     * so it sees 0, 1, 2 and so on, and even values trigger heartbeats.
     */
    private var tickTime: Int = 0
    var tickCallback: ((time: Int) -> Unit)? = null

    private lateinit var videoStream: VideoStream
    private lateinit var audioStream: AudioStream
    private lateinit var recordStream: RecordStream
    private lateinit var audioSocket: DatagramSocket
    private lateinit var videoSocket: DatagramSocket

    @Volatile
    private var isSendVideoHeartPacket = true

    /**
     * Cleared while recording runs with permission, so no separate audio heartbeat goes out beside
     * the recorded packets.
     */
    @Volatile
    private var isSendAudioHeartPacket = true
    private val bgHandle = BgHandler.newHandler

    /**
     * Long.MAX_VALUE as the duration keeps the timer ticking once per second until onDestroy
     * cancels it, so onFinish is not reached in practice.
     */
    private val countDownTimer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Heartbeats go out every other tick, about every two seconds. Each flag is checked
            // before posting and again inside the runnable, so a stop that lands between the two
            // skips the send, and the socket I/O runs on bgHandle rather than on the timer's
            // thread.
            if (tickTime % 2 == 0) {
                if (isSendVideoHeartPacket)
                    bgHandle.post {
                        if (isSendVideoHeartPacket)
                            tryCatch { sendVideoUdpHeartPacket() }
                    }
                if (isSendAudioHeartPacket)
                    bgHandle.post {
                        if (isSendAudioHeartPacket)
                            tryCatch { sendAudioRecordHeartPacket() }
                    }
            }
            tickCallback?.invoke(tickTime)
            tickTime++
        }

        override fun onFinish() {}
    }

    private var cishu = 0

    private var isInternet: Boolean = false

    override fun onBind(intent: Intent?): IBinder {
        return avBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the first start command sets up the session; later ones are ignored. The ip,
        // sessionId and deviceId extras must be present or !! throws. A restart after the process
        // was killed brings no intent, and the call it served is gone.
        if (!this::mIp.isInitialized) {
            if (intent == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            mIp = intent.getStringExtra("ip")!!
            mVideoPort = intent.getIntExtra("videoPort", 0)
            mAudioPort = intent.getIntExtra("audioPort", 0)
            mRecordPort = intent.getIntExtra("recordPort", 0)
            mSessionId = intent.getStringExtra("sessionId")!!
            mDeviceId = intent.getStringExtra("deviceId")!!
            // Sockets bound to ephemeral local ports. The receiver threads connect them on first
            // run, and the heartbeat and recording sends also go through them.
            videoSocket = DatagramSocket()
            audioSocket = DatagramSocket()
            videoStream = VideoStream()
            audioStream = AudioStream()
            recordStream = RecordStream()
            // Heartbeats begin here, before any stream is subscribed, because both flags start out
            // true.
            countDownTimer.start()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Gives bound clients the service instance itself. Its stream methods use lateinit fields set
     * in onStartCommand, so the service must have been started with its extras first, or those
     * calls throw UninitializedPropertyAccessException.
     */
    inner class AvBinder : Binder() {
        fun getService(): AudioVideoService {
            return this@AudioVideoService
        }
    }

    // 订阅视频
    @Synchronized
    fun startVideoStream(callback: ((jpgData: ByteArray) -> Unit)) {
        // A thread can be started only once, so the NEW state picks start(). After that, resuming
        // goes through toStart, which does nothing if the thread is not paused or has already
        // ended after a socket error.
        videoStream.setJpegCallback(callback)
        if (videoStream.state == Thread.State.NEW)
            videoStream.start()
        else
            videoStream.toStart()
        isSendVideoHeartPacket = true
    }

    @Synchronized
    fun stopVideoStream() {
        // Pausing only sets a flag. The receiver stays blocked in receive and parks after the next
        // datagram, which is still processed, so one more frame may still reach the callback.
        if (videoStream.state != Thread.State.NEW)
            videoStream.toStop()
        isSendVideoHeartPacket = false
    }

    @Synchronized
    fun startAudioStream() {
        if (audioStream.state == Thread.State.NEW)
            audioStream.start()
        else
            audioStream.toStart()
    }

    @Synchronized
    fun stopAudioStream() {
        if (audioStream.state != Thread.State.NEW)
            audioStream.toStop()
    }

    @Synchronized
    fun startRecordStream() {
        if (recordStream.state == Thread.State.NEW)
            recordStream.start()
        else
            recordStream.toStart()

        isRecord = true
        // RecordStream may set this back to true while it waits for microphone permission.
        isSendAudioHeartPacket = false
    }

    @Synchronized
    fun stopRecordStream() {
        if (recordStream.state != Thread.State.NEW)
            recordStream.toStop()
        isRecord = false
        isSendAudioHeartPacket = true
    }

    @Synchronized
    fun changedAudioOutputToTelephone() {
        AudioManageUtils.setSpeakerPhoneOn(false)
        isTelephone = true
    }

    @Synchronized
    fun changedAudioOutputToSpeaker() {
        AudioManageUtils.setSpeakerPhoneOn(true)
        isTelephone = false
    }

    /**
     * Receives fragmented JPEG datagrams on videoSocket and reassembles them. The reassembly
     * fields are used only on this thread, while the callback and the pause flag are set from the
     * service's synchronized methods.
     */
    private inner class VideoStream : Thread() {
        @Volatile
        private var isAwait = false
        private var jpgReceiveCallback: ((jpgData: ByteArray) -> Unit)? = null

        fun toStop() {
            isAwait = true
        }

        private val lock = ReentrantLock()
        private val condition = lock.newCondition()

        /**
         * Only a paused thread is signalled. The lock is taken because Condition.signal requires
         * holding it.
         */
        fun toStart() {
            if (isAwait) {
                isAwait = false
                try {
                    lock.lock()
                    condition.signal()
                } finally {
                    lock.unlock()
                }
            }
        }

        fun toDestroy() {
            this.interrupt()
            this.toStart()
        }

        fun setJpegCallback(jpgReceiveCallback: ((jpgData: ByteArray) -> Unit)) {
            this.jpgReceiveCallback = jpgReceiveCallback
        }

        override fun run() {
            try {
                // Connecting limits the socket to datagrams from the device's video address and
                // port.
                if (!videoSocket.isConnected)
                    videoSocket.connect(InetSocketAddress(mIp, mVideoPort))
                // 1472 bytes is the largest UDP payload in a 1500-byte Ethernet frame after the
                // IPv4 and UDP headers. A longer datagram is truncated to this size.
                val buf = ByteArray(1472)
                val datagramPacket = DatagramPacket(buf, buf.size)

                // The packet and its buffer are reused, so onReceiveData copies the payload into
                // imageData before the next receive overwrites buf.
                while (!this.isInterrupted) {
                    videoSocket.receive(datagramPacket)
                    onReceiveData(datagramPacket)
                    if (isAwait)
                        try {
                            lock.lock()
                            condition.await()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            lock.unlock()
                        }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        /**
         * Payload bytes per non-final packet, learned from packet 0. It stays 0 until the first
         * packet of a multi-packet frame arrives, and it carries over from frame to frame.
         */
        private var mtu = 0
        private var currentFrameIndex = -1//当前帧数据下标
        private var imageData = ByteArray(220000)//变量用来存放分包的数据
        /**
         * This field counts the payload bytes stored for the current frame. Inside onReceiveData a
         * local imageIndex shadows it; that local is the packet index from byte 27.
         */
        private var imageIndex = 0//分包数据缓存的下标

        /**
         * reset sets this to -1, so after n packets of a frame it equals n - 1, the index the
         * final packet carries.
         */
        private var receivePacketCount = 0
        private var frameTotalPacketCount = -1//图片总数据包数量

        /**
         * Header read here: byte 0 is the version, bytes 1-20 the token, 21-24 the uid, 25 a
         * success flag, 26 the frame number, 27 the packet index and 28 the last-packet flag (1 on
         * the final packet); the payload starts at 29. Datagrams shorter than 29 bytes are
         * dropped.
         */
        private fun onReceiveData(packet: DatagramPacket) {
            val receiveData = packet.data
            if (packet.length < 29)
                return
            val version = receiveData[0]//模式C
            val token = Conversion.bytes2StrHex(receiveData.copyOfRange(1, 21))
            val uid = Conversion.bytes2StrHex(receiveData.copyOfRange(21, 25))
            val successFlag = receiveData[25]
            val frameIndex = receiveData[26]//哪一帧图片
            val imageIndex = receiveData[27]//分包数据索引
            // The payload size of a packet 0 that is not its frame's last becomes the stride of the
            // later packets. Example: a 1472-byte packet 0 gives mtu 1443, so packet 2 lands at
            // offset 2886.
            if (imageIndex.toInt() == 0 && receiveData[28].toInt() != 1) {
                mtu = packet.length - 29
            } else if (mtu == 0 && imageIndex.toInt() != 0) {
                // Without a learned stride a later packet has no offset, so it is skipped.
                return
            }

            // A new frame number drops any partial frame. Because reset leaves currentFrameIndex
            // at -1, the first packet after each delivery also comes through here.
            if (frameIndex.toInt() != currentFrameIndex) {
                reset()
            }
            if (currentFrameIndex == -1)
                currentFrameIndex = frameIndex.toInt()

            val imageFlag = receiveData[28].toInt()//分包再次证明
            val imageBytes = receiveData.copyOfRange(29, packet.length)

            val offset = imageIndex.toInt() * mtu
            // Drops a packet whose signed index byte is negative (indices 128 and up) or whose
            // payload would overrun the 220000-byte buffer, by offset or by running total. That
            // frame then never completes and is dropped when the next frame number arrives.
            if (imageIndex < 0 ||
                offset + imageBytes.size > this.imageData.size ||
                this.imageIndex + imageBytes.size > this.imageData.size
            ) {
                return
            }

            // Counts the bytes actually stored, so after all packets it equals (n - 1) * mtu plus
            // the final payload, the JPEG length copied out below.
            this.imageIndex += (packet.length - 29)
            imageBytes.copyInto(this.imageData, offset, 0)
            receivePacketCount++
            if (imageFlag == 1) {
                frameTotalPacketCount = imageIndex.toInt()
                if (receivePacketCount == imageIndex.toInt()) {
                    onSuccessReceiveJpg(this.imageData.copyOfRange(0, this.imageIndex))
                    reset()
                }
            } else {
                if (receivePacketCount == frameTotalPacketCount) {
                    onSuccessReceiveJpg(this.imageData.copyOfRange(0, this.imageIndex))
                    reset()
                }
            }
        }

        private fun onSuccessReceiveJpg(jpgData: ByteArray) {
            // Runs the callback on this receiver thread, with a fresh copy of the frame bytes.
            jpgReceiveCallback?.invoke(jpgData)
        }

        /**
         * mtu and imageData are left alone; the next frame overwrites the buffer from offset 0.
         */
        private fun reset() {
            currentFrameIndex = -1
            imageIndex = 0
            receivePacketCount = -1
            frameTotalPacketCount = -1
        }
    }

    /**
     * Plays the device's audio. Each 1306-byte datagram holds a 26-byte header and 1280 bytes of
     * 16-bit mono PCM, which is 640 samples or 80 ms at 8000 Hz.
     */
    private inner class AudioStream : Thread() {
        lateinit var audioTrack: AudioTrack

        @Volatile
        private var isAwait = false

        fun toStop() {
            isAwait = true
        }

        private val lock = ReentrantLock()
        private val condition = lock.newCondition()

        fun toStart() {
            if (isAwait) {
                isAwait = false
                try {
                    lock.lock()
                    condition.signal()
                } finally {
                    lock.unlock()
                }
            }

        }

        fun toDestroy() {
            this.interrupt()
            this.toStart()
        }

        override fun run() {
            // run executes once, so output is reset to the speaker only on the first
            // startAudioStream call.
            this@AudioVideoService.changedAudioOutputToSpeaker()
            try {
                if (!audioSocket.isConnected)
                    audioSocket.connect(InetSocketAddress(mIp, mAudioPort))

                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .build()

                val audioFormat = AudioFormat.Builder()
                    .setSampleRate(8000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()

                // The minimum size for this format serves as the stream buffer. MODE_STREAM plays
                // data as write delivers it, and session id 0 lets the system assign one.
                val bufferSize = AudioTrack.getMinBufferSize(
                    8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )

                audioTrack = AudioTrack(
                    audioAttributes,
                    audioFormat,
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    0
                )
                audioTrack.play()

                val buf = ByteArray(1306)
                val datagramPacket = DatagramPacket(buf, buf.size)

                while (!this.isInterrupted) {
                    // Once onDestroy closes the socket, the loop exits here or receive throws;
                    // either way the track is released.
                    if (audioSocket.isClosed)
                        break
                    audioSocket.receive(datagramPacket)
                    onReceiveData(datagramPacket)
                    if (isAwait) {
                        lock.lock()
                        try {
                            condition.await()
                        } finally {
                            lock.unlock()
                        }
                    }
                }
                audioTrack.release()
            } catch (e: Exception) {
                e.printStackTrace()
                if (this::audioTrack.isInitialized) audioTrack.release()
            }
        }

        private fun onReceiveData(packet: DatagramPacket) {
            val receiveData = packet.data
            // A datagram shorter than 26 bytes makes copyOfRange throw, which ends this thread
            // through the catch. In stream mode the write blocks until the track accepts the
            // bytes.
            val pcmBytes = receiveData.copyOfRange(26, packet.length)
            audioTrack.write(pcmBytes, 0, pcmBytes.size)
        }
    }

    /**
     * Captures microphone audio and sends it as 1316-byte datagrams: the 36-byte header from
     * getPackageHeadInternal, then 1280 bytes of PCM read straight into the buffer at offset 36.
     */
    private inner class RecordStream : Thread() {
        lateinit var audioRecord: AudioRecord

        @Volatile
        private var isAwait = false

        fun toStop() {
            isAwait = true
        }

        private val lock = ReentrantLock()
        private val condition = lock.newCondition()

        fun toStart() {
            if (isAwait) {
                isAwait = false
                try {
                    lock.lock()
                    condition.signal()
                } finally {
                    lock.unlock()
                }
            }

        }

        fun toDestroy() {
            this.interrupt()
            this.toStart()
        }

        override fun run() {
            try {
                val audioHeadBytes = getPackageHeadInternal(1, mToken, mSessionId, true)
                // The outer loop rebuilds the recorder whenever read returns ERROR, checking the
                // permission again first.
                while (!this.isInterrupted) {
                    while (!this.isInterrupted) {
                        // Polls for RECORD_AUDIO every 500 ms and keeps the audio heartbeat on
                        // meanwhile; this thread only checks the permission and never asks for it.
                        if (!PermissionX.isGranted(AppInit.context, Manifest.permission.RECORD_AUDIO)) {
                            isSendAudioHeartPacket = true
                            sleep(500)
                        } else {
                            break
                        }
                    }
                    isSendAudioHeartPacket = false
                    val bufferSize = AudioRecord.getMinBufferSize(
                        8000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                    )

                    audioRecord = AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        8000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize
                    )

                    val buf = ByteArray(1316)
                    audioHeadBytes.copyInto(buf, 0)
                    // The packet wraps buf once, so each send carries whatever the latest read
                    // left at offset 36, behind the unchanged header.
                    val targetAddress = InetSocketAddress(mIp, mRecordPort)

                    val datagramPacket = DatagramPacket(buf, buf.size, targetAddress)

                    // Waits for the recorder to leave the uninitialized state before
                    // startRecording.
                    while (audioRecord.state == AudioRecord.STATE_UNINITIALIZED)
                        sleep(300)
                    audioRecord.startRecording()
                    while (!this.isInterrupted && audioRecord.read(buf, 36, 1280) != AudioRecord.ERROR) {
                        // Sent through audioSocket, the same socket AudioStream receives on; the
                        // packet's own address names the record port.
                        audioSocket.send(datagramPacket)
                        if (isAwait) {
                            lock.lock()
                            try {
                                condition.await()
                            } finally {
                                lock.unlock()
                            }
                        }
                    }
                    audioRecord.release()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (this::audioRecord.isInitialized) audioRecord.release()
            }
        }
    }

    /**
     * Sends a header-only datagram to the video port. It runs on bgHandle every two seconds while
     * isSendVideoHeartPacket is set.
     */
    internal fun sendVideoUdpHeartPacket() {
        val audioHeadBytes = getPackageHeadInternal(1, AppParams.token, mSessionId, true)
        val datagramPacket = DatagramPacket(audioHeadBytes, 0, audioHeadBytes.size)

        val targetAddress = InetSocketAddress(mIp, mVideoPort)
        datagramPacket.socketAddress = targetAddress
        videoSocket.send(datagramPacket)
    }

    /**
     * The audio counterpart of the video heartbeat: the same header, sent to the audio port
     * through audioSocket.
     */
    internal fun sendAudioRecordHeartPacket() {
        val audioHeadBytes = getPackageHeadInternal(1, AppParams.token, mSessionId, true)
        val datagramPacket = DatagramPacket(audioHeadBytes, 0, audioHeadBytes.size)
        val targetAddress = InetSocketAddress(mIp, mAudioPort)
        datagramPacket.socketAddress = targetAddress
        audioSocket.send(datagramPacket)
    }

    /**
     * Layout: byte 0 is the version, bytes 1-30 the first 30 bytes of the token, 31-34 the first 4
     * bytes of the session id and byte 35 the flag. Both strings are encoded as UTF-8 and must
     * give at least 30 and 4 bytes, or copyInto throws.
     */
    private fun getPackageHeadInternal(
        version: Byte,
        token: String,
        sessionId: String,
        flag: Boolean
    ): ByteArray {
        val audioHeadBytes = ByteArray(36)
        audioHeadBytes[0] = version//模式C
        val tokenBytes = token.toByteArray()
        tokenBytes.copyInto(audioHeadBytes, 1, 0, 30)
        val uidBytes = sessionId.toByteArray()//取前4位
        uidBytes.copyInto(audioHeadBytes, 31, 0, 4)
        audioHeadBytes[35] = if (flag) 1 else 0
        return audioHeadBytes
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops any heartbeat runnables still queued on bgHandle.
        bgHandle.removeCallbacksAndMessages(null)
        // The rest ends the session that onStartCommand set up; a restart that brought none has
        // nothing to end.
        if (!this::mDeviceId.isInitialized) return
        val dev = DeviceManage.findDeviceById(mDeviceId)
        if (dev is WifiBleDevice) {
            // One id, taken from the current time in milliseconds, tags both the server message
            // and the Wi-Fi message.
            val newMsgIndex = System.currentTimeMillis().toString()
            if (isInternet) {
                dev.sendMessageToServer(
                    dev.getToServerPublish(
                        3,
                        "{\"data\":{\"110\":\""+mSessionId+"\",\"113\":1,\"125\":\""+AppParams.token+"\"},\"attr\":[110,113,125]}"
                    ), newMsgIndex
                )
            } else {
                dev.sendMessageToServer(
                    dev.getToServerPublish(
                        3,
                        "{\"data\":{\"110\":\""+mSessionId+"\",\"113\":1,\"125\":\""+AppParams.token+"\"},\"attr\":[110,113,125]}"
                    ), newMsgIndex
                )
            }
            val wifiMsg = dev.getWifiCmdOrder(
                3,
                "{\"data\":{\"110\":\""+mSessionId+"\",\"113\":1,\"125\":\""+AppParams.token+"\"},\"attr\":[110,113,125]}",
                newMsgIndex
            )
            dev.sendMessageToWifi(wifiMsg, newMsgIndex)

        }
        // Interrupting does not unblock a thread waiting in DatagramSocket.receive. Closing the
        // sockets below makes blocked receives throw, which ends the receiver threads through
        // their catch blocks.
        countDownTimer.cancel()
        videoStream.interrupt()
        audioStream.interrupt()
        recordStream.interrupt()

        videoSocket.close()
        audioSocket.close()
    }

    /**
     * Once called, isInternet stays true for the rest of the service's life and picks the first
     * branch in onDestroy.
     */
    fun onSetisInternet() {
        isInternet = true
    }
}
