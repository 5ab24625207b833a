/*
 * Stand-in for an intercom device (a host, not project code), on 127.0.0.1 only: the Wi-Fi gateway of
 * WifiDeviceStandIn (same discovery, device TCP port and cloud relay) with the intercom's call attributes and its
 * UDP media on top, as the app's av code and AppObverseRegister read and write them.
 * - call(): publishes {"cmd":10,"msg":{"data":{"101":1,"110":<session>,"115":1}}} (an incoming call, ringing).
 *   While it rings, a cmd 2 read of attr [0] answers the same three attributes (the app's second look opens AvTipActivity).
 * - cmd 3 with call attributes, answered with the same cmd and sn and the attributes echoed in msg.data:
 *   109=1 accept, 109=2 reject, 111=1 call (also how AvTipActivity's answer arrives today), 113=1 hang up,
 *   125/126 the talk request (126 answers the token that holds the microphone, "" when free); 112 is the mode
 *   (1 video, 2 audio, 3 both), 117 the path (1 LAN, 2 cloud), 125 the app's token.
 * - UDP, per port pair (LAN 7899/7898, cloud 7897/7896): the app's 36-byte heartbeats (version 1, token bytes 1..30,
 *   session bytes 31..34, flag 1) tell where to stream. Video: JPEG frames it encodes itself (javax.imageio), cut into
 *   packets of a 29-byte header (version, token 1..20, session 21..24, success flag, frame index, packet index,
 *   last-packet flag) and at most 1443 payload bytes. Audio: a 440 Hz sine, 8000 Hz 16-bit mono little-endian,
 *   1280 bytes every 80 ms behind a 26-byte header. The app's talk packets (36-byte header + PCM) are counted.
 * - hangUp(): stops streaming and publishes {"110":<session>,"113":1}.
 */
package com.sydanor.standin

import com.alibaba.fastjson.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

