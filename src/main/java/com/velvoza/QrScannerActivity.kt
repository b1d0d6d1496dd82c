/*
 * Hosts the full-screen ZXing scanner that QrScannerModule launches, and hands camera lifecycle,
 * permission results and decoding to a CaptureManager. onCreate wires the toolbar insets and the
 * close and torch buttons, then builds the manager and starts decoding. Each lifecycle callback
 * forwards to that manager. A camera start-up failure ends the Activity with RESULT_CANCELED and
 * the CAMERA_ERROR extra.
 */
package com.velvoza

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Dedicated QR scanner Activity. */
class QrScannerActivity : AppCompatActivity() {
    private lateinit var capture: CaptureManager
    private lateinit var scanner: DecoratedBarcodeView
    /**
     * Flipped on every torch tap and used to choose between setTorchOn and setTorchOff.
     */
    private var torch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_scanner)
        scanner = findViewById(R.id.qr_camera)
        // Pads only the toolbar by the system-bar and cutout insets so its buttons clear the
        // status bar and notch; bottom padding stays zero.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.qr_toolbar)) { topBar, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            topBar.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = 0)
            insets
        }
        findViewById<ImageButton>(R.id.qr_close).setOnClickListener { finish() }
        val torchButton = findViewById<ImageButton>(R.id.qr_torch)
        // Hidden on devices without a flash, so the torch listener runs only where a flash exists.
        torchButton.isVisible = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        torchButton.setOnClickListener {
            torch = !torch
            if (torch) scanner.setTorchOn() else scanner.setTorchOff()
            torchButton.isSelected = torch
            // The description names the action of the next tap, so it reads as "off" while the
            // torch is on.
            torchButton.contentDescription =
                getString(if (torch) R.string.qr_torch_off else R.string.qr_torch_on)
        }

        // Replaces the library's message-and-exit path so the caller gets a flagged cancel result,
        // which QrScannerModule turns into CAMERA_UNAVAILABLE.
        capture = object : CaptureManager(this, scanner) {
            override fun displayFrameworkBugMessageAndExit(message: String) {
                Log.e("QrScanner", "Camera initialization failed: $message")
                setResult(
                    RESULT_CANCELED,
                    Intent().putExtra(CAMERA_ERROR, true)
                )
                closeAndFinish()
            }
        }
        capture.initializeFromIntent(intent, savedInstanceState)
        // Without the library's own dialog, a denial returns through the MISSING_CAMERA_PERMISSION
        // extra that QrScannerModule checks.
        capture.setShowMissingCameraPermissionDialog(false)
        capture.decode()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        // The manager is paused before the superclass call; onDestroy keeps the same order.
        capture.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        capture.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The scanner view gets the first claim on key events, and unhandled keys fall through to the
     * Activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        scanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

    companion object {
        const val CAMERA_ERROR = "123gpt.camera-error"
    }
}
