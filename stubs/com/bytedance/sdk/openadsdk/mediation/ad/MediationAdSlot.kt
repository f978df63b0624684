// Stand-in for the Pangle ad SDK's mediation slot settings; nothing plays here, so muting keeps nothing.
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot {
    class Builder {
        fun setMuted(muted: Boolean) = this
        fun build() = MediationAdSlot()
    }
}
