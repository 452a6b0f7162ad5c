/*
 * Runs the whole app against two configured controllers and reports what happens instead of
 * asserting anything. It starts the launcher, then waits, with a limit of 30_000, until both
 * devices are listed and online. It prints each device with its address, internal type and online
 * flag, then draws the main screen into a PNG file. GraphicsMode NATIVE makes Robolectric render
 * real pixels, which the screenshot needs.
 */
package com.weldatix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import com.weldatix.app.globals.Static
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the LAN, a CONTROLLER and a CAM stand-in, then the launcher under
 * Robolectric. Prints the device list once both are listed and online, and a screenshot's path.
 * Not one of the tests: run it with mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @After fun tearDown() = Harness.reset()

    @Test
    fun start() {
        // The class has no @Before, so the method resets the Harness itself before configuring
        // anything.
        Harness.reset()
        Harness.controller(Harness.CONTROLLER_1, "0001", "Livingroom", "WeldaTix_Pc_Controller")
        Harness.controller(Harness.CONTROLLER_2, "0002", "Frontdoor", "WeldaTix_Cam_wr_Controller")
        val activity = Harness.startApp().get()
        // Waiting for both conditions means the printed list is complete and shows online=true for
        // each device.
        Harness.waitUntil(30_000) { Static.GDeviceList.size == 2 && Static.GDeviceList.all { it.IsOnline } }

        println("Devices:")
        for (device in Static.GDeviceList) {
            // The cast throws ClassCastException for any listed device that is not a
            // DeviceWeldaTix.
            val type = (device as DeviceWeldaTix).weldaTixDeviceType.internaltype
            println("  ${device.deviceName}  ${device.IPAddress}  $type  online=${device.IsOnline}")
        }
        val screen = activity.window.decorView
        // Measuring and laying out the decor view at exactly 480 by 800, the bitmap's size, fixes
        // what draw paints, whatever size the window has.
        screen.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        screen.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and absoluteFile makes the
        // printed path usable from anywhere.
        val png = File("target/main-screen.png").absoluteFile
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
