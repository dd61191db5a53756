/*
 * Drives one MoPub interstitial for a single unit ID. Each request destroys the previous object,
 * then builds and loads a new one on the main thread. The object's listener forwards load, show,
 * click and dismiss events to the base agent, and showAd displays whatever the last request
 * created.
 */
package com.cleversolutions.adapters.mopub

import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

internal class MoPubInterstitialAgent(private val unit: String) : MediationAgent(),
    MoPubInterstitial.InterstitialAdListener {

    private var interstitial: MoPubInterstitial? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitial)
        interstitial = null
    }

    /**
     * Being cached needs the base state plus a live interstitial object. Being ready also needs
     * the SDK to report that object as loaded.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitial != null
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && interstitial?.isReady == true
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MoPubInterstitial) {
            target.destroy()
        }
    }

    override fun onInterstitialClicked(view: MoPubInterstitial?) {
        onAdClicked()
    }

    override fun onInterstitialDismissed(view: MoPubInterstitial?) {
        onAdClosed()
    }

    override fun onInterstitialFailed(view: MoPubInterstitial?, error: MoPubErrorCode?) {
        onAdFailedToLoad(error?.name)
    }

    override fun onInterstitialLoaded(view: MoPubInterstitial?) {
        onAdLoaded()
    }

    override fun onInterstitialShown(view: MoPubInterstitial?) {
        onAdShown()
    }

    override fun onRequestMainThread() {
        try {
            interstitial?.destroy()
        } catch (ignore: Throwable) {
            warning("Destroy view error: $ignore")
        }
        val view = MoPubInterstitial(findActivity(), unit)
        view.interstitialAdListener = this
        if (isDemo()) {
            view.setTesting(true)
        }
        // Uses the same keyword split as the banner: KW_KEY alone when there is no targeting data,
        // otherwise the full string as user-data keywords.
        val keywords = MoPubAdapter.buildKeywords()
        if (keywords.isEmpty()) {
            view.keywords = MoPubAdapter.KW_KEY
            view.userDataKeywords = ""
        } else {
            view.keywords = ""
            view.userDataKeywords = keywords
        }
        interstitial = view
        view.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    /**
     * Needs a prior request, since the non-null assertion throws if no interstitial exists.
     */
    override fun showAd() {
        interstitial!!.show()
    }

    override fun getVersionInfo(): String = "5.18.0"
}
