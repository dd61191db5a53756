/*
 * Provides helpers that start the SDK on a Robolectric activity and drive the main looper by hand
 * while background work runs in real time. idleUntil is the core loop, and loadAll and show build
 * on it and on idle. RecordingCallback turns show callbacks into the list of event names that the
 * tests compare.
 */
package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.LoadCallbacks
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the SDK the way an app does and runs the main looper while the SDK's threads work.
 */
object TestApp {
    fun start(settings: String): Activity {
        // setup takes the activity through creation to resumed, like a launched activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CAS.initialize(activity, settings)
        // Returned for tests that need the activity itself, such as loading an InMobi banner.
        return activity
    }

    // Settings with one network for all three ad types
    fun oneNetwork(provider: String) =
        """{"providers":[$provider],"bEcpm":[1],"iEcpm":[1],"rEcpm":[1],"userIP":"10.0.0.2"}"""

    /**
     * Runs pending main looper tasks and then checks; the 5 ms sleep gives other threads real
     * time. Returns false after timeoutMillis, 10 s by default, without throwing.
     */
    fun idleUntil(timeoutMillis: Long = 10000, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            looper.idle()
            if (condition()) return true
            Thread.sleep(5)
        }
        return false
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun loadAll(): Boolean {
        AdType.values().forEach { CAS.loadAd(it) }
        // True only once every ad type reports ready.
        return idleUntil { AdType.values().all { CAS.isAdReady(it) } }
    }

    // Records the agent's successful loads
    fun recordLoads(agent: MediationAgent): List<MediationAgent> {
        val loads = ArrayList<MediationAgent>()
        // Replaces any listener the agent had, and failed loads are ignored.
        agent.loadListener = object : LoadCallbacks {
            override fun onLoaded(agent: MediationAgent) { loads += agent }
            override fun onFailedToLoad(agent: MediationAgent) {}
        }
        // The list fills as loads are reported after this returns.
        return loads
    }

    // Shows the ready ad of the type and returns its events
    fun show(type: AdType): List<String> {
        val callback = RecordingCallback()
        CAS.showAd(type, callback)
        // One idle delivers the callbacks posted to the main looper before the events are read.
        idle()
        return callback.events
    }
}

class RecordingCallback : AdCallback {
    val events = ArrayList<String>()
    override fun onShown() { events += "shown" }
    override fun onShowFailed(message: String) { events += "failed: $message" }
    override fun onClicked() { events += "clicked" }
    /**
     * onComplete is recorded as "reward", the name the tests expect.
     */
    override fun onComplete() { events += "reward" }
    override fun onClosed() { events += "closed" }
}
