/*
 * Computes the magnitude spectrum of a real signal with an in-place iterative radix-2 transform.
 * The input is copied into n real slots, then reordered by bit reversal. Butterflies of doubling
 * length then merge it into n complex bins.
 */
package com.sydanor.app.lib.utils

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * n 点快速傅里叶变换(n 为 2 的幂), 输入不足 n 时补0
 */
class FFT(private val n: Int) {

    /**
     * 各频点的幅值, 共 n 个
     */
    fun calculateFFTMagnitude(x: DoubleArray): DoubleArray {
        // Samples past n are dropped, and shorter input is padded with zeros.
        val re = DoubleArray(n) { if (it < x.size) x[it] else 0.0 }
        val im = DoubleArray(n)
        // 位反转重排
        var j = 0
        // j holds the bit-reversed index of i, advanced by a reversed-binary increment; swapping
        // only when i < j moves each pair once, e.g. n = 8, i = 1 gives j = 4.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var len = 2
        while (len <= n) {
            val angle = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k)
                    val wi = sin(angle * k)
                    val a = start + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
            }
            len = len shl 1
        }
        // Each bin is sqrt(re² + im²); for real input the upper half mirrors the lower half.
        return DoubleArray(n) { sqrt(re[it] * re[it] + im[it] * im[it]) }
    }
}
