// Stand-in for the Pangle ad SDK's mediation slot settings.
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot private constructor(val muted: Boolean) {
    class Builder {
        private var muted = false

        fun setMuted(muted: Boolean) = apply { this.muted = muted }
        fun build() = MediationAdSlot(muted)
    }
}
