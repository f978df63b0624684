/*
 * Runs an image pick for a method channel: pickImage starts the system picker for openable images,
 * handleActivityResult later answers the kept result with the path of a cache copy, null on
 * cancel, or an error, and dispose answers a still-waiting result with null. The single
 * pendingResult field ties the three together, and every path clears it before replying, so a
 * result is answered at most once.
 */
package ads.fullscreen

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Handles com.selmetec.vtneihe/image_tools. One pick at a time: its result is kept until the
 * picker answers in handleActivityResult.
 */
internal class ImageToolsHandler(private val activity: Activity) {
    private var pendingResult: MethodChannel.Result? = null

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pickImage" -> pickImage(result)
            else -> result.notImplemented()
        }
    }

    private fun pickImage(result: MethodChannel.Result) {
        if (pendingResult != null) {
            result.error("busy", "An image pick is already in progress.", null)
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        // Set before launching so the activity result can find it; the catch clears it again, or
        // every later pick would be refused as busy.
        pendingResult = result
        try {
            activity.startActivityForResult(intent, PICK_IMAGE_REQUEST)
        } catch (error: Exception) {
            pendingResult = null
            result.error("pick_failed", error.message, null)
        }
    }

    /**
     * Returns false for another request code, leaving the result to the activity.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PICK_IMAGE_REQUEST) return false
        // Claiming the code with no waiting result keeps the activity from handling it as its own.
        val result = pendingResult ?: return true
        pendingResult = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            result.success(null)
            return true
        }
        try {
            val target = File(activity.cacheDir, "picked_image_${System.currentTimeMillis()}")
            val input = activity.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Cannot open $uri")
            // use closes both streams even when the copy throws.
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
            result.success(target.absolutePath)
        } catch (error: Exception) {
            result.error("copy_failed", error.message, null)
        }
        return true
    }

    fun dispose() {
        pendingResult?.success(null)
        pendingResult = null
    }

    private companion object {
        const val PICK_IMAGE_REQUEST = 0x7a11
    }
}
