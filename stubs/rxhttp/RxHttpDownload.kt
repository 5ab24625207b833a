// Stand-in for the unserved rxhttp library: the RxHttp replies this app reads without its envelope parser,
// toStr() (the body as text) and toDownload(path) (the body written to a file, giving the file's path).
package rxhttp

import java.io.File
import java.io.IOException
import okhttp3.Response
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.Parser

private fun Response.successfulBody() =
    takeIf { it.isSuccessful }?.body ?: throw IOException("HTTP $code: ${request.url}")

fun RxHttp.toStr(): IAwait<String> = toAwait(object : Parser<String> {
    override fun onParse(response: Response): String = response.successfulBody().string()
})

/** Writes the body to [destPath]; when that is a folder, to a file in it named after the URL's last segment. */
fun RxHttp.toDownload(destPath: String): IAwait<String> = toAwait(object : Parser<String> {
    override fun onParse(response: Response): String {
        val body = response.successfulBody()
        var file = File(destPath)
        if (file.isDirectory) {
            file = File(file, response.request.url.pathSegments.lastOrNull { it.isNotEmpty() } ?: "download")
        }
        file.parentFile?.mkdirs()
        body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }
})
