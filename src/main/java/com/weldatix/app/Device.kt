/*
 * Holds a device's identity and settings, and supplies shared screen-sampling and frame-pacing
 * logic for subclasses, which implement the ID, config and setup steps. The four Calc*Rectangles
 * methods lay out sampling rectangles along the right, top, left and bottom edges of a scan area
 * into one array. Each returns the next free index, so calls can be chained around the frame.
 * getColorFromPixelRegion averages one such rectangle over the frame held in Capture's byte
 * buffer, after finding and caching the height of dark bands at the buffer's top and bottom.
 * InitFrameRateVars sets up the pacing state, and CheckAndSleepFrameDelay is then called once per
 * frame to hold framesPerSecond.
 */
package com.weldatix.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Log

abstract class Device {

    abstract fun setRealDeviceID(overrideDeviceID: String)
    abstract fun setDeviceID()

    var deviceID: String = ""
    var InternalDeviceID: String = ""
    var InternalNetworkMAC: String = ""
    var deviceName: String = ""
    var DeviceVersion: String = ""
    var deviceType: DeviceType = DeviceType.UnknownDevice
    var IPAddress: String = ""
    var configFile: String = BASENAME

    var menuID: Int = -1

    var rectScanPixels: Array<Rect?> = arrayOfNulls<Rect>(1)
    var iOutPixels: IntArray? = null
    var timeTakenms: Long = 0

    var useDevice: Boolean = false
    var IsRemoteConfigLoaded: Boolean = false
    var IsOnline: Boolean = false
    var maxBrightnessPercent: UByte = 0u
    var minimumLuminosityPercent: UByte = 0u

    // Traffic Cop
    var mFramesPerSec: Int = 0
    /**
     * Millisecond within the second (0 to 999) at which the previous frame was released.
     */
    var mLastMilliSec: Long = 0
    var mLastSecond: Long = 0

    val MinFrameDelay: Int = 10
    val MaxFrameDelay: Int = 1000
    val StepFrameDelay: Int = 10
    val StepFramesPerSecond: Int = 2

    var frameLength: UByte = 10u
    var frameDelay: Int = 60
    /**
     * Target rate for CheckAndSleepFrameDelay. It is copied into mFrameTimeMs only by
     * InitFrameRateVars and at each new second, so a change takes effect within about a second.
     */
    var framesPerSecond: Int = 10

    var maxFramesPerSecond: UByte = 30u
    /**
     * Depth of each edge strip as a percentage of the scan width (left and right) or the scan
     * height (top and bottom), used unless a call passes a non-zero iIntoImagePx.
     */
    var innerSizePercent: UByte = 15u
    /**
     * Threshold that the running R, G and B byte total in the dark-band scans of
     * getColorFromPixelRegion must exceed before a row counts as picture.
     */
    var BorderThreshold: UInt = 1024u

    var colorBoostPercent: UByte = 20u
    var colorBoostPercentMin: UByte = 20u
    var colorRedPercent: UByte = 100u
    var colorGreenPercent: UByte = 100u
    var colorBluePercent: UByte = 100u
    var valueGainPercent: Int = 100

    /**
     * The frame time of the default framesPerSecond.
     */
    var mFrameTimeMs: Int = (1000 / framesPerSecond)

    /**
     * Runs after every Device property initializer above and before any subclass property
     * initializer. initClass therefore sees Device's defaults and can override them, but subclass
     * properties are not yet set when it runs.
     */
    init {
        deviceType = DeviceType.UnknownDevice
        deviceName = "Unknown device"
        initClass()
    }

    companion object Static {
        /**
         * Default for configFile. It is readable everywhere but assignable only from within Device
         * and its companion.
         */
        var BASENAME = "com.weldatix.app.device."
            private set
        private val TAG = Device::class.qualifiedName
    }

    abstract fun LoadConfig()
    abstract fun SaveConfig()

    abstract fun prepareClass()
    abstract fun initClass()

    fun CalcCorners(PixelTotal: Int) {
        // Allocates a fresh zero-filled array of PixelTotal entries, replacing any previous one. A
        // negative PixelTotal throws.
        iOutPixels = IntArray(PixelTotal)
        Log.v(TAG, "CalcCorners: " + iOutPixels)
    }

