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
         * Performs a blocking network read on the calling thread. Returns null when decoding fails
         * or an IOException occurs. Other exceptions reach the caller.
         */
        fun returnBitMap(src: String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val url = URL(src)
                val conn = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connect()
                val input: InputStream = conn.inputStream
                bitmap = BitmapFactory.decodeStream(input)
            } catch (e: IOException) {
                // on I/O failure, null is returned
            }
            return bitmap
        }
    }
}
