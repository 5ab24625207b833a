// Stand-in for the unserved rxhttp library: the IAwait operators this app calls (retry, timeout, onErrorReturn,
// async, awaitResult, newAwait, flowOn), each a new IAwait around its source, on kotlinx.coroutines.
package rxhttp

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.async as startAsync

/** A cancellation of the awaiting coroutine itself is passed on; any other failure may be handled. */
private suspend fun Throwable.throwIfCancelled() {
    if (this is CancellationException && !currentCoroutineContext().isActive) throw this
}

/** Awaits the source again after a failure, up to [times] more attempts. */
fun <T> IAwait<T>.retry(times: Int): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T {
        var left = times
        while (true) {
            try {
                return this@retry.await()
            } catch (e: Throwable) {
                e.throwIfCancelled()
                if (left-- <= 0) throw e
            }
        }
    }
}

/** Fails with TimeoutCancellationException when the source takes longer than [timeMillis]. */
fun <T> IAwait<T>.timeout(timeMillis: Long): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T = withTimeout(timeMillis) { this@timeout.await() }
}

/** Gives [map]'s value instead of the source's failure. */
fun <T> IAwait<T>.onErrorReturn(map: suspend (Throwable) -> T): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T = try {
        this@onErrorReturn.await()
    } catch (e: Throwable) {
        e.throwIfCancelled()
        map(e)
    }
}

/** Starts awaiting the source in [scope] at once. */
fun <T> IAwait<T>.async(scope: CoroutineScope): Deferred<T> {
    val source = this
    return scope.startAsync { source.await() }
}

/** The source's value or failure as a Result. */
suspend fun <T> IAwait<T>.awaitResult(): Result<T> = try {
    Result.success(await())
} catch (e: Throwable) {
    e.throwIfCancelled()
    Result.failure(e)
}

/** An IAwait whose value is [block] run on the source. */
fun <T, R> IAwait<T>.newAwait(block: suspend IAwait<T>.() -> R): IAwait<R> = object : IAwait<R> {
    override suspend fun await(): R = this@newAwait.block()
}

/** Awaits the source in [context]. */
fun <T> IAwait<T>.flowOn(context: CoroutineContext): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T = withContext(context) { this@flowOn.await() }
}
