/*
 * Downloads an APK over HTTP into the file at getApkPath(), resuming from whatever bytes are
 * already on disk through a Range header. Progress and outcome go to the shared static callback,
 * each call wrapped in uiThread: START_DOWNLOAD after connecting, DOWNLOADING ORed with a percent
 * on each change of whole percent, then DOWNLOAD_SUCCESS or DOWNLOAD_FAILED once from the finally
 * block. A 416 answer deletes the local file and reruns the handler, and the outer run then
 * reports nothing.
 */
package com.talnetor.ketpet.common

import android.app.IntentService
import android.content.Intent
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

class ApkDownloadService : IntentService("ApkDownloadService") {
    companion object {
        /**
         * Shared across all instances; with no callback set, progress is skipped and only
         * DOWNLOAD_FAILED would be attempted at the end.
         */
        var callback: ((Int) -> Unit)? = null
        /**
         * The status flags sit in bits 24 to 27, leaving the low bits free for a percent, so
         * DOWNLOADING or 42 carries both.
         */
        const val START_DOWNLOAD = 1 shl 24
        const val DOWNLOAD_SUCCESS = 1 shl 25
        const val DOWNLOAD_FAILED = 1 shl 26
        const val DOWNLOADING = 1 shl 27
    }


    override fun onHandleIntent(intent: Intent?) {
        val apkPath = getApkPath()
        var inputStream: InputStream? = null
        var raFile: RandomAccessFile? = null

        val file = File(apkPath)
        var downloadedSize = 0
        var totalLength = 0
        var success = true
        var connection: HttpURLConnection? = null
        var responseCode = 0
        var restarted = false
        try {
            if (file.exists()) {
                // The length of a partial file becomes the resume offset, so 300000 bytes on disk
                // produces the header bytes=300000-.
                downloadedSize = file.length().toInt()
            } else {
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }
            }
            connection = URL("http://downloads.example:8083/kpt.apk").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Connection", "Keep-Alive")
            connection.addRequestProperty("Range", "bytes=${downloadedSize}-")
            connection.connect()

            uiThread { callback?.invoke(START_DOWNLOAD) }

            // For a 206 reply contentLength counts only the remaining bytes, so adding the offset
            // gives the full size, e.g. 700000 + 300000 = 1000000.
            totalLength = connection.contentLength + downloadedSize
            responseCode = connection.responseCode
            // a fresh download may also be answered whole, with 200
            if (206 == responseCode || 200 == responseCode && 0 == downloadedSize) {
                inputStream = connection.inputStream
                if (inputStream != null) {
                    raFile = RandomAccessFile(apkPath, "rw")
                    // Writing starts at the offset so new bytes follow the ones already kept.
                    raFile.seek(downloadedSize.toLong())
                    val b = ByteArray(16 * 1024)
                    var percent = 0
                    var oldPercent = 0
                    var len = inputStream.read(b)
                    // An immediately empty body leaves the file untouched; the finally block still
                    // decides the report by comparing sizes.
                    if (-1 == len) {
                        return
                    }
                    do {
                        raFile.write(b, 0, len)
                        downloadedSize += len
                        if (null != callback) {
                            // Float division avoids integer truncation to zero, e.g. 500000 of
                            // 1000000 gives 50.
                            percent = (downloadedSize * 1.0f / totalLength * 100).toInt()
                            if (percent != oldPercent) {
                                oldPercent = percent
                                uiThread { callback?.invoke(DOWNLOADING or percent) }
                            }
                        }
                        len = inputStream.read(b)
                    } while (-1 != len)
                }
            } else if (416 == responseCode) { // requested range not satisfiable: drop the local file and start over
                if (connection.contentLength != 0 && file.exists()) {
                    if (file.delete()) {
                        restarted = true
                        // With the file gone the rerun starts from offset 0; restarted keeps this
                        // run's finally block from reporting a second result.
                        onHandleIntent(intent)
                        return
                    } else {
                        success = false
                    }
                }
            }
        } catch (e: Exception) {
            // the failure is reported once, below
            success = false
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
            try {
                raFile?.close()
            } catch (e: Exception) {
            }
            connection?.disconnect()
            if (restarted) {
                // the restarted download has reported its own result
            } else if (downloadedSize == totalLength && success && callback != null) {
                uiThread { callback?.invoke(DOWNLOAD_SUCCESS) }
            } else {
                uiThread { callback?.invoke(DOWNLOAD_FAILED) }
            }
        }
    }

}
