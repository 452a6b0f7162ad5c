/*
 * Copies each frame of a mirrored virtual display into the companion's shared fields, where other
 * classes read the latest pixels. run() builds a HandlerThread, an RGBA ImageReader and a
 * VirtualDisplay that renders into the reader's surface, and then blocks by joining that thread.
 * stop(), called from another thread, releases the display, closes the reader and quits the
 * looper, which ends the join. Every image callback runs on the capture thread. It copies the
 * plane's bytes, publishes the size, row stride and buffer, stores a cropped bitmap, posts a UI
 * refresh to the main thread and finally calls onFrame.
 */
package com.weldatix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer

/**
 * Mirrors the screen through a MediaProjection into an ImageReader of
 * CaptureService.SCREENWIDTH x SCREENHEIGHT RGBA pixels, on a thread of its own. The companion
 * holds the last frame, as a bitmap and as raw bytes, for the devices and the mirror button.
 */
class Capture(private val context: Context) {

    companion object {
        private val TAG = Capture::class.qualifiedName
        var mBitmap: Bitmap? = null
        /**
         * Milliseconds from just after an image is acquired until it is closed, covering the copy
         * into the bitmap and the shared buffer.
         */
        var timeTakenms: Long = 0
        var MBuffer: ByteArray? = null
        var MBufWidth = 0
        var MBufHeight = 0
        /**
         * Bytes per row of MBuffer, which can exceed MBufWidth * 4 when rows are padded. Anyone
         * reading the buffer must step from row to row by this value, not by the width.
         */
        var MBufRowStride = 0
        // Rows of black border at the top and bottom; -1 until Device has detected them
        var MBufBlackLinesTop = -1
        var MBufBlackLinesBottom = -1
    }

    /**
     * These hold what run() built so that stop() can tear it down. Each is null outside a capture
     * and is nulled again by stop().
     */
    private var thread: HandlerThread? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null

    /**
     * Captures until stop() is called, then returns; onFrame runs on the capture thread once per
     * frame, after the companion holds it.
     */
    fun run(projection: MediaProjection, onFrame: () -> Unit) {
        // Resetting these makes border detection run again on this capture's first frame instead
        // of reusing rows found in an earlier capture.
        MBufBlackLinesTop = -1
        MBufBlackLinesBottom = -1
        val captureThread = HandlerThread("Capture").apply { start() }
        val handler = Handler(captureThread.looper)
        val mainHandler = Handler(Looper.getMainLooper())
        // The reader can queue two images. Each callback closes its own image before returning, so
        // the queue keeps draining.
        val imageReader = ImageReader.newInstance(
            CaptureService.SCREENWIDTH, CaptureService.SCREENHEIGHT, PixelFormat.RGBA_8888, 2
        )
        imageReader.setOnImageAvailableListener({ availableReader ->
            val image = availableReader.acquireNextImage() ?: return@setOnImageAvailableListener
            val time = System.currentTimeMillis()
            val plane = image.planes[0]
            // The whole plane is copied, row padding included, so the image can be closed right
            // away and the companion keeps bytes that no longer depend on the reader.
            val bytes = ByteArray(plane.buffer.remaining())
            plane.buffer.get(bytes)
            // The width comes from the padded row. For example, 320 pixels with a 1344-byte row
            // stride and a 4-byte pixel stride give a 336-pixel-wide bitmap, which is then cropped
            // back to 320.
            val frame = Bitmap.createBitmap(
                plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888
            )
            frame.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
            MBufWidth = image.width
            MBufHeight = image.height
            MBufRowStride = plane.rowStride
            MBuffer = bytes
            // rows may be padded past the image's width: the bitmap shows only the image
            mBitmap = if (frame.width == image.width) frame else Bitmap.createBitmap(frame, 0, 0, image.width, image.height)
            image.close()
            timeTakenms = System.currentTimeMillis() - time
            mainHandler.post { MainActivity.UpdateImage() }
            onFrame()
        }, handler)
        // From SDK 34 on a callback must be registered before the virtual display is created
        projection.registerCallback(object : MediaProjection.Callback() {}, handler)
        display = projection.createVirtualDisplay(
            TAG, CaptureService.SCREENWIDTH, CaptureService.SCREENHEIGHT,
            context.resources.displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader.surface, null, handler
        )
        thread = captureThread
        reader = imageReader
        Log.i(TAG, "run: capturing into ${imageReader.width} x ${imageReader.height}")
        // Blocks the caller until stop() quits the looper, while frames are handled on the capture
        // thread in the meantime.
        captureThread.join()
    }

    fun stop() {
        display?.release()
        display = null
        reader?.close()
        reader = null
        thread?.quitSafely()
        thread = null
        Log.i(TAG, "stop: capture stopped")
    }
}
