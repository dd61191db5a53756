package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

/**
 * One network of the app's settings: its name, its level and its own keys.
 */
class MediationInfoData(val net: String, val lvl: Int, settings: JSONObject, demo: Boolean) :
    MediationInfo(settings, demo)
