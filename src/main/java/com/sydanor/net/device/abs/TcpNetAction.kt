/*
 * Declares the server TCP address, port and subscription flag that implementers keep.
 */
package com.sydanor.net.device.abs

interface TcpNetAction {

    var serverTcpIpAddress: String
    var serverITcpPort: Int

    var checkSubscribeServer:Boolean
}