    fun InitFrameRateVars() {
        // framesPerSecond of 0 throws ArithmeticException here and in CheckAndSleepFrameDelay.
        mFrameTimeMs = (1000 / framesPerSecond)
        // Whole seconds and the millisecond within the second are stored separately; within one
        // second CheckAndSleepFrameDelay compares only the millisecond part.
        mLastSecond = System.currentTimeMillis() / 1000
        mLastMilliSec = System.currentTimeMillis() % 1000
        mFramesPerSec = 0
    }

    // Rate Limiter
    fun CheckAndSleepFrameDelay() {
        val lCurrentSecond = System.currentTimeMillis() / 1000
        val lCurrentMillSecond = System.currentTimeMillis() % 1000
        // Example: framesPerSecond 10 gives mFrameTimeMs 100. If the last frame ended at 200 ms
        // and it is now 230 ms, lMillSecondsDone is 30 and this frame sleeps 70 ms.
        val lMillSecondsDone = lCurrentMillSecond - mLastMilliSec

        // At a new wall-clock second the counter restarts and mFrameTimeMs picks up any change to
        // framesPerSecond. This frame is not delayed.
        if (lCurrentSecond != mLastSecond) {
            Log.i(TAG, "CheckFrameRateDelay: Framerate send: " + mFramesPerSec + " - Target: " + deviceName)
            mLastSecond = System.currentTimeMillis() / 1000
            mLastMilliSec = System.currentTimeMillis() % 1000
            mFramesPerSec = 0
            mFrameTimeMs = (1000 / framesPerSecond)
        } else {
            if (lMillSecondsDone < mFrameTimeMs) {
                // Wait for the next frame
                Thread.sleep((mFrameTimeMs - lMillSecondsDone).toLong())
                Log.v(TAG, "CheckAndSleepFrameDelay Sleep: " + framesPerSecond + " / " + mFrameTimeMs + "/" + (mFrameTimeMs - lMillSecondsDone) + " ms")
            } else {
                Log.v(TAG, "CheckAndSleepFrameDelay NoSleep: " + framesPerSecond + " / " + mFrameTimeMs + "/" + lMillSecondsDone + " ms")
            }

            // Taken after any sleep, so the next interval is measured from when this frame was
            // released, not from when it arrived.
            mLastMilliSec = System.currentTimeMillis() % 1000
            // Counts frames in the current second for the log line printed at the next second
            // change.
            mFramesPerSec++
        }
    }


    /**
     * Writes PixelVert rectangles down the right edge, starting at rectPixels[iOffset], and
     * returns iOffset plus PixelVert. Each rectangle is iScanHeight / PixelVert tall by integer
     * division, so leftover rows at the bottom stay uncovered: 300 px over 7 gives 42 px each and
     * leaves 6 px. PixelVert 0 throws ArithmeticException, and rectPixels must have room for every
     * entry.
     */
    fun CalcRightRectangles(PixelVert: UByte, PixelHori: UByte, iLeftOffset: Int, iTopOffset: Int, iScanWidth: Int, iScanHeight: Int, iIntoImagePx: Int, myDirection: FlowDirection, rectPixels: Array<Rect?>, iOffset: Int): Int {
        // The strip's depth is innerSizePercent of the scan width: 400 px at 15% is 60 px. A
        // non-zero iIntoImagePx replaces it.
        var iPixelWidth = iScanWidth * innerSizePercent.toInt() / 100
        if (iIntoImagePx != 0) {
            iPixelWidth = iIntoImagePx
        }
        val iPixelHeight = (iScanHeight / (PixelVert.toInt() and 0xFF))
        var iTop: Int
        var iNewOffset = iOffset
        // Right-aligns the strip: with left offset 0, width 400 and depth 60 it spans x 340 to
        // 400.
        val iLeft = iLeftOffset + iScanWidth - iPixelWidth

        // Onscreen direction or flowdirection
        if (myDirection == FlowDirection.TopDown) {
            // TopDown writes the topmost rectangle first, and any other direction writes bottom to
            // top. The positions are the same either way; only the array order follows the flow.
            for (iLoop in 0 until (PixelVert.toInt() and 0xFF)) {
                iTop = iTopOffset + (iLoop * iPixelHeight)
                rectPixels[iNewOffset] = Rect(iLeft, iTop, iLeft + iPixelWidth, iTop + iPixelHeight)
                iNewOffset++
            }
        } else { // BottomUp highest first
            for (iLoop in (PixelVert.toInt() and 0xFF) - 1 downTo 0) {
                iTop = iTopOffset + (iLoop * iPixelHeight)
                rectPixels[iNewOffset] = Rect(iLeft, iTop, iLeft + iPixelWidth, iTop + iPixelHeight)
                iNewOffset++
            }
        }
        return iNewOffset
    }

