/*
 * Tests the update flow on the app-control channel: downloadUpdatePackage enqueues a
 * DownloadManager request, and when the completion broadcast arrives the app checks the archive
 * and either opens the package installer through its FileProvider, sends the user to the
 * unknown-sources setting first, or shows a toast and deletes the file. complete plays the
 * DownloadManager, while the shadow package manager supplies install permission and signatures.
 */
package com.selmetec.vtneihe

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateInstallTest {
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Getters, since activity is only set in the Before method.
     */
    private val packages get() = shadowOf(activity.packageManager)
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun signedBy(name: String, signature: String) = PackageInfo().apply {
        packageName = name
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }
    }

    private fun download(url: String) =
        activity.send("fanhua/app_control", "downloadUpdatePackage", mapOf("url" to url)).value

    /** The DownloadManager's part: ends request id with status, leaving the APK (or none) behind. */
    private fun complete(id: Long, status: Int, archive: PackageInfo?): File {
        // Registering archive info for the file path lets the app's archive lookup see the given
        // package name and signature; with no archive, the file is never written.
        val request = shadowOf(downloads.getRequest(id))
        request.status = status
        val apk = File(request.destination.path!!)
        if (archive != null) {
            apk.writeBytes(byteArrayOf(1, 2, 3))
            packages.setPackageArchiveInfo(apk.path, archive)
        }
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        return apk
    }

    @Before
    fun start() {
        app = startApp(consent = false)
        activity = app.get()
        // Every test starts without install permission and with the installed package signed 0a0b,
        // which an update must match.
        packages.setCanRequestPackageInstalls(false)
        packages.getInternalMutablePackageInfo(activity.packageName).signingInfo =
            signedBy(activity.packageName, "0a0b").signingInfo
    }

    @Test
    fun matchingUpdateOpensTheInstallerThroughTheFileProvider() {
        packages.setCanRequestPackageInstalls(true)
        assertEquals(true, download("https://example.com/update.apk"))
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals("https://example.com/update.apk", request.uri.toString())
        val apk = File(request.destination.path!!)
        // The APK lands in the app's external Downloads directory, which the FileProvider then
        // serves.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk.parentFile)
        assertTrue(apk.name.endsWith(".apk"))

        complete(downloads.requestCount - 1L, DownloadManager.STATUS_SUCCESSFUL, signedBy(activity.packageName, "0a0b"))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("com.selmetec.vtneihe.update.fileprovider", installer.data!!.authority)
        // The read grant lets the installer open the content URI, whose bytes are the written 1,
        // 2, 3.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(listOf<Byte>(1, 2, 3), activity.contentResolver.openInputStream(installer.data!!)!!.readBytes().toList())

        // Without install permission the update waits until the user returns from settings with it.
        packages.setCanRequestPackageInstalls(false)
        download("https://example.com/update.apk")
        complete(downloads.requestCount - 1L, DownloadManager.STATUS_SUCCESSFUL, signedBy(activity.packageName, "0a0b"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Stopping, then restarting with permission granted, shows the waiting install is retried
        // when the activity comes back.
        app.pause().stop()
        packages.setCanRequestPackageInstalls(true)
        app.restart().start().resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun badUrlsAndBadDownloadsInstallNothing() {
        assertEquals(false, download(" "))
        assertEquals(false, download("ftp://example.com/update.apk"))
        // Blank and ftp URLs are refused before anything is enqueued, so request ids start at 0
        // below.
        assertEquals(0, downloads.requestCount)

        download("https://example.com/1.apk")
        complete(0, DownloadManager.STATUS_FAILED, null)
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())

        download("https://example.com/2.apk")
        // A success status with no file written gets a different toast than a failed one.
        complete(1, DownloadManager.STATUS_SUCCESSFUL, null)
        assertEquals("更新包不存在，请重新下载", ShadowToast.getTextOfLatestToast())

        download("https://example.com/3.apk")
        // The same package signed differently is refused with a toast and its file deleted.
        val forged = complete(2, DownloadManager.STATUS_SUCCESSFUL, signedBy(activity.packageName, "0c0d"))
        assertEquals("更新包校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
        assertFalse(forged.exists())
        // Completing id 2 again with the right signature but another package name also deletes the
        // file.
        val otherApp = complete(2, DownloadManager.STATUS_SUCCESSFUL, signedBy("other.app", "0a0b"))
        assertFalse(otherApp.exists())

        download("https://example.com/4.apk")
        // A valid update without install permission opens the unknown-sources setting for this
        // package.
        complete(3, DownloadManager.STATUS_SUCCESSFUL, signedBy(activity.packageName, "0a0b"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.selmetec.vtneihe", settings.dataString)

        packages.setCanRequestPackageInstalls(true)
        // Id 2 was superseded by id 3, and its completion now starts nothing even with permission
        // granted.
        complete(2, DownloadManager.STATUS_SUCCESSFUL, signedBy(activity.packageName, "0a0b"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
