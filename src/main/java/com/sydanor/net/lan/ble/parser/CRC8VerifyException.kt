package com.sydanor.net.lan.ble.parser

/**
 *构造方法需要cmd
 */
class CRC8VerifyException(var cmdOrder:String, msg:String="") : IllegalStateException(msg)
