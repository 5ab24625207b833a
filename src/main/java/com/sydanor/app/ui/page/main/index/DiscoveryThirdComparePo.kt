/*
 * Data holder keyed by a fixed MAC, with mutable timeCompare (Long) and time (Int) values.
 */
package com.sydanor.app.ui.page.main.index

data class DiscoveryThirdComparePo(
    var timeCompare: Long,
    val mac: String,
    var time: Int,
)
