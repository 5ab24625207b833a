/*
 * Sends queued TCP messages one at a time from a single thread: run drains mSingleQueue, asks the
 * subclass's getSocket for a connection to each message's endpoint, and handleMessage writes the
 * message. When the queue is empty the thread waits on noMessageCondition, which handCheck
 * signals. handCheck also starts this thread and the paired read client, whose checkInvalidMessage
 * times out replies using the sendToReadTime set here. A write failure drops every queued message
 * for the same endpoint and releases that connection.
 */
package com.sydanor.net.lan.tcp.deamon.abs

import com.sydanor.common.Config
import com.sydanor.common.deamon.IChecker
import com.sydanor.net.api.abs.IMessageSender
import com.sydanor.net.lan.tcp.TcpSocketManage
import com.sydanor.net.lan.tcp.message.abs.BaseTcpMessage
import com.sydanor.net.lan.tcp.lastSendMessageTime
import java.io.IOException
import java.net.Socket
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 从消息队列里，单线程发送
 */
abstract class BaseTcpWriteClient<msg : BaseTcpMessage>(readClientBase: BaseTcpReadClient<out BaseTcpMessage>) : Thread(), IChecker,
    IMessageSender<msg> {
    internal var TCP_CLIENT_TAG = "-->TCPClient"
    //tcp数据到达
    private val mServerSendMessageToClientListeners: List<(data: String) -> Unit> by lazy {

        mutableListOf<(data: String) -> Unit>()
    }

    //线程锁
    private val threadLock: ReentrantLock by lazy {
        ReentrantLock()
    }

    /**
     * Building the condition here forces the lazy lock to be created along with the object.
     */
    private val noMessageCondition = threadLock.newCondition()

    //消息队列
    protected val mSingleQueue: Queue<msg> by lazy {
        LinkedList<msg>()
    }

    //tcp get线程
    val mBaseTcpReadClient: BaseTcpReadClient<out BaseTcpMessage> = readClientBase

    override fun run() {
        var demo: msg
        while (true) {
            //如果线程被中断
            if (Thread.currentThread().isInterrupted) {
                // Reached on the pass after an InterruptedException, because the catch below
                // restores the interrupt flag; throwing here ends the thread.
                throw IllegalArgumentException("TcpThread线程出现致命错误")
            }
            try {
                while (mSingleQueue.peek() != null) {
                    threadLock.lock()
                    demo = mSingleQueue.poll()
                    try {
                        // A failure to get a socket reaches the message as onSendFail with an
                        // IllegalStateException naming the endpoint; the original exception is not
                        // passed on.
                        getSocket(
                            demo.ipAddress,
                            demo.port,
                            { socket: Socket? ->
                                this.handleMessage(demo, socket)
                            },
                            { exception: Exception ->
                                demo.onSendFail(IllegalStateException("获得socket失败:ipaddress->" + demo.ipAddress + " port->" + demo.port))
                            },
                            Config.TCP_GLOAL_CONNECT_TIMEOUT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        threadLock.unlock()
                    }
                }
                threadLock.withLock {
                    // The 1-second timeout rechecks the queue even without a signal, so a message
                    // added without handCheck is picked up within about a second.
                    while (mSingleQueue.peek() == null) noMessageCondition.await(1, TimeUnit.SECONDS)
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun handleMessage(demo: msg, socket: Socket?) {
        demo.lastHandleTime = System.currentTimeMillis()
        if (demo.expectAccept()) {
            // Only messages that expect a reply get the timestamp that the read client's timeout
            // check compares against tcpReadTimeOut.
            demo.sendToReadTime = System.currentTimeMillis()
        }
        socket?.apply {
            //消息通过socket发送
            val outputStream = outputStream
            try {
                outputStream.apply {
                    write(demo.data.toByteArray())
                    flush()
                    demo.onSendSuccess()
                }
                socket.lastSendMessageTime = System.currentTimeMillis()
            } catch (e: IOException) {
                //发送失败
                demo.notifySendFail()
                demo.onSendFail(e)

                //清除消息队列中同一地址的消息
                val iterator = mSingleQueue.iterator()
                while (iterator.hasNext()) {
                    val message = iterator.next()
                    if (message.ipAddress == demo.ipAddress && message.port == demo.port)
                        iterator.remove()
                }
                TcpSocketManage.releaseConnect(demo.ipAddress + ":" + demo.port)
            }

        }
    }

    override fun clearAllMessage() {
        // Drops pending messages without calling their fail callbacks.
        mSingleQueue.clear()
    }

    protected fun handCheck() {
        try {
            // Wakes the writer if no other thread holds the lock; a second signal follows when the
            // thread is in WAITING state.
            if (!threadLock.isLocked)
                threadLock.withLock {
                    noMessageCondition.signal()
                }
            if (state == Thread.State.WAITING) {
                threadLock.withLock {
                    noMessageCondition.signal()
                }
            } else if (state == Thread.State.NEW) {
                this.start()
            }
            // The read client is started the first time a check runs while it is still NEW.
            mBaseTcpReadClient?.run {
                if (this.state == Thread.State.NEW) this.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected abstract fun getSocket(ipAddress: String, port: Int, getSuccess: (socket: Socket) -> Unit, getFail: (e: Exception) -> Unit, timeout: Int)

    @Throws(IOException::class)
    override fun onAppDeamonCheck() {
    }
}
