/*
 * Stand-in for the cloud's TCP server (a host, not project code), on 127.0.0.1 only: the subscribe / publish / get /
 * keep link that NetTcpWriteClient opens (frames "k=v&k=v" + "\r\n"). It answers cmd=subscribe with res=1, relays a
 * cmd=publish on topic control_<id> to the stand-in device <id> and publishes the device's answer and its status
 * reports on topic device_<id> to the subscribed links, answers cmd=get with the device's state and cmd=keep with res=1.
 * When a device's link drops (WifiDeviceStandIn.powerOff) it publishes cmd 7 (offline) for it and relays nothing more to it.
 * A ZigBee sub-device <did>_<n> is reached through its gateway <did>: its commands are relayed with "sub_id" and the
 * gateway's answers and reports for it are published on topic device_<did>_<n>.
 */
package com.sydanor.standin

import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CloudTcpStandIn(private val requestedPort: Int = 0, val host: String = "127.0.0.1") {
    private val devices = ConcurrentHashMap<String, WifiDeviceStandIn>()
    private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<Socket>>()
    private var server: ServerSocket? = null
    val received = CopyOnWriteArrayList<Map<String, String>>()

    val port: Int get() = server?.localPort ?: requestedPort

    fun attach(device: WifiDeviceStandIn): CloudTcpStandIn {
        devices[device.did] = device
        device.addReportListener { publish(it.getString("sub_id") ?: device.did, it) }
        // A device whose link drops is published offline (cmd 7) to the subscribed links.
        device.addLinkLostListener {
            publish(device.did, JSONObject().fluentPut("cmd", 7).fluentPut("pv", 0).fluentPut("sn", "").fluentPut("msg", JSONObject()))
        }
        return this
    }

    fun start(): CloudTcpStandIn {
        val s = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName(host), requestedPort))
        }
        server = s
        Thread({
            while (!s.isClosed) {
                val client = try {
                    s.accept()
                } catch (e: IOException) {
                    break
                }
                Thread({ serve(client) }, "CloudTcpStandIn-link").apply { isDaemon = true; start() }
            }
        }, "CloudTcpStandIn").apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        runCatching { server?.close() }
        subscribers.values.flatten().forEach { runCatching { it.close() } }
        subscribers.clear()
    }

    private fun serve(client: Socket) {
        try {
            val reader = client.getInputStream().bufferedReader()
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                val params = parse(line)
                received.add(params)
                handle(client, params)
            }
        } catch (e: IOException) {
            // link closed
        } finally {
            subscribers.values.forEach { it.remove(client) }
            runCatching { client.close() }
        }
    }

    /** The stand-in device [id] names: itself, or the gateway of the sub-device <gateway>_<n>. */
    private fun deviceFor(id: String?) = id?.let { devices[it] ?: devices[it.substringBefore('_')] }

    private fun handle(client: Socket, params: Map<String, String>) {
        val id = params["device_id"] ?: params["topic"]?.substringAfter('_')
        val sub = id?.takeIf { !devices.containsKey(it) }
        when (params["cmd"]) {
            "subscribe" -> {
                val topic = params["topic"] ?: "device_$id"
                subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.addIfAbsent(client)
                send(client, "cmd=subscribe&res=${if (deviceFor(id) != null) 1 else 0}&device_id=$id&topic=$topic")
            }
            "publish" -> {
                val device = deviceFor(id)?.takeIf { it.poweredOn } ?: return
                val message = params["message"]?.let { runCatching { JSONObject.parseObject(it) }.getOrNull() } ?: return
                sub?.let { message["sub_id"] = it }
                publish(sub ?: device.did, device.handle(message))
            }
            "get" -> {
                val device = deviceFor(id)
                val state = JSONObject().fluentPut("online", device?.poweredOn == true)
                device?.propertiesOf(sub)?.forEach { (k, v) -> state[k] = v }
                send(client, "cmd=get&device_id=$id&state=${state.toJSONString()}")
            }
            "keep" -> send(client, "cmd=keep&res=1")
        }
    }

    private fun publish(id: String, frame: JSONObject) {
        val topic = "device_$id"
        subscribers[topic]?.forEach {
            send(it, "cmd=publish&topic=$topic&device_id=$id&message=${frame.toJSONString()}")
        }
    }

    private fun send(client: Socket, line: String) {
        try {
            synchronized(client) {
                client.getOutputStream().write("$line\r\n".toByteArray())
                client.getOutputStream().flush()
            }
        } catch (e: IOException) {
            subscribers.values.forEach { it.remove(client) }
        }
    }

    /** "k=v&k=v"; the message value (JSON) is taken whole, as it is the last field. */
    private fun parse(line: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        val messageAt = line.indexOf("message=")
        val head = if (messageAt >= 0) line.substring(0, messageAt) else line
        head.split("&").filter { it.contains('=') }.forEach { map[it.substringBefore('=')] = it.substringAfter('=') }
        if (messageAt >= 0) map["message"] = line.substring(messageAt + "message=".length)
        return map
    }
}
