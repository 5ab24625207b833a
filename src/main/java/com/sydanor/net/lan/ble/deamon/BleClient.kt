/*
 * A single worker thread that runs BLE messages one at a time from a queue. sendMessage enqueues a
 * message and then starts the thread, or wakes it if it is idle. run takes each message off the
 * queue and passes it the shared lock and condition; the message blocks on that condition until it
 * signals or times out. When the queue is empty, the thread waits on the same condition until
 * handCheck or onAppDeamonCheck signals it. Each message must release its own lock holds and leave
 * the one that run took, because run's finally is what finally unlocks.
 */
package com.sydanor.net.lan.ble.deamon

import com.sydanor.common.deamon.IChecker
import com.sydanor.net.api.abs.IMessageSender
import com.sydanor.net.lan.ble.message.abs.BaseBleMessage
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class BleClient : Thread(), IChecker, IMessageSender<BaseBleMessage> {
    companion object {
        val BLE_THREAD_TAG = "-->BleThread: "
        @Volatile
        private var mInstance: BleClient? = null
        fun get(): BleClient {
            if (mInstance == null) {
                synchronized(BleClient::class.java) {
                    if (mInstance == null) {
                        mInstance = BleClient()
                    }
                }
            }
            return mInstance!!
        }
    }

    /**
     * A thread-safe queue, because other threads add and remove messages while the worker polls
     * it.
     */
    private val mMessageQueue: Queue<BaseBleMessage> by lazy {
        LinkedBlockingQueue<BaseBleMessage>()
    }
    private val bleThreadLock: ReentrantLock by lazy {
        ReentrantLock()
    }
    /**
     * This is the only condition, and it is shared by the idle wait in run and by every message's
     * wait, so one signal wakes whichever of them is waiting.
     */
    private val conditionByBle: Condition = bleThreadLock.newCondition()

    init {
        //设置名称
        name="BleClient"

    }


    //正在执行的消息
    internal var currentRunMessageExecute: BaseBleMessage? = null

    /**
     *  发送消息
     */
    override fun sendMessage(execute: BaseBleMessage) {
        mMessageQueue.add(execute)
        //此条消息加入后进行对线程的检查与执行
        handCheck()
    }

    /**
     * 从队列中移除此消息
     */
    override fun rmMessage(executer: BaseBleMessage) {
        mMessageQueue.remove(executer)
    }

    override fun run() {
        while (!Thread.currentThread().isInterrupted) {
            try {
                // Each pass takes one more hold on the lock. Messages unlock down to a single
                // hold, so one hold is left between messages.
                while (mMessageQueue.peek() != null) {
                    //拿到消息（并从队列中移除） 并遍历执行
                    currentRunMessageExecute = mMessageQueue.poll()
                    bleThreadLock.lock()
                    currentRunMessageExecute?.onHandlerMessage(bleThreadLock, conditionByBle)
                }
                currentRunMessageExecute = null
                // await needs the lock held. When the queue was already empty on entry, no hold
                // was taken above, so one is taken here.
                if (bleThreadLock.holdCount == 0) bleThreadLock.lock()
                // An untimed wait that releases the lock. The thread stays here, in state WAITING,
                // until it is signalled.
                conditionByBle.await()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Drops every hold, including after an exception, so senders and write callbacks
                // can take the lock.
                while (bleThreadLock.holdCount > 0) {
                    bleThreadLock.unlock()
                }
            }
        }
        // Reached only once the thread is interrupted and the loop exits.
        throw IllegalArgumentException("BleThread线程出现致命错误")
    }

    /**
     * 在sendMessage中调用：唤醒等待中的线程，线程未启动时启动它
     */
    private fun handCheck() {
        try {
            // Signals only when the thread is idle in run's untimed await with work queued. The
            // timed waits inside messages put the thread in TIMED_WAITING instead, so they are not
            // cut short here.
            if (currentRunMessageExecute == null && state == Thread.State.WAITING && mMessageQueue.peek() != null) {
                bleThreadLock.lock()
                conditionByBle.signal()
                bleThreadLock.unlock()
            }
            // Starts the worker when the first message is sent.
            if (!isAlive) start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * cycle 应用层的向上传递。
     */
    override fun onAppDeamonCheck() {
        // A periodic nudge that does the same idle check as handCheck, but makes the check itself
        // under the lock.
        try {
            bleThreadLock.lock()
            if (currentRunMessageExecute == null && state == Thread.State.WAITING && mMessageQueue.peek() != null) {
                conditionByBle.signal()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            bleThreadLock.unlock()
        }

    }



    /**
     * 清理所有消息
     */
    override fun clearAllMessage() {
        // Drops only queued messages; a message that is already running continues.
        mMessageQueue.clear()
    }
}
