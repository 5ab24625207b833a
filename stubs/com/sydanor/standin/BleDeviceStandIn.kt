/*
 * Stand-in for a BLE device (a host, not project code), present at a Bluetooth address through the BLE library
 * replacement's hook (Ble.setPeripheral), since BluetoothGatt carries no data on the JVM. It advertises the layout the
 * app's scan parser reads: 25 advertising bytes (flags 020106; manufacturer data: 6 bytes, protocol, net type, product
 * id as 6 ASCII bytes, the MAC reversed), 6 zero bytes, then the scan response (complete name "TT"; manufacturer data:
 * bind flag, device id as 10 bytes). It offers service 0x1910 with write 0x2b11 and notify 0x2b10 characteristics and
 * speaks the package protocol: 20-byte frames of version, sn (bit 7 marks the last), 17 data bytes and a CRC-8/MAXIM
 * of the first 19; a frame with a bad CRC or out of order drops the assembly. Commands (first payload byte): 0 device
 * info; 1 config verify (ssid bytes all 0x01: res 0 for its own key, 2 for another key, 1 while unbound) and config
 * net (res 0, then cmd 12 statuses 1, 2 and 0 when the network and password are among its networks, or when a BLE-only
 * device is given no network (ssid bytes all 0x02); else 0x0c for an unknown network, 0x0d for a wrong password);
 * 2 read and 3 set properties (entries cmd, len, dpid, value bytes; after a set it also reports all properties as
 * cmd 10); 4 restore; 8 heartbeat (its sn echoed). It keeps its own
 * state: properties (raw value bytes per dpid), device key, open id, network, bound. A Wi-Fi + BLE device (net type 2)
 * that joined a network reports to the cloud stand-in (`cloud`) with the open id it was given, the user's token.
 * Firmware update: service 0xae00 (write 0xae01, notify 0xae02) answers the upgrade protocol documented at the top of
 * the JieLi OTA replacement (com.jieli.jl_bt_ota.impl.BluetoothOTAManager): START, chunks stored in order, END checks
 * size and CRC-32 and applies the image (END_ACK 0), QUERY tells whether it runs. The image's first line
 * "FW|<product id>|<version>" gives the version the device then reports in its device info (cmd 0).
 */
