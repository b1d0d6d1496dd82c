/*
 * Exposes scan() to JavaScript, which opens QrScannerActivity through the host's
 * ActivityResultRegistry and settles one promise with the decoded text or an error code. Only one
 * scan runs at a time: pending holds the outstanding promise, launcher holds the registration, and
 * release clears both after a result, a failed launch or bridge invalidation. The state is read
 * and written only inside UI-thread blocks.
 */
package com.velvoza

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Bridges a dedicated ZXing scanner Activity to JavaScript. */
class QrScannerModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private var launcher: ActivityResultLauncher<ScanOptions>? = null
    private var pending: Promise? = null

    override fun getName() = "QrScanner"

    @ReactMethod
    fun scan(promise: Promise) {
        // Running on the UI thread serialises every access to pending and launcher.
        UiThreadUtil.runOnUiThread {
            if (pending != null) {
                promise.reject("SCAN_BUSY", "A scan is already in progress")
                return@runOnUiThread
            }
            val host = reactApplicationContext.currentActivity as? ComponentActivity
            if (host == null || host.isFinishing || host.isDestroyed) {
                promise.reject("SCAN_UNAVAILABLE", "No foreground Activity")
                return@runOnUiThread
            }
            if (!host.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                promise.reject("SCAN_UNSUPPORTED", "No camera available")
                return@runOnUiThread
            }
            // Set before registering so the result callback can find the promise.
            pending = promise
            try {
                // Registering directly with the registry under a fixed key has no lifecycle
                // restriction. The key can be reused because release unregisters it.
                launcher = host.activityResultRegistry.register(
                    "123gpt.qr-scanner",
                    ScanContract()
                ) { result ->
                    val deferred = pending
                    release()
                    val permissionDenied = result.originalIntent?.getBooleanExtra(
                        Intents.Scan.MISSING_CAMERA_PERMISSION,
                        false
                    ) == true
                    // Permission denial is checked before CAMERA_ERROR. Any other result resolves
                    // with contents, which is null when the user closed the scanner without a
                    // code.
                    when {
                        permissionDenied ->
                            deferred?.reject("CAMERA_PERMISSION_DENIED", "Camera permission denied")
                        result.originalIntent?.getBooleanExtra(
                            QrScannerActivity.CAMERA_ERROR,
                            false
                        ) == true ->
                            deferred?.reject("CAMERA_UNAVAILABLE", "Camera could not be opened")
                        else ->
                            deferred?.resolve(result.contents)
                    }
                }
                launcher?.launch(
                    ScanOptions()
                        .setCaptureActivity(QrScannerActivity::class.java)
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt("")
                        .setBeepEnabled(false)
                        .setBarcodeImageEnabled(false)
                        .setOrientationLocked(false)
                )
            } catch (error: Exception) {
                // Clears state so a later scan() is not refused as busy.
                release()
                promise.reject("SCAN_UNAVAILABLE", "Could not launch scanner", error)
            }
        }
    }

    private fun release() {
        pending = null
        launcher?.unregister()
        launcher = null
    }

    override fun invalidate() {
        // Rejects any outstanding scan and unregisters the launcher when the bridge shuts down.
        UiThreadUtil.runOnUiThread {
            pending?.reject("SCAN_UNAVAILABLE", "Scanner bridge was destroyed")
            release()
        }
        super.invalidate()
    }
}
