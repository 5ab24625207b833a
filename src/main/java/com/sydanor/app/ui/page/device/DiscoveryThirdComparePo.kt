/*
 * Pairs a MAC with two mutable timing values, timeCompare and time.
 */
package com.sydanor.app.ui.page.device

data class DiscoveryThirdComparePo(
    var timeCompare: Long,
    val mac: String,
    var time: Int
)
