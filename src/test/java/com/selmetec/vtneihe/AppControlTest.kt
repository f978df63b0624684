/*
 * Drives the app-control channel of a started MainActivity under Robolectric and checks its
 * replies against values planted on the emulated device: a sticky battery broadcast, file-system
 * stats, files in the app's directories, volume and battery current. The RecordingAudioTrack
 * shadow captures every sample the tone player writes, keyed by track in order of first write, so
 * tests can measure the tone's length, frequency and peak, and can hold tracks busy to test
 * stopping.
 */
package com.selmetec.vtneihe

import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.os.BatteryManager
import android.os.Environment
import com.umeng.commonsdk.UMConfigure
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs
import java.io.File

private const val CHANNEL = "fanhua/app_control"

/** Keeps what each AudioTrack is given; while hold is set, it takes nothing, as a full buffer. */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        synchronized(written) {
            // The track is registered before the hold check, so a held track still appears in
            // written with no samples, which awaitTrack with zero samples relies on.
            val samples = written.getOrPut(track) { mutableListOf() }
            // Returning 0 accepts nothing, as from a full buffer, so the tone player never
            // finishes while hold is set.
            if (hold) return 0
            samples.addAll(data.slice(offset until offset + size))
        }
        return size
    }

    companion object {
        @Volatile
        var hold = false
        val written = LinkedHashMap<AudioTrack, MutableList<Short>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class AppControlTest {
    /**
     * Each call replaces the sticky intent, so a later call changes what an already running
     * activity reads.
     */
    private fun battery(level: Int, scale: Int, status: Int, health: Int, plugged: Int) =
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315),
        )

    private fun MainActivity.current(microAmps: Int) =
        shadowOf(getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microAmps)

    @Test
    fun readoutsComeFromTheDevice() {
        battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_PLUGGED_USB)
        // With the 4096-byte blocks the expected values imply, 1000 blocks give 4,096,000 total
        // and 300 available give 1,228,800; used is total minus available, 2,867,200, and the 400
        // free blocks play no part.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300)
        ShadowBuild.setModel("VT-1")
        val activity = startApp(consent = false).get()
        activity.current(-1_250_000)
        File(activity.filesDir, "a").writeBytes(ByteArray(100))
        File(activity.cacheDir, "b").writeBytes(ByteArray(20))
        activity.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)

        // Level 45 of scale 50 is 90 percent, temperature 315 tenths becomes 31.5, and -1,250,000
        // microamps becomes 1250 milliamps with the sign dropped.
        assertEquals(
            mapOf(
                "level" to 90, "status" to "充电中", "health" to "过热", "plugged" to "USB",
                "voltageMv" to 4200, "temperatureC" to 31.5, "currentMa" to 1250,
            ),
            activity.send(CHANNEL, "getBatteryStatus").value,
        )
        // appDataBytes is 120: the 100-byte file in filesDir plus the 20-byte one in cacheDir.
        assertEquals(
            mapOf("totalBytes" to 4_096_000L, "availableBytes" to 1_228_800L, "usedBytes" to 2_867_200L, "appDataBytes" to 120L),
            activity.send(CHANNEL, "getStorageInfo").value,
        )
        val device = activity.send(CHANNEL, "getDeviceInfo").value as Map<*, *>
        assertEquals("VT-1", device["model"])
        assertEquals(35, device["sdkInt"])
        val audio = activity.send(CHANNEL, "getAudioOutputInfo").value as Map<*, *>
        assertEquals(7, audio["volume"])
    }

    @Test
    fun batteryLevelIsClampedAndUnknownsFallBack() {
        // Level 150 of 100 is clamped to 100, status and health -1 fall back to one shared label,
        // and plugged 0 gets its own label.
        battery(150, 100, -1, -1, 0)
        val activity = startApp(consent = false).get()
        // Int.MIN_VALUE is what the battery manager reports for an unsupported property, and the
        // reply turns it into 0 milliamps.
        activity.current(Int.MIN_VALUE)
        val full = activity.send(CHANNEL, "getBatteryStatus").value as Map<*, *>
        assertEquals(listOf(100, "未知", "未知", "未连接电源", 0), listOf("level", "status", "health", "plugged", "currentMa").map(full::get))
        // A zero scale yields level 0 rather than a division failure.
        battery(45, 0, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_AC)
        val noScale = activity.send(CHANNEL, "getBatteryStatus").value as Map<*, *>
        assertEquals(listOf(0, "已充满", "良好", "交流电"), listOf("level", "status", "health", "plugged").map(noScale::get))
    }

    /**
     * Polls for up to 10 seconds until the index-th track, in first-write order, holds at least
     * the requested samples, then returns a copy taken under the lock so later writes cannot
     * change it.
     */
    private fun awaitTrack(index: Int, samples: Int = 0): Pair<AudioTrack, List<Short>> {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            synchronized(RecordingAudioTrack.written) {
                val entry = RecordingAudioTrack.written.entries.elementAtOrNull(index)
                if (entry != null && entry.value.size >= samples) return entry.key to entry.value.toList()
            }
            Thread.sleep(10)
        }
        throw AssertionError("track $index got no $samples samples")
    }

    /**
     * Counts negative-to-nonnegative steps, one per sine period, so the count is frequency times
     * seconds: 2000 Hz over 0.5 s gives 1000.
     */
    private fun risingZeroCrossings(samples: List<Short>) =
        samples.zipWithNext().count { (before, after) -> before < 0 && after >= 0 }

    @Test
    fun toneIsAClampedSineThatStops() {
        // The shadow's state is static, so what an earlier test left is cleared first.
        RecordingAudioTrack.written.clear()
        RecordingAudioTrack.hold = false
        val activity = startApp(consent = false).get()
        val high = mapOf("frequency" to 5000, "durationMs" to 100)
        assertEquals(true, activity.send(CHANNEL, "startAudioTone", high).value)
        // 2000 Hz for 500 ms.
        val (_, clamped) = awaitTrack(0, 22_050)
        // 22,050 samples in 500 ms means 44,100 samples per second.
        assertEquals(22_050, clamped.size)
        assertEquals(1000.0, risingZeroCrossings(clamped).toDouble(), 1.0)
        assertEquals(9174.0, clamped.max().toDouble(), 2.0)
        assertEquals(true, activity.send(CHANNEL, "startAudioTone").value)
        // 440 Hz for 2000 ms.
        val (_, defaults) = awaitTrack(1, 88_200)
        // 88,200 samples is 2 s at the same rate, and 880 crossings is 440 cycles per second over
        // it.
        assertEquals(88_200, defaults.size)
        assertEquals(880.0, risingZeroCrossings(defaults).toDouble(), 1.0)

        // Held tracks never finish, so the next starts overlap and show that starting a tone stops
        // the one already playing, while stopAudioTone stops the last and answers null.
        RecordingAudioTrack.hold = true
        activity.send(CHANNEL, "startAudioTone")
        val (first, _) = awaitTrack(2)
        activity.send(CHANNEL, "startAudioTone")
        val (second, _) = awaitTrack(3)
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, first.playState)
        val stop = activity.send(CHANNEL, "stopAudioTone")
        assertTrue(stop.answered)
        assertNull(stop.value)
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, second.playState)
        RecordingAudioTrack.hold = false
    }

    @Test
    fun openExternalUrlStartsViewOrAnswersFalse() {
        val activity = startApp(consent = false).get()
        assertEquals(true, activity.send(CHANNEL, "openExternalUrl", mapOf("url" to " https://example.com/a ")).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/a", started.dataString)
        assertEquals(false, activity.send(CHANNEL, "openExternalUrl", mapOf("url" to "  ")).value)
        assertEquals(false, activity.send(CHANNEL, "openExternalUrl").value)
        // Makes starting an activity nothing handles throw, so the unknown scheme is answered
        // false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(false, activity.send(CHANNEL, "openExternalUrl", mapOf("url" to "nosuch://x")).value)
    }

    @Test
    fun moveTaskToBackgroundAnswersFalseWhenFinishing() {
        val activity = startApp(consent = false).get()
        assertEquals(true, activity.send(CHANNEL, "moveTaskToBackground").value)
        activity.finish()
        assertEquals(false, activity.send(CHANNEL, "moveTaskToBackground").value)
    }

    @Test
    fun analyticsNeedsConsentThenAddsUmengAndInitialisesIt() {
        val activity = startApp(consent = false).get()
        val plugins = activity.flutterEngine!!.plugins
        // Without stored consent the call errors, and neither the Umeng plugin is added nor the
        // SDK initialised.
        assertEquals("privacy_not_agreed", activity.send(CHANNEL, "prepareUmengAnalyticsInitialization").errorCode)
        assertFalse(plugins.has(UmengCommonSdkPlugin::class.java))
        assertFalse(UMConfigure.getInitStatus())

        storeConsent()
        // Two rounds show that repeating the call after consent still answers success with null.
        for (round in 1..2) {
            val reply = activity.send(CHANNEL, "prepareUmengAnalyticsInitialization")
            assertTrue(reply.answered && reply.errorCode == null && reply.value == null)
        }
        assertTrue(listOf(k1.f_2::class.java, r1.a_2::class.java, s1.a_2::class.java, UmengCommonSdkPlugin::class.java).all(plugins::has))
        assertTrue(UMConfigure.getInitStatus())
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.sAppkey)
    }
}
