/*
 * Checks what every start provides: the window title, the base plugins on the engine, both method
 * channels answering unknown methods as not implemented, and the build number as a string; the
 * Umeng plugins join only when consent was stored before the start.
 */
package com.selmetec.vtneihe

import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val basePlugins = listOf(
        JniPlugin::class.java, JniFlutterPlugin::class.java, o2.i0_2::class.java,
        t1.d0_2::class.java, p2.bb::class.java,
    )
    private val umengPlugins = listOf(
        k1.f_2::class.java, r1.a_2::class.java, s1.a_2::class.java, UmengCommonSdkPlugin::class.java,
    )

    @Test
    fun startsWithTitleBasePluginsAndBothChannels() {
        val activity = startApp(consent = false).get()
        assertEquals("VT内核", activity.title)
        val plugins = activity.flutterEngine!!.plugins
        assertTrue(basePlugins.all(plugins::has))
        assertTrue(umengPlugins.none(plugins::has))
        assertTrue(activity.send("fanhua/app_control", "noSuchMethod").notImplemented)
        assertTrue(activity.send("com.selmetec.vtneihe/image_tools", "noSuchMethod").notImplemented)
        assertEquals("489", activity.send("fanhua/app_control", "getAppBuildNumber").value)
    }

    @Test
    fun storedConsentAddsUmengPluginsAtStart() {
        // Consent stored before startApp is enough; no channel call is needed to add them.
        val plugins = startApp(consent = true).get().flutterEngine!!.plugins
        assertTrue(umengPlugins.all(plugins::has))
    }
}
