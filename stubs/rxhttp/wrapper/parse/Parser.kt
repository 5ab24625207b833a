// Stand-in for the unserved rxhttp library (rxhttp.wrapper.parse.Parser): turns an OkHttp response into a value.
package rxhttp.wrapper.parse

import okhttp3.Response

interface Parser<T> {
    fun onParse(response: Response): T
}
