/*
 * Forwards JSON command strings from JavaScript to a native library on a background thread and
 * settles the promise with the returned string or an error. The library loads when the companion
 * object initializes, so it is in place before any nativeCommand call runs.
 */
package com.velvoza

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class P2pModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName() = NAME

    @ReactMethod
    fun command(commandJson: String, promise: Promise) {
        // The shared cached pool keeps slow native calls off the bridge thread and gives
        // concurrent commands their own threads.
        commandPool.execute {
            try {
                val applicationContext = reactApplicationContext.applicationContext
                promise.resolve(nativeCommand(commandJson, applicationContext))
            } catch (error: Throwable) {
                promise.reject("p2p_native", error)
            }
        }
    }

    private external fun nativeCommand(
        commandJson: String,
        applicationContext: Context
    ): String

    companion object {
        const val NAME = "Gpt123P2p"
        private val commandPool: ExecutorService =
            Executors.newCachedThreadPool()

        init {
            System.loadLibrary("gpt123_p2p_mobile")
        }
    }
}