    /**
     * Lays out PixelHori rectangles across the top edge, starting at rectPixels[iOffset], and
     * returns iOffset plus PixelHori. Each is iScanWidth / PixelHori wide by integer division and
     * innerSizePercent of iScanHeight deep, unless iIntoImagePx is non-zero. RightToLeft writes
     * the rightmost rectangle first; any other direction writes left to right.
     */
    fun CalcTopRectangles(PixelVert: UByte, PixelHori: UByte, iLeftOffset: Int, iTopOffset: Int, iScanWidth: Int, iScanHeight: Int, iIntoImagePx: Int, myDirection: FlowDirection, rectPixels: Array<Rect?>, iOffset: Int): Int {
        val iPixelWidth = (iScanWidth / (PixelHori.toInt() and 0xFF))
        var iPixelHeight = iScanHeight * innerSizePercent.toInt() / 100
        if (iIntoImagePx != 0) {
            iPixelHeight = iIntoImagePx
        }
        var iNewOffset = iOffset
        var iLeft: Int

        // Onscreen direction or flowdirection
        if (myDirection == FlowDirection.RightToLeft) {
            for (iLoop in (PixelHori.toInt() and 0xFF) - 1 downTo 0) {
                iLeft = iLeftOffset + (iLoop * iPixelWidth)
                rectPixels[iNewOffset] = Rect(iLeft, iTopOffset, iLeft + iPixelWidth, iTopOffset + iPixelHeight)
                iNewOffset++
            }
        } else { // LeftToRight lowest first
            for (iLoop in 0 until (PixelHori.toInt() and 0xFF)) {
                iLeft = iLeftOffset + (iLoop * iPixelWidth)
                rectPixels[iNewOffset] = Rect(iLeft, iTopOffset, iLeft + iPixelWidth, iTopOffset + iPixelHeight)
                iNewOffset++
            }
        }
        return iNewOffset
    }

    /**
     * Mirror of CalcRightRectangles, anchored at iLeftOffset instead of the right edge, with the
     * same sizing, ordering and returned index.
     */
    fun CalcLeftRectangles(PixelVert: UByte, PixelHori: UByte, iLeftOffset: Int, iTopOffset: Int, iScanWidth: Int, iScanHeight: Int, iIntoImagePx: Int, myDirection: FlowDirection, rectPixels: Array<Rect?>, iOffset: Int): Int {
        var iPixelWidth = iScanWidth * innerSizePercent.toInt() / 100
        if (iIntoImagePx != 0) {
            iPixelWidth = iIntoImagePx
        }
        val iPixelHeight = (iScanHeight / (PixelVert.toInt() and 0xFF))
        var iTop: Int
        var iNewOffset = iOffset

        // Onscreen direction or flowdirection
        if (myDirection == FlowDirection.TopDown) {
            for (iLoop in 0 until (PixelVert.toInt() and 0xFF)) {
                iTop = iTopOffset + (iLoop * iPixelHeight)
                rectPixels[iNewOffset] = Rect(iLeftOffset, iTop, iLeftOffset + iPixelWidth, iTop + iPixelHeight)
                iNewOffset++
            }
        } else { // BottomUp highest first
            for (iLoop in (PixelVert.toInt() and 0xFF) - 1 downTo 0) {
                iTop = iTopOffset + (iLoop * iPixelHeight)
                rectPixels[iNewOffset] = Rect(iLeftOffset, iTop, iLeftOffset + iPixelWidth, iTop + iPixelHeight)
                iNewOffset++
            }
        }

        return iNewOffset
    }

