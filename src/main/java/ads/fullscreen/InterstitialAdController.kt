/*
 * Runs one full-screen video ad round at a time for Flutter method calls. load reserves pendingId,
 * requests an ad and answers its Result with "ready" once the ad is cached. show then plays it and
 * answers its Result when the ad closes. SDK callbacks are reposted to the main handler and
 * checked against pendingId, so callbacks from an ended round are ignored. A single timer guards
 * each phase, and finish clears all state, destroys the ad and answers any open Result.
 */
package ads.fullscreen

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import io.flutter.plugin.common.MethodChannel

internal class InterstitialAdController(
    private val activity: Activity,
    private val hasPrivacy: () -> Boolean,
) {
    /**
     * SDK callbacks and timers are posted here, so they read and change the fields on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null from load until finish; while set, a new load gets "busy".
     */
    private var pendingId: String? = null
    private var loadedAd: TTFullScreenVideoAd? = null
    private var loadCallback: MethodChannel.Result? = null
    private var showCallback: MethodChannel.Result? = null
    private var timeoutTask: Runnable? = null
    private var ready = false
    private var shown = false
    private var muted = true

    /**
     * Window focus is also required, so a call made while another window holds focus gets
     * "unavailable".
     */
    private val isActivityAlive: Boolean
        get() = !activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus()

    // 取消对应的 in-flight request；已播放的广告不受影响
    fun cancelRequest(id: String) {
        // Once show has begun, this no longer ends the round; only close or the show timer do.
        if (pendingId == id && !shown) {
            finish("cancelled")
        }
    }

    fun cancelTimeout() {
        timeoutTask?.let(mainHandler::removeCallbacks)
        timeoutTask = null
    }

    fun cancel() {
        finish("cancelled")
    }

    /**
     * State is copied and cleared before destroying and replying, so each Result is answered at
     * most once and code run from a reply sees an idle controller.
     */
    private fun finish(reason: String) {
        cancelTimeout()
        val pendingLoad = loadCallback
        val pendingShow = showCallback
        val ad = loadedAd
        pendingId = null
        loadedAd = null
        loadCallback = null
        showCallback = null
        ready = false
        shown = false
        ad?.let(::destroyAd)
        pendingLoad?.success(reason)
        pendingShow?.success(reason)
    }

    fun load(id: String, codeId: String, muted: Boolean, result: MethodChannel.Result) {
        if (pendingId != null) {
            result.success("busy")
            return
        }
        // These checks run before pendingId is set, so a refused load leaves the controller idle.
        if (!hasPrivacy() || !TTAdSdk.isInitSuccess() || codeId.isBlank() || !isActivityAlive) {
            result.success("unavailable")
            return
        }
        pendingId = id
        this.muted = muted
        loadCallback = result
        // The timer is armed before the SDK call, so a request that never calls back ends with
        // "timeout" after 12 s.
        scheduleTimeout(id, LOAD_TIMEOUT_MS) { finish("timeout") }
        try {
            val builder = AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD)
            // Muting is passed only through the mediation slot; unmuted loads set no mediation
            // slot.
            if (muted) {
                builder.setMediationAdSlot(MediationAdSlot.Builder().setMuted(true).build())
            }
            val slot = builder.build()
            TTAdSdk.getAdManager().createAdNative(activity)
                .loadFullScreenVideoAd(slot, object : TTAdNative.FullScreenVideoAdListener {
                    override fun onError(code: Int, message: String) {
                        mainHandler.post {
                            if (pendingId == id && !shown) {
                                Log.w("LkInterstitial", "load failed: $code $message")
                                finish("failed")
                            }
                        }
                    }

                    // 此处只保存对象，等待 onCached(ad) 再 ready
                    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                        mainHandler.post {
                            // An ad that arrives after its round was cancelled or timed out is
                            // destroyed, not kept.
                            if (pendingId != id) {
                                destroyAd(ad)
                            } else {
                                loadedAd = ad
                            }
                        }
                    }

                    override fun onFullScreenVideoCached() {
                        // This variant carries no ad, so it relies on loadedAd already stored by
                        // onFullScreenVideoAdLoad.
                        mainHandler.post { onAdLoaded(id, null) }
                    }

                    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                        mainHandler.post { onAdLoaded(id, ad) }
                    }
                })
        } catch (e: Exception) {
            Log.w("LkInterstitial", "load exception", e)
            finish("failed")
        }
    }

    private fun onAdLoaded(id: String, ad: TTFullScreenVideoAd?) {
        // ad 为 null 时保留已有的 loadedAd
        if (pendingId != id) {
            ad?.let(this::destroyAd)
            return
        }
        if (ad != null) loadedAd = ad
        // ready blocks a second "ready" when both cached callbacks fire, and a null loadedAd waits
        // for the ad object.
        if (ready || loadedAd == null || shown) return
        ready = true
        cancelTimeout()
        val pending = loadCallback
        loadCallback = null
        pending?.success("ready")
        // 20s 内未展示则按 "expired" 结束
        scheduleTimeout(id, RESOURCE_VALIDITY_MS) { finish("expired") }
    }

    private fun destroyAd(ad: TTFullScreenVideoAd) {
        runCatching { ad.setFullScreenVideoAdInteractionListener(null) }
        runCatching { ad.mediationManager?.destroy() }
    }

    private fun scheduleTimeout(id: String, delay: Long, action: () -> Unit) {
        cancelTimeout()
        // Checking the id means a stale timer cannot end a newer round.
        val task = Runnable { if (pendingId == id) action() }
        mainHandler.postDelayed(task, delay)
        timeoutTask = task
    }

    fun show(id: String, result: MethodChannel.Result) {
        // Only a round that reported "ready" and has not started playing can be shown.
        if (pendingId != id || !ready || loadedAd == null || shown) {
            result.success("unavailable")
            return
        }
        if (!hasPrivacy() || !isActivityAlive) {
            finish("unavailable")
            result.success("unavailable")
            return
        }
        // 静音时先检查 isReady；未就绪则不调用 show，并结束本轮
        if (muted && loadedAd?.mediationManager?.isReady != true) {
            finish("unavailable")
            result.success("unavailable")
            return
        }
        // Setting shown makes cancelRequest ignore this round, and clearing ready makes a second
        // show get "unavailable".
        shown = true
        ready = false
        showCallback = result
        loadedAd?.setFullScreenVideoAdInteractionListener(
            object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                override fun onAdShow() {
                    // Stops the 5 s show timer; after this only onAdClose ends the round.
                    mainHandler.post { if (pendingId == id) cancelTimeout() }
                }

                override fun onAdVideoBarClick() {}

                override fun onAdClose() {
                    mainHandler.post { if (pendingId == id) finish("closed") }
                }

                override fun onVideoComplete() {}

                override fun onSkippedVideo() {}
            },
        )
        // If onAdShow does not arrive within 5 s, the round ends with "show_failed".
        scheduleTimeout(id, 5_000L) { finish("show_failed") }
        try {
            loadedAd?.showFullScreenVideoAd(activity)
        } catch (e: Exception) {
            Log.w("LkInterstitial", "show exception", e)
            finish("show_failed")
        }
    }

    private companion object {
        const val LOAD_TIMEOUT_MS = 12_000L
        const val RESOURCE_VALIDITY_MS = 20_000L
    }
}
