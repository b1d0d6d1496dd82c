package com.velvoza

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * The start: does React Native's part as host, and Android's under Robolectric, and no more.
 * Run by start.sh; each argument is one step, `p2p:<command JSON>` or `scan:<text>` (empty: close).
 * Not a test: surefire's patterns skip it.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host()
        for (step in System.getProperty(STEPS).split('\n')) {
            // limit = 2 splits only at the first colon, so a scan text or command JSON may hold
            // more colons; every step needs at least one.
            val (kind, value) = step.split(':', limit = 2)
            when (kind) {
                "p2p" -> host.command(value)
                "scan" -> host.scan { screen ->
                    if (value.isEmpty()) screen.findViewById<View>(R.id.qr_close).performClick()
                    else showCode(screen, value)
                }
                else -> println("unknown step: $step")
            }
        }
    }

    companion object {
        private const val STEPS = "velvoza.steps"

        @JvmStatic
        fun main(args: Array<String>) {
            // Values reach the Robolectric sandbox through system properties.
            System.setProperty(STEPS, args.joinToString("\n"))
            // JUnitCore goes through RobolectricTestRunner, which builds the Android sandbox that
            // run() needs; main itself runs outside it.
            val result = JUnitCore.runClasses(HostExample::class.java)
            result.failures.forEach { println(it.trace) }
            // Status 1 on any failure, including an exception thrown from a step.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** The host's side: the React context, a resumed foreground activity with a camera, the modules. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    val activity: ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val modules =
        (P2pPackage().createNativeModules(context) + QrScannerPackage().createNativeModules(context))
            .associateBy { it.name }
    /**
     * Keyed by each module's own name; a name that does not match fails the cast.
     */
    val p2p = modules["Gpt123P2p"] as P2pModule
    val scanner = modules["QrScanner"] as QrScannerModule
    /**
     * Promises may settle off the main thread, so lines are queued for settled() to wait on.
     */
    private val settled = LinkedBlockingQueue<String>()

    init {
        // Modules see a foreground activity only after the context resumes with it; otherwise scan
        // rejects with "No foreground Activity".
        context.onHostResume(activity)
        // A camera feature, a granted permission and camera 0 in ShadowCamera let a scan work; the
        // tests remove each in turn to reach the rejections.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    /** A promise that prints how the call settled and queues the same line for [settled]. */
    fun promise(call: String) = Proxy.newProxyInstance(
        Promise::class.java.classLoader, arrayOf(Promise::class.java)
    ) { _, method, args ->
        val line = if (method.name == "resolve") "resolved: ${args[0]}"
        else "rejected ${args[0]}: " +
            (args.drop(1).firstOrNull { it is String } ?: (args.last() as? Throwable)?.toString())
        // A rejection shows its code, then the first string after it or else a trailing Throwable:
        // reject("X", "msg") gives "rejected X: msg".
        println("$call -> $line")
        settled.add(line)
        // Every Promise method returns void, so the handler returns null.
        null
    } as Promise

    /** The line of the next call that settles. */
    fun settled(): String? {
        // Work posted to the paused main looper runs only when idled; poll gives null after ten
        // seconds with no settle.
        idle()
        return settled.poll(10, TimeUnit.SECONDS)
    }

    fun command(json: String): String? {
        p2p.command(json, promise("Gpt123P2p.command"))
        return settled()
    }

    /**
     * Calls scan; when it launched the screen, starts it, lets [use] work it until it finishes
     * and hands its result back to the host activity.
     */
    fun scan(use: (QrScannerActivity) -> Unit = {}): String? {
        scanner.scan(promise("QrScanner.scan"))
        idle()
        // No started activity means scan settled at once, as a rejection does.
        val request = shadowOf(activity).nextStartedActivityForResult?.intent ?: return settled()
        val screen = Robolectric.buildActivity(QrScannerActivity::class.java, request).setup()
        use(screen.get())
        idle()
        // The result is read only once the screen has finished, so use must make it finish.
        check(screen.get().isFinishing) { "the scanner screen is still open" }
        val result = shadowOf(screen.get())
        // Robolectric does not return the result by itself; this delivers it to the host activity
        // as the system would.
        shadowOf(activity).receiveResult(request, result.resultCode, result.resultIntent)
        screen.pause().stop().destroy()
        return settled()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done], for at most ten seconds. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // The sleep lets the scanner's own threads run; idle then runs what they posted to the
        // main looper.
        Thread.sleep(20)
        idle()
    }
}

/**
 * getDeclaredField sees only fields declared on owner itself, so the declaring class is passed,
 * not the runtime class.
 */
private fun field(owner: Class<*>, name: String, target: Any): Any? =
    owner.getDeclaredField(name).apply { isAccessible = true }.get(target)

/** Shows Robolectric's camera [text] as a QR code until the screen finishes. */
fun showCode(screen: QrScannerActivity, text: String) {
    val preview = screen.findViewById<DecoratedBarcodeView>(R.id.qr_camera).barcodeView
    // surfaceRect stays null until the preview has worked out the size it wants.
    waitFor("the preview size") { field(CameraPreview::class.java, "surfaceRect", preview) != null }
    val rect = field(CameraPreview::class.java, "surfaceRect", preview) as Rect
    // Robolectric's surface never changes by itself: report the size that the preview asks for.
    val holder = shadowOf(preview.getChildAt(0) as SurfaceView).fakeSurfaceHolder
    holder.callbacks.forEach { it.surfaceChanged(holder, 0, rect.width(), rect.height()) }
    waitFor("the preview") { preview.isPreviewActive }
    // The Camera is reached through the private manager of the preview's camera instance.
    val camera = (field(CameraInstance::class.java, "cameraManager", preview.cameraInstance)
        as CameraManager).camera
    val size = camera.parameters.previewSize
    val frame = nv21(text, size.width, size.height)
    // Frames are decoded asynchronously, so the same frame is fed on each pass until the screen
    // finishes after reading it.
    waitFor("the code to be read") {
        shadowOf(camera).invokePreviewCallback(frame)
        screen.isFinishing
    }
}

/** An NV21 frame: the luminance plane with the code dark on light, then neutral colour. */
private fun nv21(text: String, width: Int, height: Int): ByteArray {
    // For a 640×480 preview: side 240, the code at x 200..439 and y 120..359.
    val side = minOf(width, height) / 2
    val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
    // NV21 is width*height luma bytes, then interleaved V/U at quarter resolution, half as many
    // again: 640×480 gives 460800. 128 is no colour.
    val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
    for (y in 0 until height) for (x in 0 until width) {
        val cx = x - (width - side) / 2
        val cy = y - (height - side) / 2
        val dark = cx in 0 until side && cy in 0 until side && code[cx, cy]
        // 16 and 235 are black and white in video-range luma; 235 needs toByte because it exceeds
        // Byte's range.
        frame[y * width + x] = if (dark) 16 else 235.toByte()
    }
    return frame
}
