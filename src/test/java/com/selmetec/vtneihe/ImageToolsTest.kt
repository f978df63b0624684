/*
 * Checks the image_tools channel end to end: a pick launches the content picker and stays
 * unanswered until a result reaches the activity, a chosen file is copied byte for byte into the
 * cache directory with its path returned, and cancel, busy, unreadable source, foreign request
 * code and destruction each give their own answer.
 */
package com.selmetec.vtneihe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

private const val CHANNEL = "com.selmetec.vtneihe/image_tools"

@RunWith(RobolectricTestRunner::class)
class ImageToolsTest {
    /**
     * JUnit makes a fresh instance per test, so each test gets its own started app.
     */
    private val controller = startApp(consent = false)
    private val activity = controller.get()

    private fun pick(): Pair<Reply, Intent> {
        val reply = activity.send(CHANNEL, "pickImage")
        // The intent launched for a result is the picker, used later to address the answer.
        return reply to shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun answer(picker: Intent, resultCode: Int, uri: Uri?) =
        shadowOf(activity).receiveResult(picker, resultCode, Intent().setData(uri))

    @Test
    fun pickedImageIsCopiedIntoTheCache() {
        val (reply, picker) = pick()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        assertFalse(reply.answered)
        val image = File(activity.filesDir, "photo.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        answer(picker, Activity.RESULT_OK, Uri.fromFile(image))
        val copy = File(reply.value as String)
        assertEquals(activity.cacheDir, copy.parentFile)
        assertArrayEquals(byteArrayOf(9, 8, 7), copy.readBytes())
    }

    @Test
    fun cancelledBusyFailedForeignAndDestroyed() {
        val (cancelled, firstPicker) = pick()
        assertEquals("busy", activity.send(CHANNEL, "pickImage").errorCode)
        answer(firstPicker, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered && cancelled.value == null)

        val (failed, secondPicker) = pick()
        // A file URI to a missing file makes opening the stream fail, so the reply is copy_failed.
        answer(secondPicker, Activity.RESULT_OK, Uri.fromFile(File(activity.filesDir, "missing.png")))
        assertEquals("copy_failed", failed.errorCode)

        val (pending, _) = pick()
        // Request code 1 is not the picker's, so the handler leaves it and the pick stays waiting.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent())
        assertFalse(pending.answered)
        // Destroying the activity answers the waiting pick with null.
        controller.pause().stop().destroy()
        assertTrue(pending.answered && pending.value == null)
        assertTrue(activity.send(CHANNEL, "pickImage").notImplemented)
    }
}