    /**
     * Mirror of CalcTopRectangles along the bottom edge, with the same sizing, ordering and
     * returned index.
     */
    fun CalcBottomRectangles(PixelVert: UByte, PixelHori: UByte, iLeftOffset: Int, iTopOffset: Int, iScanWidth: Int, iScanHeight: Int, iIntoImagePx: Int, myDirection: FlowDirection, rectPixels: Array<Rect?>, iOffset: Int): Int {
        val iPixelWidth = (iScanWidth / (PixelHori.toInt() and 0xFF))
        var iPixelHeight = iScanHeight * innerSizePercent.toInt() / 100
        if (iIntoImagePx != 0) {
            iPixelHeight = iIntoImagePx
        }
        var iNewOffset = iOffset
        var iLeft: Int
        // Bottom-aligns the strip: with top offset 0, height 300 and depth 45 (15%) it spans y 255
        // to 300.
        val iTop = iTopOffset + iScanHeight - iPixelHeight

        // Onscreen direction or flowdirection
        if (myDirection == FlowDirection.RightToLeft) {
            for (iLoop in (PixelHori.toInt() and 0xFF) - 1 downTo 0) {
                iLeft = iLeftOffset + (iLoop * iPixelWidth)
                rectPixels[iNewOffset] = Rect(iLeft, iTop, iLeft + iPixelWidth, iTop + iPixelHeight)
                iNewOffset++
            }
        } else { // LeftToRight lowest first
            for (iLoop in 0 until (PixelHori.toInt() and 0xFF)) {
                iLeft = iLeftOffset + (iLoop * iPixelWidth)
                rectPixels[iNewOffset] = Rect(iLeft, iTop, iLeft + iPixelWidth, iTop + iPixelHeight)
                iNewOffset++
            }
        }
        return iNewOffset
    }

