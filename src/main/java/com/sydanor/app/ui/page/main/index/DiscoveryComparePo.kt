/*
 * Pairs a fixed device mac with two changeable time fields.
 */
package com.sydanor.app.ui.page.main.index

data class DiscoveryComparePo(
    var timeCompare: Long,
    val mac: String,
    var time: Int
)
