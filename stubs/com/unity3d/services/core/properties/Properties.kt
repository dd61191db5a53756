// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads 3.7.5, not served here): only the members the adapters use.
package com.unity3d.services.core.properties

import android.app.Activity

object ClientProperties {
    @JvmStatic
    fun setActivity(activity: Activity) {}
}

object SdkProperties {
    @JvmStatic
    fun getVersionName(): String = "3.7.5"
}
