package kr.belvirex.easyappliance.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the image at a content URI into app-private storage and returns a `file://`
 * URI string for the copy, or null if the source can't be opened or copying fails.
 **/
object ImageStorage {
    fun saveDeviceImage(context: Context, source: Uri, deviceId: String): String? {
        return runCatching {
            val dir = File(context.filesDir, "device_images").apply { mkdirs() }
            // The nanoTime suffix keeps repeated saves for one device from overwriting an earlier
            // copy.
            val dest = File(dir, "img_${deviceId.hashCode()}_${System.nanoTime()}.jpg")
            // A null stream returns null at once; any thrown error becomes null through
            // runCatching.
            context.contentResolver.openInputStream(source)?.use { input ->
                FileOutputStream(dest).use { input.copyTo(it) }
            } ?: return null
            "file://${dest.absolutePath}"
        }.getOrNull()
    }
}
