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

    private var age = 0
    private var ageGroup: AgeGroup? = null
    private var education: Education? = null
    private var gender: Gender? = null
    private var location: Location? = null
    private var logLevel = LogLevel.NONE
    private var muted = false

    @JvmStatic
    fun getVersion(): String = "9.2.1"

    @JvmStatic
    fun setAge(age: Int) {
        this.age = age
    }

    @JvmStatic
    fun setAgeGroup(group: AgeGroup) {
        ageGroup = group
    }

    @JvmStatic
    fun setEducation(education: Education) {
        this.education = education
    }

    @JvmStatic
    fun setGender(gender: Gender) {
        this.gender = gender
    }

    @JvmStatic
    fun setLocation(location: Location) {
        this.location = location
    }

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    @JvmStatic
    fun setApplicationMuted(muted: Boolean) {
        this.muted = muted
    }

    @JvmStatic
    fun init(context: Context, accountId: String, consent: JSONObject?, listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(null) }
    }
}
