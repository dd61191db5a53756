// Stand-in for the myTarget SDK's ads package (com.my.target:mytarget-sdk 5.14.4, not served here):
// only the members the myTarget adapter uses. A non-empty bid id loads on the main looper, an empty one answers "No ad".
package com.my.target.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

private const val NO_AD = "No ad"

private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class MyTargetView(context: Context) : FrameLayout(context) {

    enum class AdSize { ADSIZE_320x50, ADSIZE_300x250, ADSIZE_728x90 }

    interface MyTargetViewListener {
        fun onLoad(view: MyTargetView)
        fun onNoAd(reason: String, view: MyTargetView)
        fun onClick(view: MyTargetView)
    }

    private var listener: MyTargetViewListener? = null

    /**
     * This stub ignores the slot id and ad size, while the myTarget SDK uses them for its request.
     */
    fun setSlotId(slotId: Int) {}

    fun setAdSize(size: AdSize) {}

    fun setListener(listener: MyTargetViewListener?) {
        this.listener = listener
    }

    fun loadFromBid(bidId: String) {
        onMain { deliver(bidId) }
    }

    private fun deliver(bidId: String) {
        val target = listener ?: return
        if (bidId.isEmpty()) {
            target.onNoAd(NO_AD, this)
        } else {
            target.onLoad(this)
        }
    }

    fun destroy() {
        listener = null
    }
}

// A full-screen ad: loads by its bid id, show raises the ad's events
abstract class FullscreenAd<L : Any> internal constructor() {
    private var adListener: L? = null
    private var loaded = false

    protected abstract fun answerLoad(listener: L, filled: Boolean)

    protected abstract fun showEvents(listener: L)

    fun setListener(listener: L?) {
        adListener = listener
    }

    fun loadFromBid(bidId: String) {
        onMain {
            val target = adListener ?: return@onMain
            loaded = bidId.isNotEmpty()
            answerLoad(target, loaded)
        }
    }

    /**
     * Nothing is displayed here: display, any reward and dismiss fire in a row on the main looper,
     * while myTarget opens a full-screen ad whose dismiss waits for the user.
     */
    fun show() {
        if (!loaded) return
        loaded = false
        onMain { adListener?.let { showEvents(it) } }
    }

    fun destroy() {
        adListener = null
        loaded = false
    }
}

class InterstitialAd(slotId: Int, context: Context) : FullscreenAd<InterstitialAd.InterstitialAdListener>() {

    interface InterstitialAdListener {
        fun onLoad(ad: InterstitialAd)
        fun onNoAd(reason: String, ad: InterstitialAd)
        fun onClick(ad: InterstitialAd)
        fun onDisplay(ad: InterstitialAd)
        fun onDismiss(ad: InterstitialAd)
    }

    override fun answerLoad(listener: InterstitialAdListener, filled: Boolean) =
        if (filled) listener.onLoad(this) else listener.onNoAd(NO_AD, this)

    override fun showEvents(listener: InterstitialAdListener) {
        listener.onDisplay(this)
        listener.onDismiss(this)
    }
}

class Reward

class RewardedAd(slotId: Int, context: Context) : FullscreenAd<RewardedAd.RewardedAdListener>() {

    interface RewardedAdListener {
        fun onLoad(ad: RewardedAd)
        fun onNoAd(reason: String, ad: RewardedAd)
        fun onClick(ad: RewardedAd)
        fun onDisplay(ad: RewardedAd)
        fun onReward(reward: Reward, ad: RewardedAd)
        fun onDismiss(ad: RewardedAd)
    }

    override fun answerLoad(listener: RewardedAdListener, filled: Boolean) =
        if (filled) listener.onLoad(this) else listener.onNoAd(NO_AD, this)

    override fun showEvents(listener: RewardedAdListener) {
        listener.onDisplay(this)
        listener.onReward(Reward(), this)
        listener.onDismiss(this)
    }
}
