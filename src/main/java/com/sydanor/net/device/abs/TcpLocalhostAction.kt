/*
 * Declares the local TCP address, port and online flag that implementers keep.
 */
package com.sydanor.net.device.abs

interface TcpLocalhostAction {

    var localhostTcpIpAddress: String
    var localhostTcpPort: Int

    var checkLocalhostOnline: Int



}
