package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.cleversolutions.internal.ServiceLocator
import java.util.concurrent.Executors

/**
 * The SDK's threads: the main thread and one IO thread pool.
 */
object CASHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val io = Executors.newCachedThreadPool()

    fun post(task: Runnable) {
        mainHandler.post(task)
    }

    // Runs the task now on the main thread, or posts it there
    fun main(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run()
        else mainHandler.post(task)
    }

    fun main(delayMillis: Int, task: Runnable) {
        mainHandler.postDelayed(task, delayMillis.toLong())
    }

    fun postIO(task: Runnable) {
        io.execute(task)
    }

    // True on the main thread, else the task is posted there
    fun validateOrPost(task: Runnable): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return true
        mainHandler.post(task)
        return false
    }

    fun isNetworkConnected(): Boolean {
        return try {
            val manager = ServiceLocator.contextService.context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: Throwable) {
            true
        }
    }
}
