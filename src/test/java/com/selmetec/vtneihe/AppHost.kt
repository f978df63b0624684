/*
 * Plays the Dart side for the Robolectric tests: startApp boots a resumed, focused MainActivity,
 * optionally after storing the consent the app checks, send delivers a method call through the
 * engine's messenger and drains the main looper, and Reply records how the host answered.
 */
package com.selmetec.vtneihe

import android.content.Context
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The Dart side's end of a call: keeps the reply. */
class Reply : MethodChannel.Result {
    /**
     * Stays false while the host still waits on a later event, such as a picker result or an ad
     * timer, which is how tests see a pending call.
     */
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        // Only the code is kept; the message and details are dropped.
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }

    override fun toString() = when {
        !answered -> "no reply yet"
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode"
        else -> "success $value"
    }
}

/** Stores the consent as the Dart side's shared_preferences plugin does. */
fun storeConsent() {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
}

/** The host's part: stores the consent when asked, then starts a focused MainActivity. */
fun startApp(consent: Boolean): ActivityController<MainActivity> {
    if (consent) storeConsent()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.windowFocusChanged(true)
    // Runs tasks posted during start-up before the test goes on.
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** Sends a call from the Dart side and runs the main looper's due tasks. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}
