/*
 * Builds NetTcpMessage and WifiTcpMessage objects through chained setters. Each builder collects a
 * target, optional callbacks and an optional expectAccept flag. build() then returns an anonymous
 * subclass whose hooks call the parent hook first and then the stored callback. Address, port and
 * data are read once when build() runs. Callbacks and the flag are read from the builder each time
 * a hook fires, so setting them after build() still changes that message. The two builders differ
 * in the reply type passed to acceptData and in the default sn.
 */
package com.sydanor.net.lan.tcp.message

import com.alibaba.fastjson.JSONObject
import com.sydanor.common.Config

class TcpMessageBuilder {
    class NetMessageBuilder(data: String) {
        private var data: String? = null
        /**
         * These start as the Config defaults; tcpPort() and tcpAddress() replace them, and build()
         * passes whatever they hold at that moment to the constructor.
         */
        private var tcpPort: Int = Config.SYDANOR_TCP_PORT
        private var tcpAddress: String = Config.SYDANOR_TCP_ADDRESS
        private var sendSuccessCallback: (() -> Unit)? = null
        private var sendFailCallback: ((Exception) -> Unit)? = null
        /**
         * Null means not set, and build() then falls back to the parent's expectAccept(), which is
         * true for NetTcpMessage.
         */
        private var expectAccept: Boolean? = null
        private var noneAcceptDataCallback: (() -> Unit)? = null
        private var acceptDataCallback: ((Map<String, String>) -> Unit)? = null


        /**
         * The separator is added only if the text holds it nowhere: "abc" becomes "abc" plus the
         * separator, but text that already contains it anywhere, even in the middle, is kept as
         * given, so the separator is never doubled.
         */
        init {
            if (!data.contains(Config.MESSAGE_TAIL_SEPARATE)) {
                this.data = data + Config.MESSAGE_TAIL_SEPARATE
            } else {
                this.data = data
            }
        }

        fun sendSuccess(sendSuccessCallback: () -> Unit): NetMessageBuilder {
            this.sendSuccessCallback = sendSuccessCallback
            return this
        }

        fun sendFail(sendFailCallback: (Exception) -> Unit): NetMessageBuilder {
            this.sendFailCallback = sendFailCallback
            return this
        }

        fun expectAccept(expectAccept: Boolean): NetMessageBuilder {
            this.expectAccept = expectAccept
            return this
        }

        fun noneAcceptData(noneAcceptDataCallback: () -> Unit): NetMessageBuilder {
            this.noneAcceptDataCallback = noneAcceptDataCallback
            return this
        }

        fun acceptData(acceptDataCallback: (data: Map<String, String>) -> Unit): NetMessageBuilder {
            this.acceptDataCallback = acceptDataCallback
            return this
        }


        fun tcpPort(port: Int): NetMessageBuilder {
            this.tcpPort = port
            return this
        }

        fun tcpAddress(address: String): NetMessageBuilder {
            this.tcpAddress = address
            return this
        }

        /**
         * sn defaults to an empty string here, unlike the timestamp default in WifiMessageBuilder;
         * it is assigned on the finished object after the parent constructor has run.
         */
        fun build(sn: String = ""): NetTcpMessage {
            val tcpMessage = object : NetTcpMessage(tcpAddress, tcpPort, data ?: throw IllegalArgumentException("data必须设置")) {
                override fun onAcceptData(acceptData: Any) {
                    super.onAcceptData(acceptData)
                    val data = acceptData as Map<*, *>
                    // The reply reaches the callback as a map of strings; when no callback is set,
                    // only the parent hook runs.
                    acceptDataCallback?.invoke(acceptData as Map<String, String>)
                }

                override fun onNoneAcceptData() {
                    super.onNoneAcceptData()
                    noneAcceptDataCallback?.invoke()
                }


                override fun expectAccept(): Boolean {
                    return expectAccept ?: super.expectAccept()
                }

                override fun onSendSuccess() {
                    super.onSendSuccess()
                    sendSuccessCallback?.invoke()
                }

                override fun onSendFail(e: Exception) {
                    super.onSendFail(e)
                    sendFailCallback?.invoke(e)
                }
            }
            tcpMessage.sn = sn
            return tcpMessage
        }
    }

    /**
     * Set up the same way as NetMessageBuilder, but it builds a WifiTcpMessage and passes replies
     * to acceptData as a JSONObject.
     */
    class WifiMessageBuilder(data: String) {
        private var data: String? = null
        private var tcpPort: Int = Config.SYDANOR_TCP_PORT
        private var tcpAddress: String = Config.SYDANOR_TCP_ADDRESS
        private var sendSuccessCallback: (() -> Unit)? = null
        private var sendFailCallback: ((Exception) -> Unit)? = null
        private var expectAccept: Boolean? = null
        private var noneAcceptDataCallback: (() -> Unit)? = null
        private var acceptDataCallback: ((JSONObject) -> Unit)? = null


        /**
         * Follows the same tail rule as NetMessageBuilder: the separator is appended only when it
         * does not occur anywhere in the text.
         */
        init {
            if (!data.contains(Config.MESSAGE_TAIL_SEPARATE)) {
                this.data = data + Config.MESSAGE_TAIL_SEPARATE
            } else {
                this.data = data
            }
        }

        fun sendSuccess(sendSuccessCallback: () -> Unit): WifiMessageBuilder {
            this.sendSuccessCallback = sendSuccessCallback
            return this
        }

        fun sendFail(sendFailCallback: (Exception) -> Unit): WifiMessageBuilder {
            this.sendFailCallback = sendFailCallback
            return this
        }

        @Deprecated("没有实现")
        fun expectAccept(expectAccept: Boolean): WifiMessageBuilder {
            this.expectAccept = expectAccept
            return this
        }

        @Deprecated("没有实现")
        fun noneAcceptData(noneAcceptDataCallback: () -> Unit): WifiMessageBuilder {
            this.noneAcceptDataCallback = noneAcceptDataCallback
            return this
        }

        @Deprecated("没有实现")
        fun acceptData(acceptDataCallback: (data: JSONObject) -> Unit): WifiMessageBuilder {
            this.acceptDataCallback = acceptDataCallback
            return this
        }


        fun tcpPort(port: Int): WifiMessageBuilder {
            this.tcpPort = port
            return this
        }

        fun tcpAddress(address: String): WifiMessageBuilder {
            this.tcpAddress = address
            return this
        }

        /**
         * sn defaults to the current time in milliseconds as text, so messages built in different
         * milliseconds get different defaults, while two builds in the same millisecond share one.
         */
        fun build(sn: String = System.currentTimeMillis().toString()): WifiTcpMessage {
            val tcpMessage = object : WifiTcpMessage(tcpAddress, tcpPort, data ?: throw IllegalArgumentException("data必须设置")) {
                override fun onAcceptData(acceptData: Any) {
                    super.onAcceptData(acceptData)
                    val data = acceptData as JSONObject
                    acceptDataCallback?.invoke(acceptData as JSONObject)
                }

                override fun onNoneAcceptData() {
                    super.onNoneAcceptData()
                    noneAcceptDataCallback?.invoke()
                }


                override fun expectAccept(): Boolean {
                    return expectAccept ?: super.expectAccept()
                }

                override fun onSendSuccess() {
                    super.onSendSuccess()
                    sendSuccessCallback?.invoke()
                }

                override fun onSendFail(e: Exception) {
                    super.onSendFail(e)
                    sendFailCallback?.invoke(e)
                }
            }
            tcpMessage.sn = sn
            return tcpMessage
        }
    }
}