    /**
     * Averages the red, green and blue bytes, the first three of each 4-byte pixel in
     * Capture.MBuffer, over myRect and returns the result as an opaque colour. Any exception is
     * logged and the sums gathered so far are still averaged. A failure mid-scan therefore gives a
     * partial average, and a failure before any pixel gives black.
     */
    fun getColorFromPixelRegion(myBitmap: Bitmap, myRect: Rect?): Int {

        var iRedTotal: UInt = 0u
        var iGreenTotal: UInt = 0u
        var iBlueTotal: UInt = 0u
        var iPixelCount: UInt = 0u
        var iBytes = 0

        try {
            val iYEnd = Capture.MBufHeight - 1

            if(myRect==null){
                // Thrown so that the catch below handles a null region like any other failure,
                // which gives black.
                throw NullPointerException()
            }

            var iPixelYStart = myRect.top // Start
            var iPixelYEnd = myRect.bottom

            //  "Magic" detect black lines
            if (Capture.MBufBlackLinesTop == -1) { // Only if not detected yet
                // Covers the first 20% of rows, for example rows 0 to 215 of 1080. iTester is not
                // reset between rows, so the row recorded is the first at which the running total
                // from the top exceeds BorderThreshold.
                var iTester: UInt = 0u
                val iMaxLineScan = (Capture.MBufHeight * 0.2)
                for (iByteYCount in 0 until iMaxLineScan.toInt()) {
                    // iBytes runs on from 0 in steps of MBufRowStride bytes per row, so rows are
                    // read as lying back to back in the buffer.
                    for (iByteXCount in 0 until  Capture.MBufRowStride) {
                        // R, G and B count; the alpha byte of an RGBA pixel is always 255
                        if (iByteXCount % 4 != 3) iTester += Capture.MBuffer!![iBytes].toUByte().toUInt()
                        iBytes++
                    }
                    if (iTester > BorderThreshold) {
                        Capture.MBufBlackLinesTop = iByteYCount
                        break
                    }
                }

                // If the threshold is never passed, the whole 20% band counts as dark: 216 rows
                // for a 1080-row buffer.
                if(Capture.MBufBlackLinesTop==-1){
                    Capture.MBufBlackLinesTop = iMaxLineScan.toInt()
                }
                // Reset so that the averaging pass below starts at the buffer's first byte.
                iBytes = 0
            }

            if (Capture.MBufBlackLinesBottom == -1) { // Only if not detected yet
                var iTester: UInt = 0u
                val iMaxLineScan = (Capture.MBufHeight * 0.8)
                // Walks upward from the last row: iByteYCount 1080 reads row 1079, and for 1080
                // rows the scan ends at row 863. The total again accumulates across rows.
                for (iByteYCount in Capture.MBufHeight downTo iMaxLineScan.toInt()) {
                    iBytes = (iByteYCount - 1) * Capture.MBufRowStride // row above iByteYCount
                    for (iByteXCount in 0 until  Capture.MBufRowStride) {
                        // R, G and B count; the alpha byte of an RGBA pixel is always 255
                        if (iByteXCount % 4 != 3) iTester += Capture.MBuffer!![iBytes].toUByte().toUInt()
                        iBytes++
                    }
                    if (iTester > BorderThreshold) {
                        // The band height is the number of rows below the row just read, so a hit
                        // on the very last row (iByteYCount 1080) gives 0.
                        Capture.MBufBlackLinesBottom = Capture.MBufHeight - iByteYCount
                        break
                    }
                }

                if(Capture.MBufBlackLinesBottom==-1){
                    // Fallback for a 1080-row buffer is 1080 - 864 = 216.
                    Capture.MBufBlackLinesBottom = Capture.MBufHeight - iMaxLineScan.toInt()
                }

                iBytes = 0
            }

            // Only a rect that starts at row 0 is moved down by the top band height, keeping its
            // size.
            if (iPixelYStart == 0 && Capture.MBufBlackLinesTop>0) { // alleen voor de bovenste
                iPixelYStart = iPixelYStart + Capture.MBufBlackLinesTop
                iPixelYEnd = iPixelYEnd + Capture.MBufBlackLinesTop
            }

            // This check sees the already shifted values, so a rect spanning 0 to MBufHeight is
            // moved only by the top band.
            if (iPixelYEnd == Capture.MBufHeight&& Capture.MBufBlackLinesBottom>0) { // alleen voor de onderste
                iPixelYStart = iPixelYStart - Capture.MBufBlackLinesBottom
                iPixelYEnd = iPixelYEnd - Capture.MBufBlackLinesBottom
            }

            val iYHeight = iPixelYEnd - iPixelYStart
            val iXWidth = myRect.right - myRect.left
            // Every visited row advances iBytes by exactly MBufWidth * 4 bytes, whether or not it
            // lies inside the region. This pass therefore steps rows by width times four, not by
            // MBufRowStride.
            for (iByteYCount in 0 until iYEnd) {

                // Example: a rect from x 10 to 20 skips 40 bytes, sums 10 pixels over 40 bytes,
                // then skips (MBufWidth - 20) * 4 bytes to reach the next row.
                if(iByteYCount in iPixelYStart until iPixelYEnd){
                    // Spring naar de juiste positie
                    if(myRect.left > 0){
                        iBytes += myRect.left * 4
                    }
                    for (iByteXCount in myRect.left until myRect.right) {
                        iRedTotal += Capture.MBuffer!![iBytes].toUByte().toUInt()
                        iGreenTotal += Capture.MBuffer!![iBytes + 1].toUByte().toUInt()
                        iBlueTotal += Capture.MBuffer!![iBytes + 2].toUByte().toUInt()
                        iPixelCount++
                        iBytes += 4
                    }
                    iBytes += ((Capture.MBufWidth  - myRect.left - iXWidth  ) * 4)
                }else{
                    iBytes += Capture.MBufWidth * 4
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "getColorFromPixelRegion Exception " + ex.message)
        }

        // A total is zero whenever iPixelCount is zero, so this guard also keeps the division from
        // running on zero pixels. Example: reds of 30, 60 and 90 over 3 pixels give 60.
        var iRedTotalAvg = if (iRedTotal > 0u) (iRedTotal / iPixelCount) else 0u
        var iGreenTotalAvg = if (iGreenTotal > 0u) (iGreenTotal / iPixelCount) else 0u
        var iBlueTotalAvg = if (iBlueTotal > 0u) (iBlueTotal / iPixelCount) else 0u

        // Cap values
        if (iRedTotalAvg > 255u) iRedTotalAvg = 255u
        if (iGreenTotalAvg > 255u) iGreenTotalAvg = 255u
        if (iBlueTotalAvg > 255u) iBlueTotalAvg = 255u

        // Alpha is fixed at 255, so an empty or failed region yields opaque black rather than a
        // transparent colour.
        return Color.argb(255, iRedTotalAvg.toInt(), iGreenTotalAvg.toInt(), iBlueTotalAvg.toInt())
    }

}
