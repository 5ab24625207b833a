/*
 * Stand-in for a Wi-Fi device (a host, not project code), on 127.0.0.1 only. It answers the UDP discovery
 * ({"cmd":0,...} gives its did and ip in "msg") and serves the device TCP port with the JSON frames of
 * com.sydanor.net.lan.tcp.message ({"msg":..,"pv":..,"cmd":..,"sn":".."} + "\r\n"): cmd 0 info, 2 read properties,
 * 3 set properties, 4 restore, 5 OTA, 9 debug. OTA ({"url","fs","sv"}): it downloads the image and pushes its stages as
 * cmd 5 {"sch"}: 1 downloading, 2 downloaded (fs bytes), 3 checked (the image's first line "FW|<product id>|<version>"
 * names sv), 4 writing, 5 done, after which it runs and reports (cmd 0 "sv") that version; a failed step ends it. It keeps its own property state ("1" is on/off: 0 or 255), answers
 * each command with the same cmd and sn, and reports every change as a cmd 10 status frame to its LAN clients and
 * to the listeners (the cloud stand-in); powerOff() also drops its cloud link. IntercomStandIn is this device with the intercom's call attributes on top.
 * Network config (AP mode, the app at the config address): the discovery answer also names its product id ("pid");
 * cmd 1 gives the network (ssid, passwd) and the user's token: when `networks` is set and does not hold that network
 * with that password, it answers res 1 in "msg" and stays unconfigured; else it keeps the network, answers res 0 and
 * reports to the cloud stand-in with the token (CloudServer.deviceJoined), as a device on the network does.
 * As a ZigBee gateway it keeps the state of each sub-device a command names ("sub_id": <did>_<n>) apart from its own
 * and answers for a sub-device only to the cloud relay, the reply and its cmd 10 report naming the sub_id: the app
 * credits everything on the gateway's LAN link to the gateway, and takes a sub-device's answers from the cloud link.
 */
package com.sydanor.standin

