// Stand-in for the unserved rxhttp library (rxhttp.IAwait): the awaitable reply this app's HTTP layer passes
// around. Nothing is sent until await() is called, and each await() sends the request again.
package rxhttp

interface IAwait<out T> {
    suspend fun await(): T
}
