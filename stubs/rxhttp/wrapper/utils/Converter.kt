// Stand-in for the unserved rxhttp library (rxhttp.wrapper.utils.Converter): reads a response body as JSON into
// the given type with fastjson, the JSON library the app's pojos are annotated for.
package rxhttp.wrapper.utils

import com.alibaba.fastjson.JSON
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Response

object Converter {

    @JvmStatic
    fun <T> convert(response: Response, type: Type): T {
        val body = response.body ?: throw IOException("empty body: ${response.request.url}")
        val text = body.string()
        if (type == String::class.java) {
            @Suppress("UNCHECKED_CAST")
            return text as T
        }
        return JSON.parseObject<T>(text, type) ?: throw IOException("empty body: ${response.request.url}")
    }
}