class IntercomStandIn(
    did: String,
    tcpPort: Int = 5555,
    udpPort: Int = 6095,
    host: String = "127.0.0.1",
    private val mediaPorts: List<Pair<Int, Int>> = listOf(7899 to 7898, 7897 to 7896)
) : WifiDeviceStandIn(did, tcpPort, udpPort, host) {

    enum class State { IDLE, RINGING, IN_CALL, ENDED }

    @Volatile
    var state = State.IDLE
        private set

    @Volatile
    var sessionId: String? = null
        private set

    /** 112 of the call: 1 video, 2 audio, 3 both. */
    @Volatile
    var mode = 0
        private set

    /** 125 of the app in the call, and 126: the token that holds the microphone, "" when free. */
    @Volatile
    var callerToken: String? = null
        private set

    @Volatile
    var micHolder = ""
        private set

    val heartbeatsReceived = AtomicInteger()
    val framesSent = AtomicInteger()
    val audioPacketsSent = AtomicInteger()
    val audioPacketsReceived = AtomicInteger()

    @Volatile
    var lastReceivedPcm: ByteArray? = null
        private set

    private val links = ArrayList<MediaLink>()

    @Volatile
    private var running = false

    override fun start(): IntercomStandIn {
        super.start()
        running = true
        mediaPorts.forEach { (video, audio) -> links.add(MediaLink(video, audio).also { it.start() }) }
        thread("video-out") { streamVideo() }
        thread("audio-out") { streamAudio() }
        return this
    }

    override fun stop() {
        running = false
        links.forEach { it.close() }
        links.clear()
        super.stop()
    }

    /** Rings the app: the incoming-call attributes, published to the LAN clients and the cloud. */
    fun call(session: String = System.currentTimeMillis().toString()): String {
        synchronized(this) {
            sessionId = session
            mode = 0
            micHolder = ""
            state = State.RINGING
        }
        push(frame(10, System.currentTimeMillis().toString(), JSONObject().fluentPut("data", ringAttributes())))
        return session
    }

    /** The device ends the call: streaming stops and the end is published. */
    fun hangUp() {
        val session = synchronized(this) {
            state = State.ENDED
            links.forEach { it.forget() }
            sessionId
        }
        push(frame(10, System.currentTimeMillis().toString(), JSONObject().fluentPut("data", JSONObject().fluentPut("110", session).fluentPut("113", 1))))
    }

    @Synchronized
    override fun handle(req: JSONObject): JSONObject {
        val cmd = req.getIntValue("cmd")
        val sn = req.getString("sn")
        val msg = req.getJSONObject("msg") ?: JSONObject()
        if (cmd == 2 && state == State.RINGING) {
            val attrs = msg.getJSONArray("attr")?.map { it.toString() } ?: emptyList()
            if ("0" in attrs || CALL_KEYS.any { it in attrs }) {
                received.add(req)
                val data = JSONObject(LinkedHashMap<String, Any>(properties))
                data.putAll(ringAttributes())
                return frame(2, sn, JSONObject().fluentPut("data", data))
            }
        }
        val data = msg.getJSONObject("data")
        if (cmd == 3 && data != null && data.keys.any { it in CALL_KEYS }) {
            received.add(req)
            return frame(3, sn, JSONObject().fluentPut("data", onCallCommand(data)))
        }
        return super.handle(req)
    }

    private fun ringAttributes() = JSONObject().fluentPut("101", 1).fluentPut("110", sessionId).fluentPut("115", 1)

    /** Applies one call command and returns the data of the answer. */
    private fun onCallCommand(data: JSONObject): JSONObject {
        val reply = JSONObject(LinkedHashMap(data))
        val session = data.getString("110")
        val ours = session != null && session == sessionId
        when {
            data.getIntValue("109") == 1 -> if (ours && state == State.RINGING) join(data)
            data.getIntValue("109") == 2 -> if (ours) end()
            data.getIntValue("111") == 1 -> when {
                ours && state != State.ENDED -> if (state == State.RINGING) join(data)
                state != State.IN_CALL && session != null -> {
                    sessionId = session
                    micHolder = ""
                    join(data)
                }
                // busy with another session: no mode, so the app starts no stream
                else -> reply.remove("112")
            }
            data.getIntValue("113") == 1 -> if (ours) end()
        }
        if (data.containsKey("126")) {
            val token = data.getString("125") ?: ""
            val wanted = data.getString("126") ?: ""
            if (wanted.isEmpty()) {
                if (micHolder == token) micHolder = ""
                reply["126"] = ""
            } else {
                if (state == State.IN_CALL && (micHolder.isEmpty() || micHolder == token)) micHolder = wanted
                reply["126"] = micHolder
            }
        }
        return reply
    }

    private fun join(data: JSONObject) {
        mode = data.getInteger("112") ?: 3
        callerToken = data.getString("125")
        state = State.IN_CALL
    }

    private fun end() {
        state = State.ENDED
        micHolder = ""
        links.forEach { it.forget() }
    }

    private fun inCall(vararg modes: Int) = state == State.IN_CALL && mode in modes

    private fun streamVideo() {
        var frameIndex = 0
        while (running) {
            if (inCall(1, 3)) {
                val targets = links.filter { it.videoPeer != null }
                if (targets.isNotEmpty()) {
                    val jpeg = encodeFrame(frameIndex)
                    targets.forEach { it.sendFrame(jpeg, frameIndex) }
                    framesSent.incrementAndGet()
                    frameIndex = (frameIndex + 1) and 0xff
                }
            }
            sleepQuietly(100)
        }
    }

    private fun streamAudio() {
        var phase = 0.0
        val pcm = ByteArray(PCM_BYTES)
        while (running) {
            if (inCall(2, 3)) {
                for (i in 0 until PCM_BYTES / 2) {
                    val sample = (sin(phase) * 8000).toInt()
                    pcm[2 * i] = sample.toByte()
                    pcm[2 * i + 1] = (sample shr 8).toByte()
                    phase += 2 * PI * 440 / 8000
                }
                phase %= 2 * PI
                var sent = false
                links.forEach { sent = it.sendAudio(pcm) || sent }
                if (sent) audioPacketsSent.incrementAndGet()
            }
            sleepQuietly(80)
        }
    }

    /** A 160x120 picture that moves with the frame index, with noise so that each frame spans several packets. */
    private fun encodeFrame(index: Int): ByteArray {
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val random = Random(index.toLong())
        for (y in 0 until 120) {
            for (x in 0 until 160) {
                val r = (x * 255 / 159 + index * 8) and 0xff
                val g = y * 255 / 119
                val b = random.nextInt(256)
                image.setRGB(x, y, (r shl 16) or (g shl 8) or b)
            }
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        return out.toByteArray()
    }

    private fun sleepQuietly(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            running = false
        }
    }

    /** One pair of UDP ports: video and audio (the app sends its talk packets to the audio port too). */
    private inner class MediaLink(videoPort: Int, audioPort: Int) {
        private val video = bind(videoPort)
        private val audio = bind(audioPort)

        @Volatile
        var videoPeer: SocketAddress? = null

        @Volatile
        var audioPeer: SocketAddress? = null

        /** Token bytes 1..20 and session bytes 21..24 of the packets sent, taken from the app's heartbeat. */
        @Volatile
        private var head = ByteArray(24)

        fun start() {
            thread("video-in-${video.localPort}") { receive(video) { from, _ -> videoPeer = from } }
            thread("audio-in-${audio.localPort}") {
                receive(audio) { from, packet ->
                    audioPeer = from
                    if (packet.length > HEART_BYTES) {
                        lastReceivedPcm = packet.data.copyOfRange(HEART_BYTES, packet.length)
                        audioPacketsReceived.incrementAndGet()
                    }
                }
            }
        }

        private fun bind(port: Int) = DatagramSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(host), port))
        }

        /** Takes a packet that starts with the app's 36-byte header of the current session. */
        private fun receive(socket: DatagramSocket, onPacket: (SocketAddress, DatagramPacket) -> Unit) {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (e: IOException) {
                    break
                }
                if (packet.length < HEART_BYTES || buf[0] != VERSION) continue
                val session = sessionId?.toByteArray() ?: continue
                if (session.size < 4 || !buf.copyOfRange(31, 35).contentEquals(session.copyOfRange(0, 4))) continue
                if (packet.length == HEART_BYTES) heartbeatsReceived.incrementAndGet()
                head = buf.copyOfRange(1, 21) + session.copyOfRange(0, 4)
                onPacket(packet.socketAddress, packet)
            }
        }

        fun sendFrame(jpeg: ByteArray, frameIndex: Int) {
            val peer = videoPeer ?: return
            val count = (jpeg.size + VIDEO_PAYLOAD - 1) / VIDEO_PAYLOAD
            for (i in 0 until minOf(count, 128)) {
                val from = i * VIDEO_PAYLOAD
                val to = minOf(from + VIDEO_PAYLOAD, jpeg.size)
                val packet = ByteArray(VIDEO_HEAD + to - from)
                packet[0] = VERSION
                head.copyInto(packet, 1)
                packet[25] = 1
                packet[26] = frameIndex.toByte()
                packet[27] = i.toByte()
                packet[28] = if (i == count - 1) 1 else 0
                jpeg.copyInto(packet, VIDEO_HEAD, from, to)
                if (!send(video, packet, peer)) return
            }
        }

        fun sendAudio(pcm: ByteArray): Boolean {
            val peer = audioPeer ?: return false
            val packet = ByteArray(AUDIO_HEAD + pcm.size)
            packet[0] = VERSION
            head.copyInto(packet, 1)
            packet[25] = 1
            pcm.copyInto(packet, AUDIO_HEAD)
            return send(audio, packet, peer)
        }

        private fun send(socket: DatagramSocket, bytes: ByteArray, peer: SocketAddress): Boolean = try {
            socket.send(DatagramPacket(bytes, bytes.size, peer))
            true
        } catch (e: IOException) {
            false
        }

        fun forget() {
            videoPeer = null
            audioPeer = null
        }

        fun close() {
            video.close()
            audio.close()
        }
    }

    companion object {
        val CALL_KEYS = setOf("101", "109", "110", "111", "112", "113", "115", "117", "125", "126")
        private const val VERSION: Byte = 1
        private const val HEART_BYTES = 36
        private const val VIDEO_HEAD = 29
        private const val VIDEO_PAYLOAD = 1472 - VIDEO_HEAD
        private const val AUDIO_HEAD = 26
        private const val PCM_BYTES = 1280
    }
}
