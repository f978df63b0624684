// Stand-in for the Pangle ad SDK (not served by any registry reached here): it shows nothing.
// A load hands a new ad to the listener on the main thread; a test's own call can set what the
// next load does instead, or mark the SDK as not initialised.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

object TTAdSdk {
    /** True as the app's ad plugin leaves the SDK; only a test sets it false. */
    var initSuccess = true

    /** When set, the next load hands its listener to this instead of loading an ad. */
    var nextLoad: ((TTAdNative.FullScreenVideoAdListener) -> Unit)? = null

    fun isInitSuccess(): Boolean = initSuccess

    fun getAdManager(): TTAdManager = TTAdManager()
}

class TTAdManager {
    fun createAdNative(context: Context): TTAdNative = TTAdNative()
}

enum class TTAdLoadType { LOAD }

/** Any code id loads an ad here, so the slot keeps nothing. */
class AdSlot {
    class Builder {
        fun setCodeId(codeId: String) = this
        fun setOrientation(orientation: Int) = this
        fun setAdLoadType(type: TTAdLoadType) = this
        fun setMediationAdSlot(slot: MediationAdSlot) = this
        fun build() = AdSlot()
    }
}

class TTAdNative {
    interface FullScreenVideoAdListener {
        fun onError(code: Int, message: String)
        fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd)
        fun onFullScreenVideoCached()
        fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?)
    }

    fun loadFullScreenVideoAd(slot: AdSlot, listener: FullScreenVideoAdListener) {
        val replacement = TTAdSdk.nextLoad
        TTAdSdk.nextLoad = null
        Handler(Looper.getMainLooper()).post {
            if (replacement != null) {
                replacement(listener)
            } else {
                val ad = TTFullScreenVideoAd()
                listener.onFullScreenVideoAdLoad(ad)
                listener.onFullScreenVideoCached(ad)
            }
        }
    }
}

class TTFullScreenVideoAd {
    interface FullScreenVideoAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onSkippedVideo()
    }

    class MediationManager {
        var isReady = true
            private set

        fun destroy() {
            isReady = false
        }
    }

    val mediationManager = MediationManager()
    private var listener: FullScreenVideoAdInteractionListener? = null

    fun setFullScreenVideoAdInteractionListener(listener: FullScreenVideoAdInteractionListener?) {
        this.listener = listener
    }

    /**
     * Shows nothing: onAdShow and onAdClose fire at once, and onVideoComplete, onSkippedVideo and
     * onAdVideoBarClick never do, unlike the SDK, which plays a video and reports the close only
     * when the user dismisses it.
     */
    fun showFullScreenVideoAd(activity: Activity) {
        listener?.onAdShow()
        listener?.onAdClose()
    }
}
