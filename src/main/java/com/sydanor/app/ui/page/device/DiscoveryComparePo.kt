/*
 * Holds a MAC with two mutable time fields; equality compares all three.
 */
package com.sydanor.app.ui.page.device

data class DiscoveryComparePo(var timeCompare:Long,val mac:String,var time:Int)
