/*
 * Requests and shows MoPub rewarded ads for one unit ID through the SDK's static rewarded API.
 * Load and show events arrive through the adapter's shared listener, which finds this agent by its
 * unit.
 */
package com.cleversolutions.adapters.mopub

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.mobileads.MoPubRewardedAdManager
import com.mopub.mobileads.MoPubRewardedAds

internal class MoPubRewardedAgent(val unit: String) : MediationAgent() {

    /**
     * Loading and showing both refresh the SDK's activity first, but only when the agent's context
     * is an Activity.
     */
    private fun updateActivity() {
        (context as? Activity)?.let {
            MoPubRewardedAdManager.updateActivity(it)
        }
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && MoPubRewardedAds.hasRewardedAd(unit)
    }

    override fun onRequestMainThread() {
        updateActivity()
        // The targeting location is sent even when the keywords are empty.
        val location = CAS.getTargetingOptions().location
        val keywords = MoPubAdapter.buildKeywords()
        val parameters = if (keywords.isEmpty())
            MoPubRewardedAdManager.RequestParameters(MoPubAdapter.KW_KEY, "", location)
        else
            MoPubRewardedAdManager.RequestParameters("", keywords, location)
        MoPubRewardedAds.loadRewardedAd(unit, parameters)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        updateActivity()
        MoPubRewardedAds.showRewardedAd(unit)
    }

    override fun getVersionInfo(): String = "5.18.0"
}
