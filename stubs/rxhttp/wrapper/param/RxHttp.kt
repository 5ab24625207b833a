// Stand-in for rxhttp.wrapper.param.RxHttp, the request builder that the unserved rxhttp compiler would have
// generated for this app: get/head with query parameters, postJson with a JSON body (fastjson), sent through the
// served OkHttp. A relative path goes to the app's default domain (HttpConfig.DOHOME_DOMAIN), or with
// setDomainToDnsIfAbsent() to its "Dns" domain (HttpConfig.DOHOME_DNS_DOMAIN); a full URL is sent as it is.
// Like the generated class, it names those fields and the app's "Response" parser (ResponseParse) directly.
package rxhttp.wrapper.param

import com.alibaba.fastjson.JSON
import com.sydanor.app.lib.http.HttpConfig
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rxhttp.IAwait
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.parse.Parser

class RxHttp private constructor(private val method: String, private val url: String?) {

    private val params = LinkedHashMap<String, Any?>()
    private var useDnsDomain = false

    fun add(key: String, value: Any?): RxHttp {
        params[key] = value
        return this
    }

    fun addAll(map: Map<String, *>?): RxHttp {
        map?.let { params.putAll(it) }
        return this
    }

    /** A relative path of this request goes to the domain named "Dns" instead of the default one. */
    fun setDomainToDnsIfAbsent(): RxHttp {
        useDnsDomain = true
        return this
    }

    /** Sends the request on each await() and turns the response into a value with [parser]. */
    fun <T> toAwait(parser: Parser<T>): IAwait<T> = object : IAwait<T> {
        override suspend fun await(): T = execute(parser)
    }

    private suspend fun <T> execute(parser: Parser<T>): T {
        val call = RxHttpPlugins.okHttpClient.newCall(buildRequest())
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching { response.use { parser.onParse(it) } }
                    result.onSuccess { cont.resume(it) }.onFailure { cont.resumeWithException(it) }
                }
            })
        }
    }

    private fun buildRequest(): Request {
        RxHttpPlugins.onParamAssembly?.invoke(this)
        val fullUrl = resolveUrl()
        val values = params.filterValues { it != null }
        return if (method == "POST") {
            val json = JSON.toJSONString(values)
            Request.Builder().url(fullUrl).post(json.toRequestBody(JSON_TYPE)).build()
        } else {
            val httpUrl = fullUrl.toHttpUrl().newBuilder()
            values.forEach { (key, value) -> httpUrl.addQueryParameter(key, queryValue(value!!)) }
            Request.Builder().url(httpUrl.build()).method(method, null).build()
        }
    }

    private fun resolveUrl(): String {
        val path = requireNotNull(url) { "no url given" }
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val domain = if (useDnsDomain) HttpConfig.DOHOME_DNS_DOMAIN else HttpConfig.DOHOME_DOMAIN
        return domain.trimEnd('/') + (if (path.startsWith("/")) path else "/$path")
    }

    private fun queryValue(value: Any): String = when (value) {
        is CharSequence, is Number, is Boolean, is Char -> value.toString()
        else -> JSON.toJSONString(value)
    }

    companion object {
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        fun get(url: String?): RxHttp = RxHttp("GET", url)

        @JvmStatic
        fun head(url: String?): RxHttp = RxHttp("HEAD", url)

        @JvmStatic
        fun postJson(url: String?): RxHttp = RxHttp("POST", url)
    }
}
