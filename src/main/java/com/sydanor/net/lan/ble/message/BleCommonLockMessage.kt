/*
 * Sends hex packets given by the caller to a service and characteristic the caller chooses,
 * reusing BleLockMessage's sending flow. It replaces the packets, the UUIDs and the per-packet
 * wait. The parent's packet list and numbers are unused placeholders, and both callbacks are
 * wrapped so that they report sn.
 */
package com.sydanor.net.lan.ble.message

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.common.utils.julio.Conversion
import java.util.UUID

/**
 * 按调用方给出的服务/特征 uuid 写入原始 hex 包(不按 BlePackage 组包), 每包最多等待 timeout 毫秒(默认200);
 * 两个回调都收到 sn: 先失败, 后成功(与 BleLockMessage 相同的顺序)
 */
class BleCommonLockMessage(
    private val pkgs: List<String>,
    device: BleDevice?,
    private val serviceUuid: String,
    private val chacUuid: String,
    sn: String?,
    private val timeout: Int?,
    failCallback: (String?) -> Unit = {},
    successCallback: (String?) -> Unit = {}
) : BleLockMessage(emptyList(), device, -1, 0, { failCallback(sn) }, { successCallback(sn) }) {

    // UUID.fromString throws IllegalArgumentException for a malformed string. That happens when
    // the parent asks for the UUID, not at construction.
    override fun getServiceUuid(): UUID = UUID.fromString(serviceUuid)

    override fun getChacUuid(): UUID = UUID.fromString(chacUuid)

    override fun packageBytes(): List<ByteArray> = pkgs.map { Conversion.strHexToBytes(it) }

    // A null timeout gives 200. For example, timeout = 500 waits up to 500 ms for each packet.
    override val packageWaitMs: Long
        get() = (timeout ?: 200).toLong()
}
