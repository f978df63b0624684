/*
 * Sets up UMConfigure for the process: preInit runs only on the first call, the policy grant is
 * sent on every call, and encryption and init run only once. @Synchronized stops concurrent
 * callers from running a step twice.
 */
package ads.fullscreen

import android.content.Context
import com.umeng.commonsdk.UMConfigure

internal object UmengInitializer {
    private var preInitDone = false
    private var initDone = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        if (!preInitDone) {
            UMConfigure.preInit(appContext, APP_KEY, CHANNEL)
            preInitDone = true
        }
        UMConfigure.submitPolicyGrantResult(appContext, true)
        if (initDone) return
        UMConfigure.setEncryptEnabled(true)
        UMConfigure.init(appContext, APP_KEY, CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null)
        initDone = true
    }

    private const val APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val CHANNEL = "channel20503"
}
