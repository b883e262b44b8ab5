/*
 * Shares a picture of the current map along with a prepared text message. The snapshot arrives in
 * an asynchronous callback, so all file work and the share launch happen there. The bitmap is
 * written as PNG to a temp file in the cache directory, exposed through a FileProvider content
 * URI, and sent with ACTION_SEND. IOException or SecurityException inside the callback ends in an
 * error toast.
 */
package com.pellafen.fireguard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.gms.maps.GoogleMap

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal object ShareHelper {
    fun shareScreenshot(context: Context, map: GoogleMap) {
        Log.d("share", "taking snapshot...")

        // 1. Take a screenshot of the current map view
        // 2. Save the screenshot to the cache directory
        // 3. Share the cached screenshot

        val shareMessage = context.getString(R.string.share_message)
        // The intent is created up front with its text; the callback adds the image stream and
        // MIME type later.
        val share = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, shareMessage)
        }

        var cacheFile: File? = null
        var screenshotUri: Uri? = null
        // The callback runs later, so the try that catches its exceptions is inside it.
        map.snapshot { snapshot ->
            try {
                // Save the screenshot to a file in the cache directory
                val cacheDir = context.cacheDir.toString()
                val cacheFileDir = File(cacheDir)
                if (!cacheFileDir.exists()) {
                    cacheFileDir.mkdir()
                }

                cacheFile = File.createTempFile("screenshot", ".bmp", cacheFileDir)
                // A provider with this authority, the package name plus .fileprovider, must be
                // declared with a path covering the cache directory for getUriForFile to accept
                // the file.
                val authority = "${context.packageName}.fileprovider"
                screenshotUri = FileProvider.getUriForFile(context, authority, cacheFile!!)
                val out = FileOutputStream(cacheFile!!)
                try {
                    if (snapshot != null) {
                        // Quality 100 has no effect for lossless PNG.
                        snapshot.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                } catch (e: IOException) {
                    Log.e("Share", "Caught IOException when trying to write screenshot")
                } finally {
                    // Closing in finally releases the stream whether or not compress failed, and a
                    // failing close is only logged.
                    try {
                        out.close()
                    } catch (e: IOException) {
                        Log.e("Share", "Caught IOException when trying to close OutputStream")
                    }
                }

                if (cacheFile != null) {
                    // The stream URI is attached only after the file is written; starting the
                    // share casts the context to Activity, so callers must pass one.
                    share.apply {
                        putExtra(Intent.EXTRA_STREAM, screenshotUri)
                        type = "image/png"
                    }
                    (context as Activity).startActivity(share)
                } else {
                    showError(context)
                }
            } catch (e: IOException) {
                Log.e("Share", "Caught exception when trying to share image")
                showError(context)
            } catch (e: SecurityException) {
                Log.e("Share", "Caught exception when trying to share image")
                showError(context)
            }
        }
    }

    private fun showError(context: Context) {
        Toast.makeText(context, R.string.error_screenshot, Toast.LENGTH_SHORT).show()
    }
}