import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class WifiDeviceStandIn(
    val did: String,
    val tcpPort: Int = 5555,
    val udpPort: Int = 6095,
    val host: String = "127.0.0.1"
) {
    val properties = ConcurrentHashMap<String, Any>(mapOf("1" to 0))
    private val subProperties = ConcurrentHashMap<String, ConcurrentHashMap<String, Any>>()

    /** The state of the sub-device [sub] (the gateway's own for null). */
    fun propertiesOf(sub: String?): ConcurrentHashMap<String, Any> =
        if (sub == null) properties else subProperties.getOrPut(sub) { ConcurrentHashMap(mapOf("1" to 0)) }
    val received = CopyOnWriteArrayList<JSONObject>()
    /** The firmware version it runs, as cmd 0 reports it. */
    @Volatile var softwareVersion = "1.0.0"
    private val clients = CopyOnWriteArrayList<Socket>()
    private val reportListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val linkLostListeners = CopyOnWriteArrayList<() -> Unit>()
    private var udp: DatagramSocket? = null
    private var tcp: ServerSocket? = null

    val isOn get() = (properties["1"] as? Int ?: 0) != 0

    /** Its product id, named in the discovery answer when set. */
    @Volatile var productId: String? = null
    val deviceKey = "k" + did.takeLast(9)
    /** The network the app configured (cmd 1), and the cloud it then reports to. */
    @Volatile var ssid: String? = null
    @Volatile var passwd: String? = null
    @Volatile var cloud: com.sydanor.standin.server.CloudServer? = null
    /** The networks in its reach (ssid to password); null takes any. */
    @Volatile var networks: Map<String, String>? = null

    fun addReportListener(listener: (JSONObject) -> Unit) {
        reportListeners.add(listener)
    }

    /** False after powerOff(), true again after start(): whether the device still answers on its cloud link. */
    @Volatile
    var poweredOn = true
        private set

    /** Told when the device's cloud link drops (powerOff), as the cloud notices a device link closing. */
    fun addLinkLostListener(listener: () -> Unit) {
        linkLostListeners.add(listener)
    }

    /** Stops answering on every link, LAN and cloud, as a device that loses power. */
    fun powerOff() {
        stop()
        poweredOn = false
        linkLostListeners.forEach { it() }
    }

    open fun start(): WifiDeviceStandIn {
        poweredOn = true
        startUdp()
        startLan()
        return this
    }

    fun startUdp() {
        val socket = DatagramSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(host), udpPort))
        }
        udp = socket
        thread("udp") {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (e: IOException) {
                    break
                }
                val req = parse(String(buf, 0, packet.length)) ?: continue
                if (req.getIntValue("cmd") != 0) continue
                val reply = frame(0, req.getString("sn"), JSONObject().fluentPut("did", did).fluentPut("ip", host).fluentPut("rssi", -40).fluentPut("pid", productId))
                val bytes = (reply.toJSONString() + "\r\n").toByteArray()
                try {
                    socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
                } catch (e: IOException) {
                    break
                }
            }
        }
    }

    fun startLan() {
        val server = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(host), tcpPort))
        }
        tcp = server
        thread("tcp") {
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                clients.add(client)
                thread("lan-client") { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) {
        try {
            val reader = client.getInputStream().bufferedReader()
            while (true) {
                val line = reader.readLine() ?: break
                val req = parse(line) ?: continue
                val reply = handle(req)
                if (!req.containsKey("sub_id")) send(client, reply)
            }
        } catch (e: IOException) {
            // the app closed the link
        } finally {
            clients.remove(client)
            runCatching { client.close() }
        }
    }

    /** Applies one command frame and returns the answer frame; used by the LAN link and by the cloud relay. */
    @Synchronized
    open fun handle(req: JSONObject): JSONObject {
        received.add(req)
        val cmd = req.getIntValue("cmd")
        val sn = req.getString("sn")
        val msg = req.getJSONObject("msg") ?: JSONObject()
        val sub = req.getString("sub_id")
        val properties = propertiesOf(sub)
        return when (cmd) {
            0 -> frame(0, sn, JSONObject().fluentPut("did", did).fluentPut("ip", host).fluentPut("sv", softwareVersion))
            1 -> {
                val reach = networks
                if (reach != null && reach[msg.getString("ssid")] != msg.getString("passwd")) {
                    frame(1, sn, JSONObject().fluentPut("res", 1))
                } else {
                    ssid = msg.getString("ssid")
                    passwd = msg.getString("passwd")
                    cloud?.deviceJoined(did, deviceKey, productId, msg.getString("user_token"))
                    frame(1, sn, JSONObject().fluentPut("res", 0))
                }
            }
            2 -> {
                // attr 0 asks for every property, as a query without attr does
                val attrs = msg.getJSONArray("attr")?.map { it.toString() }?.takeUnless { "0" in it } ?: properties.keys.toList()
                frame(2, sn, JSONObject().fluentPut("data", JSONObject(properties.filterKeys { attrs.contains(it) })))
            }
            3 -> {
                msg.getJSONObject("data")?.forEach { (k, v) -> if (v != null) properties[k] = v }
                val reply = frame(3, sn, JSONObject().fluentPut("data", JSONObject(properties.toMap())))
                report(sub)
                reply
            }
            4 -> {
                properties.clear()
                properties["1"] = 0
                frame(4, sn, JSONObject())
            }
            5 -> {
                upgrade(msg.getString("url"), msg.getIntValue("fs"), msg.getString("sv"))
                frame(5, sn, JSONObject().fluentPut("sch", 0))
            }
            else -> frame(cmd, sn, JSONObject())
        }.apply { sub?.let { put("sub_id", it) } }
    }

    /** The OTA of cmd 5, on its own thread, its stages pushed as cmd 5 frames. */
    private fun upgrade(url: String?, size: Int, version: String?) = thread("ota") {
        fun stage(sch: Int) = push(frame(5, System.currentTimeMillis().toString(), JSONObject().fluentPut("sch", sch)))
        stage(1)
        val image = runCatching { java.net.URL(url).openStream().use { it.readBytes() } }.getOrNull() ?: return@thread
        if (image.size != size) return@thread
        stage(2)
        val head = String(image.take(64).toByteArray(), Charsets.US_ASCII).lineSequence().first().split("|")
        if (head.size != 3 || head[0] != "FW" || head[2] != version) return@thread
        stage(3)
        stage(4)
        softwareVersion = head[2]
        stage(5)
    }

    /** Sends the current state as a cmd 10 status frame to the LAN clients and the report listeners. */
    fun report(sub: String? = null) {
        push(frame(10, System.currentTimeMillis().toString(), JSONObject().fluentPut("data", JSONObject(propertiesOf(sub).toMap())))
            .apply { sub?.let { put("sub_id", it) } })
    }

    /** Sends a frame the device starts itself to its LAN clients and the report listeners (the cloud stand-in). */
    fun push(frame: JSONObject) {
        if (!frame.containsKey("sub_id")) clients.forEach { send(it, frame) }
        reportListeners.forEach { it(frame) }
    }

    /** Drops the LAN side (TCP port and its links), as when the device leaves the LAN. */
    fun stopLan() {
        runCatching { tcp?.close() }
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    open fun stop() {
        stopLan()
        runCatching { udp?.close() }
    }

    private fun send(client: Socket, frame: JSONObject) {
        try {
            synchronized(client) {
                client.getOutputStream().write((frame.toJSONString() + "\r\n").toByteArray())
                client.getOutputStream().flush()
            }
        } catch (e: IOException) {
            clients.remove(client)
        }
    }

    protected fun frame(cmd: Int, sn: String?, msg: JSONObject) =
        JSONObject().fluentPut("cmd", cmd).fluentPut("pv", 0).fluentPut("sn", sn ?: "").fluentPut("res", 0).fluentPut("msg", msg)

    protected fun parse(text: String): JSONObject? =
        runCatching { JSONObject.parseObject(text.trim()) }.getOrNull()

    protected fun thread(name: String, run: () -> Unit) =
        Thread(run, "WifiDeviceStandIn-$did-$name").apply { isDaemon = true; start() }
}
