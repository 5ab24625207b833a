/*
 * Pairs a received byte array with an index into it for TCP receive buffering.
 */
package com.sydanor.net.lan.tcp

/**
 * Tcp接收数据包缓存
 */
data class SocketBuffer(

    val bytes: ByteArray,
    var index: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocketBuffer) return false

        // Equality requires the very same array instance while the hash uses array contents, so
        // equal objects always hash alike.
        if (bytes !== other.bytes) return false
        if (index != other.index) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bytes.contentHashCode()
        result = 31 * result + index
        return result
    }

    override fun toString(): String {
        return "SocketBuffer(bytes=${bytes.contentToString()}, index=$index)"
    }
}
