/*
 * Starts the app once and replays the calls given in system properties, printing each reply with
 * any activity it started and any toast it showed. After each call, answerHostEvents plays the
 * parts Android would: it answers a waiting picker and finishes the newest download, so calls
 * waiting on those events have replied before their line is printed.
 */
package com.selmetec.vtneihe

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: the host's part, run with
 * mvn -q test -Dtest=StartApp -Dconsent=true -Dcalls="fanhua/app_control getDeviceInfo"
 * Each call is "channel method key=value ...", calls separated by ';'. The host also answers what
 * a call waits for: the image picker with -Dimage=<file> (cancelled without it), and a download
 * with -Dapk=<file> as the downloaded file (failed without it).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = startApp(System.getProperty("consent") == "true").get()
        println("title: ${activity.title}")
        // With calls unset, orEmpty yields one empty spec, which the size check then skips.
        for (spec in System.getProperty("calls").orEmpty().split(';')) {
            val words = spec.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.size < 2) continue
            val arguments = words.drop(2).associate { word ->
                val text = word.substringAfter('=')
                // Values become an Int, else a strict Boolean that accepts only true or false,
                // else stay text; the split is at the first '=', so url=a?b=c keeps a?b=c, and a
                // word without '=' is both key and value.
                word.substringBefore('=') to (text.toIntOrNull() ?: text.toBooleanStrictOrNull() ?: text)
            }
            val reply = activity.send(words[0], words[1], arguments)
            answerHostEvents(activity)
            println("${words[0]} ${words[1]} $arguments -> $reply")
            shadowOf(activity).nextStartedActivity?.let { println("  started: $it ${it.data}") }
            ShadowToast.getLatestToast()?.let { println("  toast: ${ShadowToast.getTextOfLatestToast()}") }
            // Reset so the next call prints only its own toast.
            ShadowToast.reset()
        }
    }

    private fun answerHostEvents(activity: MainActivity) {
        shadowOf(activity).nextStartedActivityForResult?.let { picker ->
            val image = System.getProperty("image")?.let { Uri.fromFile(File(it)) }
            val code = if (image != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
            shadowOf(activity).receiveResult(picker.intent, code, Intent().setData(image))
        }
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The newest request's id is requestCount minus one; if getRequest finds nothing, the
        // function ends.
        val id = downloads.requestCount - 1L
        val request = downloads.getRequest(id)?.let { shadowOf(it) } ?: return
        // A nonzero status means that download was already finished, so it is not answered twice.
        if (request.status != 0) return
        val apk = System.getProperty("apk")?.let(::File)
        apk?.copyTo(File(request.destination.path!!), overwrite = true)
        request.status = if (apk != null) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
