/*
 * Reads external audio entries from MediaStore, sorted by title key, and turns each row whose file
 * still exists on disk into a MusicPo. Errors inside a row are caught and only that row is
 * skipped, while an error in the query or the loop ends the scan and returns what was collected so
 * far. The cursor is closed in finally on every path, and a non-empty result is also stored in
 * MpaasPlayer.
 */
package com.sydanor.app.lib.utils

import android.database.Cursor
import android.provider.MediaStore

import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.mpaas.audio.MpaasPlayer

import java.io.File

object StoreUtils {

    fun getMusics(): List<MusicPo> {
        val musics = ArrayList<MusicPo>()

        var cursor: Cursor? = null
        try {

            cursor = AppInit.context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, MediaStore.Audio.Media.TITLE_KEY)

            // The query can return null; the empty list then goes back to the caller, and finally
            // still runs.
            if (null == cursor) {
                return musics
            }

            while (cursor.moveToNext()) {

                try {
                    // Rows whose DATA path no longer exists on disk are skipped.
                    val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))

                    //如对文件路径不放心可以判断
                    if (!File(path).exists()) {
                        continue
                    }

                    val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))
                    val artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                    val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                    val duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                    val id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))

                    val musicPo = MusicPo().apply {
                        // The numeric _ID is stored as a string.
                        this.id = "" + id
                        this.name = name
                        // DURATION is in ms and becomes whole seconds through integer division,
                        // e.g. 215999 → 215.
                        this.duration = duration/1000
                        this.fileUrl = path
                        this.artist = artist
                        this.size = size
                    }

                    musics.add(musicPo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        // An empty scan leaves whatever list MpaasPlayer already holds.
        if (musics.size > 0) {
            MpaasPlayer.setCatchMusics(musics)
        }

        return musics
    }

}
