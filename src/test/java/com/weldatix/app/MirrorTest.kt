/*
 * End-to-end tests of screen mirroring, run with native graphics. A granted capture starts
 * CaptureService, and the test draws a frame with a different colour on each edge into the virtual
 * display's surface. Two controllers with different LED layouts must each receive every LED in the
 * colour of the edge it faces. Switching mirroring off stops the service, invalidates the surface
 * and closes the controllers' TCP connections. The other tests check that black letterbox rows are
 * skipped when sampling, and that a saved mirror state requests capture at start while a refusal
 * starts nothing.
 */
package com.weldatix.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.hardware.display.VirtualDisplay
import android.widget.ImageButton
import android.widget.Switch
import com.weldatix.app.Harness.CONTROLLER_1
import com.weldatix.app.Harness.CONTROLLER_2
import com.weldatix.app.globals.Static
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MirrorTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.reset()

    // Edge colours whose red equals their blue: this host's surface hands back B,G,R,A, a device R,G,B,A
    private val left = Color.rgb(255, 0, 255)
    private val top = Color.rgb(0, 255, 0)
    private val right = Color.rgb(255, 255, 255)
    private val bottom = Color.rgb(80, 160, 80)

    /** Each edge in its own colour, deeper than the LEDs' scan strips; black inside. */
    private fun drawScreen(canvas: Canvas) {
        val paint = Paint()
        canvas.drawColor(Color.BLACK)
        // The bands are drawn left, right, top, bottom, so the 25-row top and bottom bands paint
        // over the corners of the 32-column side bands.
        paint.color = left; canvas.drawRect(0f, 0f, 32f, 240f, paint)
        paint.color = right; canvas.drawRect(288f, 0f, 320f, 240f, paint)
        paint.color = top; canvas.drawRect(0f, 0f, 320f, 25f, paint)
        paint.color = bottom; canvas.drawRect(0f, 215f, 320f, 240f, paint)
    }

    /**
     * Compares colours as six hex digits, dropping alpha.
     */
    private fun hex(color: Int) = "%06x".format(color and 0xFFFFFF)

    /**
     * The LEDs of a frame the stand-in printed, side by side in strip order; the first and last LED
     * of the left and right sides scan the corners, which the top and bottom bands share.
     */
    private fun assertEdgeColours(frame: String, sides: List<Pair<Int, Int>>, vertical: Int) {
        // The frame line lists LED colours after leds=, separated by commas. Their count must
        // equal the sum of all sides' LEDs.
        val leds = frame.substringAfter("leds=").split(",")
        assertEquals(sides.sumOf { it.second }, leds.size)
        var at = 0
        for ((color, count) in sides) {
            // On the vertical sides, the first and last LED are skipped because they sample
            // corners where the top or bottom colour wins. For example, with vertical 8, LEDs 1 to
            // 6 of the side must match.
            val inner = if (count == vertical) 1 until count - 1 else 0 until count
            for (i in inner) assertEquals("LED ${at + i} of $frame", hex(color), leds[at + i])
            at += count
        }
    }

    private fun mirrorSwitch(activity: MainActivity) = activity.findViewById<Switch>(R.id.item_switchMirror)

    @Test
    fun grantedCaptureSendsEveryLedItsEdgeColourUntilSwitchedOff() {
        Harness.settings(mirrorSupport = true)
        val leftClock = Harness.controller(CONTROLLER_1, "0007", "Left", "WeldaTix_Pc_Controller",
            "--vertical", "8", "--horizontal", "16", "--direction", LedSetups.Left_Clock_bottom_left_up.id.toString())
        val topClock = Harness.controller(CONTROLLER_2, "0006", "Top", "WeldaTix_Pc_Controller",
            "--vertical", "6", "--horizontal", "10", "--direction", LedSetups.Top_Clock_top_left_right.id.toString())
        val activity = Harness.startApp().get()
        Harness.waitUntil { Static.GDeviceList.size == 2 && Static.GDeviceList.all { it.IsOnline } }
        for (name in listOf("Left", "Top")) {
            // Each device's feature switch turns on useDevice so that the device takes part in
            // mirroring.
            Harness.row(activity, name).findViewById<Switch>(R.id.item_switchFeature).performClick()
        }

        mirrorSwitch(activity).performClick()
        // Clicking mirror requests capture permission, and the grant from Harness is fed back as
        // the result of that request.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Harness.screenCaptureGrant())
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CaptureService.ACTION_ENABLE_CAPTURE, start.action)
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and given its start command directly.
        val service = Robolectric.buildService(CaptureService::class.java, start).create().startCommand(0, 1)
        val configFile = activity.getSharedPreferences(Static.GConfigFile, Context.MODE_PRIVATE)
        assertTrue(configFile.getBoolean("gbWeldatixEnabled", false))

        // the service's worker thread starts the capture; the display draws a frame into its surface
        val capture = CaptureService::class.java.getDeclaredField("capture").apply { isAccessible = true }.get(service.get())
        val displayField = Capture::class.java.getDeclaredField("display").apply { isAccessible = true }
        Harness.waitUntil { displayField.get(capture) != null }
        val surface = (displayField.get(capture) as VirtualDisplay).surface
        fun drawFrame() {
            // Drawing on a hardware canvas and posting it renders into the ImageReader's surface,
            // which fires the image callback.
            val canvas = surface.lockHardwareCanvas()
            drawScreen(canvas)
            surface.unlockCanvasAndPost(canvas)
        }
        drawFrame()

        // Each controller prints one FRAME line per frame it receives, and the first of these is
        // checked.
        Harness.waitUntil { leftClock.count("FRAME") >= 1 && topClock.count("FRAME") >= 1 }
        assertEdgeColours(leftClock.lines.first { it.startsWith("FRAME") },
            listOf(left to 8, top to 16, right to 8, bottom to 16), vertical = 8)
        assertEdgeColours(topClock.lines.first { it.startsWith("FRAME") },
            listOf(top to 10, right to 6, bottom to 10, left to 6), vertical = 6)
        Harness.waitUntil {
            val shown = activity.findViewById<ImageButton>(R.id.item_mirrorButton).drawable
            // Pixel (5, 120) lies in the left band and (160, 120) in the black middle, so the
            // mirror button must be showing the captured frame.
            shown is BitmapDrawable && shown.bitmap.getPixel(5, 120) == left && shown.bitmap.getPixel(160, 120) == Color.BLACK
        }
        // frames go on while a device page replaces the list
        Harness.row(activity, "Left").performClick()
        Harness.idle()
        drawFrame()
        Harness.waitUntil { leftClock.count("FRAME") >= 2 }
        activity.onBackPressed()

        mirrorSwitch(activity).performClick()
        // Switching off stops CaptureService. Destroying it must release the virtual display,
        // which leaves its surface invalid, and close both controllers' TCP connections.
        assertEquals(CaptureService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        service.destroy()
        Harness.idle()
        assertFalse(surface.isValid)
        Harness.waitUntil { leftClock.count("TCP connection closed") == 1 && topClock.count("TCP connection closed") == 1 }
        // RestarterBroadcastReceiver must have logged the grant's result code.
        assertTrue(ShadowLog.getLogsForTag(RestarterBroadcastReceiver::class.qualifiedName).any { it.msg == "onReceive: EXTRA_RESULT_CODE = ${Activity.RESULT_OK}" })
        // The saved mirror flag returns to false, and a later click starts capture again.
        assertFalse(configFile.getBoolean("gbWeldatixEnabled", true))
        mirrorSwitch(activity).performClick()
        assertEquals(CaptureService.ACTION_ENABLE_CAPTURE, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
    }

    @Test
    fun letterboxBarsAreSkippedByTheTopAndBottomLeds() {
        // 20 black rows above the picture and 40 below it
        val picture = Color.rgb(200, 100, 50)
        // A row stride of 1280 is 320 pixels of 4 bytes each, with no padding.
        Capture.MBufWidth = 320; Capture.MBufHeight = 240; Capture.MBufRowStride = 1280
        Capture.MBuffer = ByteArray(1280 * 240) { i ->
            val row = i / 1280
            // Black rows set only the alpha byte. Picture rows repeat the bytes R, G, B, A of the
            // picture colour.
            if (row < 20 || row >= 200) (if (i % 4 == 3) 255 else 0).toByte()
            else byteArrayOf(200.toByte(), 100, 50, 255.toByte())[i % 4]
        }
        // Setting these to -1 makes the device detect the black rows again from this buffer.
        Capture.MBufBlackLinesTop = -1
        Capture.MBufBlackLinesBottom = -1
        val device = DeviceWeldaTix()
        // The bitmap passed in is blank, and the top region (rows 0 to 9) and the bottom region
        // (rows 230 to 239) lie inside the black bars. Both must still give the picture colour.
        val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        assertEquals(hex(picture), hex(device.getColorFromPixelRegion(frame, Rect(0, 0, 32, 10))))
        assertEquals(hex(picture), hex(device.getColorFromPixelRegion(frame, Rect(0, 230, 32, 240))))
    }

    @Test
    fun savedMirrorStateAsksForCaptureAtStartAndARefusalStartsNothing() {
        Harness.settings(mirrorSupport = true)
        // The saved gbWeldatixEnabled flag makes startup turn mirroring on and request capture
        // without any click.
        RuntimeEnvironment.getApplication().getSharedPreferences(Static.GConfigFile, Context.MODE_PRIVATE).edit()
            .putBoolean("gbWeldatixEnabled", true).commit()
        val activity = Harness.startApp().get()
        assertTrue(Static.GbMirrorEnabled)

        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled request with no data must show the Projection failed toast and start no
        // service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Projection failed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }
}
