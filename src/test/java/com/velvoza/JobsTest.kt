/*
 * Drives the bridge modules and the scanner screen under Robolectric, one fresh Host per test, and
 * checks the line each promise settles with. Tests go through Host.command and Host.scan, which
 * idle the main looper and return the next settled line, or call the module directly and then read
 * Host.settled. Camera features and permissions are changed on the shared application shadows
 * between scans, so the order of steps within a test matters.
 */
package com.velvoza

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val host = Host()

    @Test
    fun p2pCommandResolvesWithTheNativeReplyAndRejectsWhatItThrows() {
        // The input starts with a space, yet the reply holds the parsed object.
        assertEquals(
            "resolved: {\"ok\":true,\"package\":\"com.velvoza\",\"command\":{\"op\":\"ping\"}}",
            host.command(" {\"op\":\"ping\"}")
        )
        // Text that is not a JSON object rejects with code p2p_native and the exception's text.
        assertEquals(
            "rejected p2p_native: java.lang.IllegalArgumentException: command is not a JSON object",
            host.command("ping")
        )
    }

    @Test
    fun scanResolvesTheCodeReadThenNullWhenClosed() {
        assertEquals("resolved: hello", host.scan { showCode(it, "hello") })
        // A second scan after a finished one is accepted; closing the screen resolves with null
        // rather than rejecting.
        assertEquals("resolved: null", host.scan { it.findViewById<View>(R.id.qr_close).performClick() })
    }

    @Test
    fun scanRejectsADeniedPermissionAndACameraThatFails() {
        shadowOf(host.app).denyPermissions(CAMERA)
        // The denial is delivered by hand, using the request code and permissions that the screen
        // last asked for.
        val denied = host.scan { screen ->
            val request = shadowOf(screen).lastRequestedPermission
            @Suppress("DEPRECATION")
            screen.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED)
            )
        }
        assertEquals("rejected CAMERA_PERMISSION_DENIED: Camera permission denied", denied)
        shadowOf(host.app).grantPermissions(CAMERA)
        ShadowCamera.clearCameraInfo()
        // With no camera info registered, the camera cannot open and the screen finishes by
        // itself; waitFor idles until it does.
        val failed = host.scan { screen -> waitFor("the camera error") { screen.isFinishing } }
        assertEquals("rejected CAMERA_UNAVAILABLE: Camera could not be opened", failed)
        // A failed camera ends the scan without leaving an alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun scanRefusesWhileBusyWithoutCameraOrActivityAndWhenInvalidated() {
        host.scanner.scan(host.promise("first"))
        // The first promise is still pending, so only the second one settles here.
        host.scanner.scan(host.promise("second"))
        assertEquals("rejected SCAN_BUSY: A scan is already in progress", host.settled())
        host.scanner.invalidate()
        // Invalidating settles the pending first scan.
        assertEquals("rejected SCAN_UNAVAILABLE: Scanner bridge was destroyed", host.settled())
        // Clears the first scan's launch so that Host.scan does not mistake it for a new request.
        shadowOf(host.activity).clearNextStartedActivities()
        shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        assertEquals("rejected SCAN_UNSUPPORTED: No camera available", host.scan())
        // With no foreground activity left, scan rejects before launching anything.
        host.context.onHostDestroy()
        assertEquals("rejected SCAN_UNAVAILABLE: No foreground Activity", host.scan())
    }

    @Test
    fun screenFindsItsViewsSwitchesTheTorchAndPadsTheToolbar() {
        val plain = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        // Without the flash feature the torch stays hidden.
        assertFalse(plain.findViewById<View>(R.id.qr_torch).isShown)
        shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val screen = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        for (id in listOf(R.id.qr_camera, R.id.qr_toolbar, R.id.qr_close)) {
            assertNotNull(screen.findViewById(id))
        }
        val torch = screen.findViewById<View>(R.id.qr_torch)
        assertTrue(torch.isShown)
        // The first click lights the torch and the second turns it off; the description names the
        // next action.
        for (lit in listOf(true, false)) {
            torch.performClick()
            assertEquals(lit, torch.isSelected)
            assertEquals(
                screen.getString(if (lit) R.string.qr_torch_off else R.string.qr_torch_on),
                torch.contentDescription
            )
        }
        val toolbar = screen.findViewById<View>(R.id.qr_toolbar)
        ViewCompat.dispatchApplyWindowInsets(
            toolbar,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        )
        // Insets of 1, 2, 3, 4 pad the left, top and right sides, while the bottom padding stays
        // 0.
        assertEquals(listOf(1, 2, 3, 0), with(toolbar) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
    }
}