package com.sydanor.standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattDescriptor
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.utils.CrcUtils
import com.sydanor.common.utils.julio.CRC8Util
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BleDeviceStandIn(
    val address: String,
    val productId: String = "TTP001",
    val netType: Int = 1,
    val networks: Map<String, String> = emptyMap(),
    val softwareVersion: IntArray = intArrayOf(1, 0, 2),
    val protocol: Int = 1
) : Ble.Peripheral {

    /** The MAC's bytes in reverse order, as the device id's tail and the advertisement carry it. */
    private val macReversed = address.split(":").reversed().joinToString("").lowercase()
    val deviceId = "a1b2c3d4$macReversed"

    /** Property values as raw bytes (hex), by dpid. */
    val properties = ConcurrentHashMap<Int, String>(mapOf(1 to "00"))
    /** Every request payload the device accepted (hex, padding included). */
    val received = CopyOnWriteArrayList<String>()
    @Volatile var deviceKey: String? = null
    @Volatile var openId: String? = null
    @Volatile var ssid: String? = null
    /** The firmware version it runs (major, minor, patch): softwareVersion until an update is applied. */
    @Volatile var runningVersion: IntArray = softwareVersion

    /** The image being received by the upgrade protocol: size and CRC-32 announced by START, chunks stored in order. */
    private var otaSize = -1
    private var otaCrc = 0
    private var otaNext = 0
    private val otaImage = java.io.ByteArrayOutputStream()

    /** The cloud a Wi-Fi + BLE device reports to once it is on the network. */
    @Volatile var cloud: com.sydanor.standin.server.CloudServer? = null

    /** Corrupts the CRC of the next frame the device sends (a transmission fault). */
    @Volatile var corruptNextFrame = false

    private val incoming = sortedMapOf<Int, String>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "BleDeviceStandIn-$address").apply { isDaemon = true } }

    val isBound get() = deviceKey != null
    val isOn get() = (properties[1] ?: "00").toInt(16) != 0

    fun start(): BleDeviceStandIn {
        Ble.setPeripheral(address, this)
        return this
    }

    fun stop() {
        Ble.setPeripheral(address, null)
        timer.shutdownNow()
    }

    // ------------------------------------------------------------- advertisement and GATT layout

    override fun getName() = "TT"

    override fun getScanRecord(): ByteArray {
        val adv = "020106" + "15ff" + "ffff00000001" + hex(protocol) + hex(netType) + ascii(productId, 6) + macReversed
        val response = "030954540cff" + (if (isBound) "01" else "00") + deviceId
        return bytes(adv + "00".repeat(6) + response)
    }

    override fun getServices(): List<BluetoothGattService> {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ))
        val ota = BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        ota.addCharacteristic(BluetoothGattCharacteristic(OTA_WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        ota.addCharacteristic(BluetoothGattCharacteristic(OTA_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        })
        return listOf(service, ota)
    }

    // ------------------------------------------------------------- frames

    override fun onWrite(serviceUuid: UUID, characteristicUuid: UUID, value: ByteArray, link: Ble.Link) {
        if (serviceUuid == OTA_SERVICE && characteristicUuid == OTA_WRITE) return upgrade(value, link)
        if (serviceUuid != SERVICE || characteristicUuid != WRITE) return
        val payload = assemble(value) ?: return
        received.add(payload)
        handle(payload, link)
    }

    /** Adds one frame; gives the payload when it was the last one of a complete, intact sequence. */
    @Synchronized
    private fun assemble(frame: ByteArray): String? {
        if (frame.size != 20 || CRC8Util.getCRC8(frame.copyOf(19)) != (frame[19].toInt() and 0xff)) {
            incoming.clear()
            return null
        }
        val sn = frame[1].toInt() and 0xff
        val index = sn and 0x7f
        if (index == 0) incoming.clear()
        if (index != incoming.size) {
            incoming.clear()
            return null
        }
        incoming[index] = hexOf(frame.copyOfRange(2, 19))
        if (sn and 0x80 == 0) return null
        val payload = incoming.values.joinToString("")
        incoming.clear()
        return payload
    }

    /** Sends the payload as frames on the notify characteristic. */
    private fun send(link: Ble.Link, payload: String) {
        val chunks = payload.chunked(34).ifEmpty { listOf("") }
        chunks.forEachIndexed { i, chunk ->
            val head = "01" + hex(if (i == chunks.size - 1) i or 0x80 else i) + chunk.padEnd(34, '0')
            var crc = CRC8Util.getCRC8(bytes(head))
            if (corruptNextFrame) {
                corruptNextFrame = false
                crc = crc xor 0x01
            }
            link.notify(SERVICE, NOTIFY, bytes(head + hex(crc)))
        }
    }

    // ------------------------------------------------------------- commands

    @Synchronized
    private fun handle(payload: String, link: Ble.Link) {
        when (payload.substring(0, 2).toInt(16)) {
            0 -> send(link, "002000" + deviceId + "00" + version(runningVersion) + version(intArrayOf(1, 0, 0)) +
                    address.replace(":", "").lowercase() + ascii(productId, 6))
            1 -> configNet(payload, link)
            2 -> {
                val count = payload.substring(2, 4).toInt(16)
                val ids = (0 until count).map { payload.substring(4 + it * 2, 6 + it * 2).toInt(16) }
                // id 0 asks for every value, as the app reads a whole device
                send(link, entries(2, if (0 in ids) properties.keys.sorted() else ids))
            }
            3 -> {
                val set = mutableListOf<Int>()
                var step = 0
                while (step + 4 <= payload.length) {
                    val len = payload.substring(step + 2, step + 4).toInt(16)
                    if (len == 0 || step + 4 + len * 2 > payload.length) break
                    val dpid = payload.substring(step + 4, step + 6).toInt(16)
                    properties[dpid] = payload.substring(step + 6, step + 4 + len * 2)
                    set.add(dpid)
                    step += 4 + len * 2
                }
                send(link, entries(3, set))
                report(link)
            }
            4 -> {
                properties.clear()
                properties[1] = "00"
                deviceKey = null
                openId = null
                ssid = null
                send(link, "040100")
            }
            8 -> send(link, "0804" + payload.substring(4, 12))
        }
    }

    /** Reports every property as a cmd 10 status. */
    fun report(link: Ble.Link) = send(link, entries(10, properties.keys.sorted()))

    private fun entries(cmd: Int, ids: List<Int>) = ids.filter { properties.containsKey(it) }.joinToString("") {
        val value = properties[it]!!
        hex(cmd) + hex(value.length / 2 + 1) + hex(it) + value
    }

    /** cmd 1: ssid 32, password 64, bssid 6, device key 10, open id 33, lat 4, lng 4 bytes [, domain 10]. */
    private fun configNet(payload: String, link: Ble.Link) {
        var at = 4
        fun field(bytes: Int) = payload.substring(at, at + bytes * 2).also { at += bytes * 2 }
        val ssidHex = field(32)
        val password = text(field(64))
        field(6)
        val key = text(field(10))
        val open = text(field(33))
        if (ssidHex == "01".repeat(32)) {
            send(link, "0101" + hex(if (deviceKey == null) 1 else if (deviceKey == key) 0 else 2))
            return
        }
        send(link, "010100")
        val network = if (ssidHex == "02".repeat(32)) "" else text(ssidHex)
        val status = when {
            // a BLE-only device joins no network (ssid 0x02...): it takes the key alone
            network.isEmpty() && netType == 1 -> 0
            !networks.containsKey(network) -> 0x0c
            networks[network] != password -> 0x0d
            else -> 0
        }
        val steps = if (status == 0) listOf(1, 2, 0) else listOf(1, status)
        steps.forEachIndexed { i, s ->
            timer.schedule({
                if (s == 0) synchronized(this) {
                    deviceKey = key
                    openId = open
                    ssid = network
                    if (netType == 2) cloud?.deviceJoined(deviceId, key, productId, open)
                }
                send(link, "0c01" + hex(s))
            }, 200L * (i + 1), TimeUnit.MILLISECONDS)
        }
    }

    // ------------------------------------------------------------- firmware update

    /** One host frame of the upgrade protocol: 0xA5, type, body, CRC-16 (little-endian); answered on 0xae02. */
    @Synchronized
    private fun upgrade(frame: ByteArray, link: Ble.Link) {
        val n = frame.size
        if (n < 4 || frame[0] != 0xA5.toByte()) return
        if (CrcUtils.CRC16.CRC16_CCITT_FALSE(frame, 0, n - 2) != ((frame[n - 2].toInt() and 0xff) or ((frame[n - 1].toInt() and 0xff) shl 8))) return
        fun u16(at: Int) = (frame[at].toInt() and 0xff) or ((frame[at + 1].toInt() and 0xff) shl 8)
        fun u32(at: Int) = u16(at) or (u16(at + 2) shl 16)
        when (frame[1].toInt() and 0xff) {
            0x01 -> {
                if (n < 14) return otaAnswer(link, 0x81, 1)
                otaSize = u32(2)
                otaCrc = u32(6)
                otaNext = 0
                otaImage.reset()
                otaAnswer(link, 0x81, if (otaSize > 0) 0 else 1)
            }
            0x02 -> {
                val seq = u16(2)
                val status = when {
                    otaSize < 0 -> 1
                    seq == otaNext and 0xffff -> { otaImage.write(frame, 4, n - 6); otaNext++; 0 }
                    seq == (otaNext - 1) and 0xffff -> 0
                    else -> 1
                }
                otaAnswer(link, 0x82, seq and 0xff, seq shr 8, status)
            }
            0x03 -> {
                val image = otaImage.toByteArray()
                val crc = java.util.zip.CRC32().apply { update(image) }.value.toInt()
                val version = String(image.take(64).toByteArray(), Charsets.US_ASCII).lineSequence().first().split("|")
                val ok = otaSize > 0 && image.size == otaSize && crc == otaCrc && version.size == 3 && version[0] == "FW"
                if (ok) runningVersion = version[2].split(".").map { it.toInt() }.toIntArray()
                otaAnswer(link, 0x83, if (ok) 0 else 2)
            }
            0x04 -> otaAnswer(link, 0x84, if (otaSize > 0 && otaImage.size() == otaSize) 0 else 1)
        }
    }

    private fun otaAnswer(link: Ble.Link, type: Int, vararg body: Int) {
        val frame = ByteArray(body.size + 4)
        frame[0] = 0xA5.toByte()
        frame[1] = type.toByte()
        body.forEachIndexed { i, b -> frame[2 + i] = b.toByte() }
        val crc = CrcUtils.CRC16.CRC16_CCITT_FALSE(frame, 0, frame.size - 2)
        frame[frame.size - 2] = crc.toByte()
        frame[frame.size - 1] = (crc shr 8).toByte()
        link.notify(OTA_SERVICE, OTA_NOTIFY, frame)
    }

    companion object {
        val OTA_SERVICE: UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")
        val OTA_WRITE: UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
        val OTA_NOTIFY: UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val SERVICE: UUID = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb")

        private fun hex(b: Int) = String.format("%02x", b and 0xff)
        private fun hexOf(bytes: ByteArray) = bytes.joinToString("") { hex(it.toInt()) }
        private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        private fun ascii(s: String, n: Int) = hexOf(s.toByteArray(Charsets.US_ASCII).copyOf(n))

        /** Zero-padded text field (hex) as a string. */
        private fun text(hex: String) = String(bytes(hex).takeWhile { it != 0.toByte() }.toByteArray(), Charsets.UTF_8)

        /** Major, minor, patch as the app reads them: patch first, 4 bytes. */
        private fun version(v: IntArray) = hex(v[2]) + hex(v[1]) + hex(v[0]) + "00"
    }
}
