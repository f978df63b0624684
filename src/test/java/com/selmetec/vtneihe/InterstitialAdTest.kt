/*
 * Exercises the interstitial ad calls on the app-control channel, each tracked by a request id:
 * load answers ready, busy, unavailable, failed, timeout or cancelled, and show answers closed or
 * unavailable. TTAdSdk's static hooks steer the SDK: nextLoad decides how a load is answered, and
 * initSuccess whether initialisation succeeds.
 */
package com.selmetec.vtneihe

import android.os.Looper
import com.bytedance.sdk.openadsdk.TTAdSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

private const val CHANNEL = "fanhua/app_control"

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
    private fun MainActivity.load(id: String, codeId: String = "code-1") =
        send(CHANNEL, "loadInterstitialAd", mapOf("requestId" to id, "codeId" to codeId))

    private fun MainActivity.show(id: String) = send(CHANNEL, "showInterstitialAd", mapOf("requestId" to id))

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun loadedAdIsShownAndClosed() {
        val activity = startApp(consent = true).get()
        assertEquals("ready", activity.load("a").value)
        assertEquals("closed", activity.show("a").value)
    }

    @Test
    fun unavailableBusyAndCancelled() {
        val activity = startApp(consent = true).get()
        assertEquals("unavailable", activity.show("a").value)
        assertEquals("unavailable", activity.load("a", codeId = " ").value)
        // An empty callback never answers, leaving the load pending so overlapping calls can be
        // tried; later loads in this test report ready again.
        TTAdSdk.nextLoad = {}
        val pending = activity.load("a")
        assertFalse(pending.answered)
        // Only one load may wait at a time, whatever its id.
        assertEquals("busy", activity.load("b").value)
        // A still loading ad cannot be shown.
        assertEquals("unavailable", activity.show("a").value)
        val cancel = activity.send(CHANNEL, "cancelInterstitialAd", mapOf("requestId" to "a"))
        assertTrue(cancel.answered && cancel.value == null)
        assertEquals("cancelled", pending.value)
        assertEquals("ready", activity.load("c").value)
        assertEquals("unavailable", activity.show("other").value)
        // initSuccess is static, so finally restores it to keep it from leaking into other tests.
        TTAdSdk.initSuccess = false
        try {
            assertEquals("unavailable", startApp(consent = true).get().load("d").value)
        } finally {
            TTAdSdk.initSuccess = true
        }
    }

    @Test
    fun withoutConsentNoAdLoads() {
        assertEquals("unavailable", startApp(consent = false).get().load("a").value)
    }

    @Test
    fun failedTimeoutAndExpired() {
        val activity = startApp(consent = true).get()
        TTAdSdk.nextLoad = { it.onError(40001, "no fill") }
        assertEquals("failed", activity.load("a").value)

        TTAdSdk.nextLoad = {}
        val slow = activity.load("b")
        // After 11 s the load still waits and after 12 it times out, so the limit lies between
        // them.
        advance(11)
        assertFalse(slow.answered)
        advance(1)
        assertEquals("timeout", slow.value)

        assertEquals("ready", activity.load("c").value)
        // 20 s after loading, the ready ad has expired and show answers unavailable, while a new
        // load succeeds at once.
        advance(20)
        assertEquals("unavailable", activity.show("c").value)
        assertEquals("ready", activity.load("d").value)
    }
}
