package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS

/**
 * An app's Activity: initialises CAS with its settings, loads a banner, an interstitial and a rewarded ad,
 * and shows each one that is ready, printing its events.
 */
class ExampleActivity : Activity() {
    private lateinit var layout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = FrameLayout(this)
        setContentView(layout)
        CAS.initialize(this, intent.getStringExtra("settings")!!)
        for (type in AdType.values()) CAS.loadAd(type)
    }

    fun showReadyAds() {
        for (type in AdType.values()) {
            if (!CAS.isAdReady(type)) {
                println("$type: not ready")
                continue
            }
            CAS.showAd(type, PrintingCallback(type))?.let { layout.addView(it) }
        }
    }

    private class PrintingCallback(private val type: AdType) : AdCallback {
        override fun onShown() = println("$type: shown")
        override fun onShowFailed(message: String) = println("$type: show failed: $message")
        override fun onClicked() = println("$type: clicked")
        override fun onComplete() = println("$type: reward")
        override fun onClosed() = println("$type: closed")
    }
}
