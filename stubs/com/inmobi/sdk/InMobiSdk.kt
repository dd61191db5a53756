// Stand-in for the InMobi SDK (com.inmobi.monetization:inmobi-ads 9.2.1, not served here): only the members the adapters use.
package com.inmobi.sdk

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

interface SdkInitializationListener {
    fun onInitializationComplete(error: Error?)
}

object InMobiSdk {
    enum class AgeGroup { BELOW_18 }
    enum class Education { HIGH_SCHOOL_OR_LESS }
    enum class Gender { MALE, FEMALE }
    enum class LogLevel { DEBUG, NONE }

    @JvmStatic
    fun getVersion(): String = "9.2.1"

    /**
     * These setters store nothing in this stub, while InMobiSdk keeps the values and uses them to
     * target ad requests.
     */
    @JvmStatic
    fun setAge(age: Int) {}

    @JvmStatic
    fun setAgeGroup(group: AgeGroup) {}

    @JvmStatic
    fun setEducation(education: Education) {}

    @JvmStatic
    fun setGender(gender: Gender) {}

    @JvmStatic
    fun setLocation(location: Location) {}

    @JvmStatic
    fun setLogLevel(level: LogLevel) {}

    @JvmStatic
    fun setApplicationMuted(muted: Boolean) {}

    @JvmStatic
    fun init(context: Context, accountId: String, consent: JSONObject?, listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(null) }
    }
}
