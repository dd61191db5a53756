/*
 * Runs the example Activity under Robolectric with the text of examples/settings.json as its
 * "settings" extra. It then pumps the main looper until every ad type is ready or 10 seconds pass,
 * and shows whatever is ready.
 */
package com.cleversolutions.example

import android.content.Intent
import android.os.Looper
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs the example app under Robolectric: `mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val intent = Intent().putExtra("settings", File("examples/settings.json").readText())
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10000
        // Idling the main looper runs the work posted to the main thread, and the short sleep lets
        // background work advance between passes.
        while (!AdType.values().all { CAS.isAdReady(it) } && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(10)
        }
        activity.showReadyAds()
        looper.idle()
    }
}
