/*
 * Exposes the app name string resource id to this package.
 */
package ads.fullscreen

import com.selmetec.vtneihe.R

internal object AppStrings {
    val appName: Int = R.string.app_name
}
