/*
 * Raised by BleAssemblyPkgParser.hasNext when the stored package count does not match on the last
 * package.
 */
package com.sydanor.net.lan.ble.parser

class BlePackageOrderConfusionExecption(message: String) : Exception(message)
