/*
 * Downloads an image over a blocking HttpURLConnection and decodes it into a Bitmap, returning
 * null when the download or the decode fails.
 */
package com.sydanor.app.lib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class SharedPreferencesUtils {
    companion object {
        /**
         * A malformed URL throws MalformedURLException, which is an IOException, so it also yields
         * null.
         */
        fun returnBitMap(src: String): Bitmap? {
            var bitmap: Bitmap? = null
            var conn: HttpURLConnection? = null
            try {
                val url = URL(src)
                conn = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connect()
                val input: InputStream = conn.inputStream
                // use closes the stream after decoding, and decodeStream returns null for bytes
                // that are not an image.
                bitmap = input.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                // on I/O failure, null is returned
            } finally {
                // Runs on success and on failure alike.
                conn?.disconnect()
            }
            return bitmap
        }
    }
}
