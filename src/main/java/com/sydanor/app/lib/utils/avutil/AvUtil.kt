/*
 * Saves Bitmaps to device storage in three ways. One writes a JPEG to a caller-given path. One
 * registers a JPEG under a Pictures subfolder through MediaStore, writes it through the resolver
 * and asks the media scanner to index it. One writes a PNG into the app's own external Pictures
 * folder, then adds a gallery copy and broadcasts a scan request. The methods share no state
 * except the folder-name field, and each one logs or prints failures without reporting them to its
 * caller.
 */
package com.sydanor.app.lib.utils.avutil

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.alipay.android.phone.mobilecommon.multimediabiz.biz.utils.AppUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class AvUtil {
    /**
     * Writes the bitmap as a JPEG at quality 100, creating missing parent folders and the file
     * first; for "/a/b/c.jpg" with no "/a/b", mkdirs creates both folders before createNewFile.
     */
    fun saveBitmap(bitmap: Bitmap, path: String) {
        //获取外部存储状态，mounted,已安装
        val sdCardState = Environment.getExternalStorageState()
        // Any state other than MEDIA_MOUNTED stops the save, including mounted read-only.
        if (sdCardState != Environment.MEDIA_MOUNTED) {
            Log.e("tag", "saveBitmap failure : sdcard not mounted")
            return
        }
        val fos: FileOutputStream?
        val file = File(path)
        try {
            // 判断目录是否存在，不存在则自动创建该目录
            if (!file.exists()) {
                file.parentFile.mkdirs()
                file.createNewFile()
            }
            fos = FileOutputStream(file)
            // use closes the stream even if compress or flush throws.
            fos.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
        } catch (e: IOException) {
            // An IOException ends the call here, so the success log below appears only after a
            // complete write.
            return
        }
        Log.i("tag", "saveBitmap success: " + file.absolutePath)
    }

    //通过MediaStore插入并保存图片
    private fun saveImage29(bmp: Bitmap) {
        // Inserts a row with no columns set into the external images collection, and the write
        // stream is opened on the Uri that row returns.
        val insertUri = AppUtils.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        try {
            val os: OutputStream? =
                if (null != insertUri) AppUtils.getContentResolver().openOutputStream(insertUri, "rw") else null
            // compress reports success as a Boolean, which picks the log line; use closes the
            // stream either way.
            os!!.use {
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, it)) {
                    Log.e("保存成功", "success")
                } else {
                    Log.e("保存失败", "fail")
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Name of the subfolder created under the public Pictures directory.
     */
    val PIC_DIR_NAME = "wyyyPhotos"
    /**
     * Builds Pictures/wyyyPhotos/<fileName>.jpg, registers that path and its metadata in
     * MediaStore, writes the JPEG through the stream the resolver opens, and requests a media scan
     * of the path in finally.
     */
    fun saveBitmap2Gallery(fileName: String, bitmap: Bitmap, context: Context) {
        val dirPath = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            ), PIC_DIR_NAME
        )
        var fileOutputStream: OutputStream? = null
        var mimeTypes: Array<String>? = null
        // path and mimeTypes are declared outside try so that finally can pass them to scanFile.
        var path: Array<String>? = null
        try {
            // mkdirs returns false when the folder already exists, so isMk = false is expected
            // from the second call on.
            val isMk = dirPath.mkdirs()
            Log.d("ImageUtils ", "isMk = $isMk")
            val file = File(dirPath, "$fileName.jpg")
            val mPicPath = file.absolutePath
            Log.d("ImageUtils ", "mPicPath = $mPicPath")
            path = arrayOf(mPicPath)
            mimeTypes = arrayOf("image/jpeg")
            val values = ContentValues()
            val contentResolver = context.contentResolver
            values.put(MediaStore.Images.Media.DATA, mPicPath)
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.Images.Media.DATE_TAKEN, "" + System.currentTimeMillis())
            val external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = contentResolver.insert(external, values)
            // A null Uri from insert leaves the stream null, so nothing is written and finally
            // skips both the close and the scan.
            if (uri != null) {
                fileOutputStream = contentResolver.openOutputStream(uri)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream!!)
                Log.d("ImageUtils ", "compress")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This block runs whenever a stream was opened, even if compress threw, so the scan is
            // still requested.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    Log.d("ImageUtils", "finally close")
                    MediaScannerConnection.scanFile(context, path, mimeTypes,
                        object : MediaScannerConnection.OnScanCompletedListener {
                            override fun onScanCompleted(s: String?, uri: Uri?) {
                                Log.d("ImageUtils", "onScanCompleted  s->$s")
                            }
                        })
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Names the file with the current time in milliseconds plus "code.png"; at 1234 ms the name is
     * 1234code.png.
     */
    fun saveBitmap(activity: Context, bitmap: Bitmap) {
        val file: File
        val path: String
        val fileName = System.currentTimeMillis().toString() + "code.png"
        //文件存储根目录
        val dirPictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        //文件夹路径+图片名称
        path = dirPictures.path + "/" + fileName
        file = File(path)
        try {
            //文件输出流
            val fos = FileOutputStream(file)
            fos.use {
                //压缩图片，如果要保存png，就用Bitmap.CompressFormat.PNG，要保存jpg就用Bitmap.CompressFormat.JPEG,质量是100%，表示不压缩
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // A failed write returns here, which skips the gallery insert and the scan broadcast.
            return
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        //其次把文件插入到系统图库
        try {
            // Runs only after the write above succeeded and adds a separate gallery entry built
            // from the saved file.
            MediaStore.Images.Media.insertImage(
                activity.contentResolver,
                file.absolutePath, fileName, null
            )
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        val path2 = file.path
        val uri = Uri.fromFile(File(path2))
        //最后通知图库更新
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }
}
