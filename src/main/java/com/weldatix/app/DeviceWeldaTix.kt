/*
 * Keeps the settings of one networked LED controller and streams screen colours to it over TCP.
 * Settings come from three places: built-in defaults, a per-device SharedPreferences file, and a
 * JSON document fetched from the controller over HTTP, which is then saved locally. Any change to
 * the side lengths goes through CalcTotalPixels, which rebuilds the screen scan rectangles in the
 * order chosen by _flexSetupPort1. At run time connect() opens the socket, processLedData()
 * samples one colour per rectangle from the captured bitmap into iOutPixels, and sendLedData()
 * frames those colours with a header and CRC and writes them out.
 */
package com.weldatix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.Log

import com.weldatix.app.globals.CRC

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import java.net.URL

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

class DeviceWeldaTix : Device {
    /**
     * Null means not connected; connect() only opens a socket while this is null, and disconnect()
     * or a failed send sets it back to null.
     */
    var m_socket: Socket? = null


    /* Device specific variables */
    var weldaTixDeviceType: WeldaTixDeviceTypes = WeldaTixDeviceTypes.unknown

    var lastLedMode: Int = 0
    var TcpPort = 1337

    /**
     * LED counts along one vertical side and one horizontal side; the total pixel count is derived
     * from both.
     */
    var _pixelVert: UByte = 22u
    var _pixelHori: UByte = 40u

    /**
     * Starts at 22+22+40+40 = 124; toUByte keeps only the low 8 bits, so the sum must stay below
     * 256 to be counted correctly.
     */
    var _pixelTotalPort1: UByte = (_pixelVert + _pixelVert + _pixelHori + _pixelHori).toUByte()                  // Total number of pixels over all, auto calced
    /**
     * Holds a LedSetups id as a byte; CalcRectangles compares it with each id to pick the side and
     * direction the strip starts from.
     */
    var _flexSetupPort1: UByte = LedSetups.Left_Clock_bottom_left_up.id.toUByte()

    constructor() : super() {
        Log.i(TAG, "init")

        deviceType = DeviceType.WeldaTixController
        deviceName = "Unknown Controller"

        // initClass runs before the address is set, and no deviceID is built here, so configFile
        // stays unset until setDeviceID or setRealDeviceID runs.
        initClass()
        IPAddress = "127.0.0.1"
    }

    /**
     * Linear search returning the first type whose internalname matches exactly; any unmatched
     * name, including an empty one, gives unknown.
     */
    fun getWeldaTixDeviceTypes(szInternalName: String): WeldaTixDeviceTypes {
        for (item in WeldaTixDeviceTypes.values()) {
            if (item.internalname == szInternalName) return item
        }
        return WeldaTixDeviceTypes.unknown
    }

    override fun setDeviceID() {
        // An empty override makes setRealDeviceID always build the ID from the device's own
        // fields.
        setRealDeviceID("")
    }

    /**
     * The built ID is deviceType.internalname, an underscore, then InternalDeviceID, or IPAddress
     * when that is empty, with InternalNetworkMAC appended directly with no separator. The ID also
     * names the preferences file, so changing any of these fields switches which stored settings
     * LoadConfig and SaveConfig use.
     */
    override fun setRealDeviceID(overrideDeviceID:String) {
        if (overrideDeviceID.count()>0) {
            this.deviceID = overrideDeviceID
        } else {
            //Create Unique Device ID
            this.deviceID = deviceType.internalname + "_"
            this.deviceID += if (InternalDeviceID.count()>0) InternalDeviceID else IPAddress
            this.deviceID += if (InternalNetworkMAC.count()>0) InternalNetworkMAC else ""
        }
        Log.i(TAG, "setRealDeviceID: ${this.deviceID}")
        configFile = BASENAME + this.deviceID + ".cfg"
    }

    override fun initClass() {
        framesPerSecond = 10
        maxFramesPerSecond = 30u
        frameDelay = 60
    }

    /**
     * The rectangle array is reallocated to the current total, so it must be called again whenever
     * _pixelVert or _pixelHori changes; CalcTotalPixels does this.
     */
    override fun prepareClass() {
        rectScanPixels = arrayOfNulls(_pixelTotalPort1.toInt())

        CalcRectangles(
            0,
            0,
            CaptureService.SCREENWIDTH,
            CaptureService.SCREENHEIGHT,
            0,
            rectScanPixels
        )

        // needed for screen calculating
        CalcCorners(_pixelTotalPort1.toInt())
    }

    /**
     * Throws NullPointerException when no main activity is registered, because the preferences
     * cannot be opened without it. Missing keys fall back to the current field values, or to fixed
     * defaults for the pixel and colour settings.
     */
    override fun LoadConfig(){
            val prefs = com.weldatix.app.globals.Static.GMainActivity?.getSharedPreferences(
                configFile,
                Context.MODE_PRIVATE
            )
            Log.i(TAG, "LoadConfig: Loading $configFile for $deviceName")
            if (prefs == null) throw NullPointerException()

        InternalDeviceID = prefs.getString("InternalDeviceID", InternalDeviceID)!!
        InternalNetworkMAC = prefs.getString("InternalNetworkMAC", InternalNetworkMAC)!!
        deviceName = prefs.getString("DeviceName", deviceName)!!
        DeviceVersion = prefs.getString("DeviceVersion", DeviceVersion)!!

        IPAddress = prefs.getString("IPAddress", IPAddress)!!
        // A stored type is read only when the current type has a negative id, so a type already
        // set, for example from controller JSON, is not replaced.
        if (weldaTixDeviceType.id<0) weldaTixDeviceType = getWeldaTixDeviceTypes(prefs.getString("WeldaTixDeviceType",weldaTixDeviceType.internalname)!!)
        useDevice = prefs.getBoolean("UseDevice", false)


        // These defaults differ from the field initialisers: with no stored values the strip
        // becomes 8+8+16+16 = 48 pixels.
        _pixelVert = prefs.getInt("_pixelVert",8).toUByte()
        _pixelHori = prefs.getInt("_pixelHori",16).toUByte()
        // The setup id must be loaded before CalcTotalPixels, because the rectangle layout it
        // triggers reads _flexSetupPort1.
        _flexSetupPort1 = prefs.getInt("_flexSetupPort1",LedSetups.Left_Clock_bottom_left_up.id).toUByte()


        CalcTotalPixels()

        frameLength = prefs.getInt("FrameLength",10).toUByte()
        frameDelay = prefs.getInt("FrameDelay",60)
        framesPerSecond = prefs.getInt("FramesPerSecond",10)
        innerSizePercent = prefs.getInt("InnerSizePercent",10).toUByte()
        colorBoostPercent = prefs.getInt("ColorBoostPercent",20).toUByte()
        colorBoostPercentMin = prefs.getInt("ColorBoostPercentMin",20).toUByte()
        colorRedPercent = prefs.getInt("ColorRedPercent",100).toUByte()
        colorGreenPercent = prefs.getInt("ColorGreenPercent",100).toUByte()
        colorBluePercent = prefs.getInt("ColorBluePercent",100).toUByte()

        valueGainPercent = prefs.getInt("ValueGainPercent",100)
        maxBrightnessPercent = prefs.getInt("MaxBrightnessPercent",0).toUByte()
        minimumLuminosityPercent = prefs.getInt("MinimumLuminosityPercent",0).toUByte()
        Log.i(TAG, "LoadConfig: UseDevice $useDevice for $deviceName")

    }

    /**
     * apply() writes the file in the background, so a LoadConfig called right after reads the
     * in-memory values already edited here.
     */
    override fun SaveConfig(){
        val sharedPref =
            com.weldatix.app.globals.Static.GMainActivity?.getSharedPreferences(configFile, Context.MODE_PRIVATE)
        Log.i(TAG, "SaveConfig: Saving $configFile for $deviceName")
        if (sharedPref == null) throw NullPointerException()

        with(sharedPref.edit()) {
            putString("InternalDeviceID", InternalDeviceID)
            putString("InternalNetworkMAC", InternalNetworkMAC)
            putString("DeviceName", deviceName)
            putString("DeviceVersion", DeviceVersion)
            putString("IPAddress", IPAddress)
            putString("WeldaTixDeviceType", weldaTixDeviceType.internalname)

            putBoolean("UseDevice", useDevice)
            putInt("_pixelVert",_pixelVert.toInt())
            putInt("_pixelHori",_pixelHori.toInt())

            // The total is stored, but LoadConfig recomputes it from the two side lengths instead
            // of reading it back.
            putInt("_pixelTotalPort1",_pixelTotalPort1.toInt())
            putInt("_flexSetupPort1",_flexSetupPort1.toInt())
            putInt("FrameLength",frameLength.toInt())

            putInt("FrameDelay",frameDelay)
            putInt("FramesPerSecond",framesPerSecond)
            putInt("InnerSizePercent",innerSizePercent.toInt())
            putInt("ColorBoostPercent",colorBoostPercent.toInt())
            putInt("ColorBoostPercentMin",colorBoostPercentMin.toInt())

            putInt("ColorRedPercent",colorRedPercent.toInt())
            putInt("ColorGreenPercent",colorGreenPercent.toInt())
            putInt("ColorBluePercent",colorBluePercent.toInt())
            putInt("ValueGainPercent",valueGainPercent)
            putInt("MaxBrightnessPercent",maxBrightnessPercent.toInt())
            putInt("MinimumLuminosityPercent",minimumLuminosityPercent.toInt())
            apply()
        }
    }

    fun LoadConfigFromController() {
        Log.i(TAG, "LoadConfigFromController: ENTER $IPAddress")
        val myDevice = this

        // Runs on a GlobalScope coroutine so the blocking HTTP read stays off the UI thread; the
        // device list refresh is posted back with runOnUiThread.
        GlobalScope.launch  {
            val szUrl = "http://${myDevice.IPAddress}/getparamatersasjson"
            try {
                // Any network or read error, or an exception from SaveConfig, lands in the catch
                // below and leaves IsRemoteConfigLoaded and IsOnline unchanged.
                val szConfigFromController = URL(szUrl).readText(Charsets.UTF_8)

                if (myDevice.InitConfigFromJson(szConfigFromController)) {
                    Log.i(TAG, "${myDevice.deviceID}: LoadConfigFromController: ($szUrl) SUCCESS")
                    myDevice.SaveConfig()
                    myDevice.IsRemoteConfigLoaded = true;
                    myDevice.IsOnline = true;
                    com.weldatix.app.globals.Static.GMainActivity?.runOnUiThread {
                        com.weldatix.app.globals.Static.GMainActivity?.updateCurrentFragmentDeviceList()
                    }
                } else {
                    Log.e(TAG, "${myDevice.deviceID}: LoadConfigFromController: ($szUrl) JSON PARSE FAILED")
                    myDevice.IsRemoteConfigLoaded = false;
                }
            }
            catch (ex: Exception) {
                Log.e(TAG, "${myDevice.deviceID}: LoadConfigFromController: ($szUrl) FAILED ${ex.message}")
            }
        }
    }

    /**
     * Returns false on any exception, for example a missing key or text that is not JSON. Fields
     * assigned before the failing step keep their new values, so a failed parse can leave the
     * device partly updated.
     */
    fun InitConfigFromJson(szJson: String): Boolean {
        try {
            Log.i(TAG, "InitConfigFromJson: $IPAddress")

            val jsonObj = JSONObject(szJson)

            InternalDeviceID = jsonObj.getString("deviceid").trim()
            InternalNetworkMAC = jsonObj.getString("devicemac").trim()
            // Any unrecognised devicetype string sets the type to unknown.
            weldaTixDeviceType = getWeldaTixDeviceTypes(jsonObj.getString("devicetype").trim())

            deviceName = jsonObj.getString("devicename").trim()
            DeviceVersion = jsonObj.getString("deviceversion").trim()

            // A JSON null or absent deviceip keeps the address already set, which is the one the
            // JSON was fetched from.
            if (!jsonObj.isNull("deviceip")) this.IPAddress = jsonObj.getString("deviceip").trim()
            val szUsedIP = this.IPAddress

            // The ID must be built before LoadConfig, since it names the preferences file
            // LoadConfig reads.
            setDeviceID() //Build Device ID
            LoadConfig()

            // LoadConfig overwrote name, version and IP with stored values, so the controller's
            // values and the IP chosen above are applied again.
            deviceName = jsonObj.getString("devicename").trim()
            DeviceVersion = jsonObj.getString("deviceversion").trim()

            this.IPAddress = szUsedIP
            frameLength = jsonObj.getInt("framelength").toUByte()
            frameDelay = jsonObj.getInt("framedelay")
            // Integer division: a framedelay of 60 gives 16 frames per second, and a framedelay of
            // 0 throws ArithmeticException, which makes this method return false.
            framesPerSecond = (1000 / frameDelay)


            _pixelVert = jsonObj.getInt("vertical").toUByte()
            _pixelHori = jsonObj.getInt("horizontal").toUByte()
            _flexSetupPort1 = jsonObj.getInt("direction").toUByte()
            // Runs after both side lengths and the direction are set, because it rebuilds the
            // rectangles from all three.
            CalcTotalPixels()

            colorBoostPercent = jsonObj.getInt("colorboost").toUByte()
            colorBoostPercentMin = jsonObj.getInt("colorboostmin").toUByte()

            Log.i(TAG, "${deviceID}: InitConfigFromJson: SUCCESS $IPAddress")
            return true
        } catch (ex: Exception) {
            Log.e(TAG, "${deviceID}: InitConfigFromJson: FAILED ${ex.message}")
            return false
        }
    }

    //================================================================
    //  CONNECTION
    //================================================================
    private fun CalcTotalPixels() {
        // Computed in UInt and then truncated: 22 and 40 give 44+80 = 124, while 100 and 40 would
        // give 280, stored as 24.
        _pixelTotalPort1 = ((_pixelVert * 2u) + (_pixelHori * 2u)).toUByte()
        Log.i(TAG, "${deviceID}: CalcTotalPixels: $_pixelTotalPort1, $_pixelVert $_pixelHori ")
        prepareClass()
    }

    fun connect() {
        if (m_socket == null) {
            try {
                Log.i(TAG, "connect try $IPAddress:$TcpPort")
                // The Socket constructor connects and blocks until it succeeds or fails; on
                // failure m_socket stays null and the catch only logs.
                m_socket = Socket(IPAddress, TcpPort);
                Log.i(TAG, "connect success $IPAddress:$TcpPort")
                m_socket!!.setSendBufferSize(1024);
                // Disables Nagle buffering so each small frame is sent at once instead of being
                // held back to merge with the next one.
                m_socket!!.setTcpNoDelay(true);
                // The arguments rank connection time, latency and bandwidth; latency is given the
                // highest weight.
                m_socket!!.setPerformancePreferences(0,2,1);

                // Reached only after the socket is open and its options are set.
                InitFrameRateVars()
            } catch (ex: Exception) {
                Log.e(TAG, "EXCEPTION while connect to $IPAddress with err ${ex.cause} ")
            }

            if (m_socket != null) {
                Log.i(TAG, "Connected to $IPAddress:$TcpPort")
            } else {
                Log.i(TAG, "FAILED to connect to $IPAddress:$TcpPort")
            }
        } else {
            Log.v(TAG, "Already connected to $IPAddress:$TcpPort")
        }
    }

    @Throws(IOException::class)
    fun disconnect() {
        // The field is cleared after closing so the next connect() opens a new socket instead of
        // reporting one that is already connected.
        if (m_socket != null) {
            m_socket!!.close();
            m_socket = null;
        }
    }

    //================================================================
    //  LED TO/FROM BITMAP CALC
    //================================================================
    fun processLedData():Boolean {
        // Returns false when there is no captured bitmap or sampling throws; true means every
        // rectangle was sampled into iOutPixels.
        if (Capture.mBitmap != null) {
            //Generate Outbound Bytes
            try {
                val time = System.currentTimeMillis()
                for (i in 0 until _pixelTotalPort1.toInt()) {
                    // When iOutPixels is null the loop writes nothing, yet the method still
                    // returns true.
                    if (iOutPixels != null)
                    iOutPixels!![i] = getColorFromPixelRegion(Capture.mBitmap!!, rectScanPixels[i])
                }

                // Records how long sampling all rectangles took, in milliseconds.
                timeTakenms = System.currentTimeMillis() - time
                return true
            } catch (ex: Exception) {
                Log.e(TAG, "${deviceID}: calcLedData Exception: ${ex.message}")
            }
        }
        return false
    }

    /**
     * Does nothing when not connected. The frame is an 8-byte header followed by four bytes per
     * pixel, so 124 pixels give 8 + 496 = 504 bytes, matching outboundTcpLength.
     */
    fun sendLedData() {
        val bPixelStart = 0.toByte()
        if (m_socket != null) {
            var receiver = BufferedReader(InputStreamReader(m_socket!!.inputStream))
            val networkDataOutput = DataOutputStream(m_socket!!.outputStream)
            val outboundTcpLength = (_pixelTotalPort1 * 4u) + TCP_HEAD_LEN.toUInt()
            // Header bytes: zero, three fixed marker bytes, the pixel count, the start pixel
            // index, then two slots filled in below (byte 6 and byte 7).
            val fluxemessage = mutableListOf<Byte>(0, 0xFF.toByte(), 0x13, 0x37, ((_pixelTotalPort1).toByte()), bPixelStart, 0, 0)
            for (i in 0..(_pixelTotalPort1.toInt() - 1)) {
                // Each pixel is a zero byte followed by red, green and blue; values above 127
                // become negative Kotlin bytes but keep the same 8 bits on the wire.
                var bData : MutableList<Byte> = mutableListOf(0, Color.red(iOutPixels!![i]).toByte(), Color.green(iOutPixels!![i]).toByte(), Color.blue(iOutPixels!![i]).toByte())
                for (byte in bData) {
                    fluxemessage.add(byte)
                }
            }
            fluxemessage[6] = 1
            // The CRC is computed after byte 6 is set and while byte 7 is still zero, so both the
            // sender and the CRC see the same bytes; calc order matters here.
            fluxemessage[7] = CRC.crc_8(
                fluxemessage.toByteArray().toUByteArray(),
                outboundTcpLength.toInt(),
                TCP_HEAD_LEN
            ).toByte()

            try {
                //Send data to controller
                networkDataOutput.write(fluxemessage.toByteArray())
                networkDataOutput.flush()

                Log.v(TAG, "${deviceID}: sendLedData success for $_pixelTotalPort1 Pixels,CRC: ${Integer.toHexString(fluxemessage[7].toInt() and 0xff)}")
            } catch (e: Exception) {
                Log.i(TAG, "${deviceID}: sendLedData failed with err ${e.message}")
                // A failed write drops the socket, so a later connect() opens a new one.
                disconnect()
            }
        }
    }

    // Fills the scan rectangles side by side, starting at the side and direction given by _flexSetupPort1
    fun CalcRectangles(
        iLeftOffset: Int,
        iTopOffset: Int,
        iScanWidth: Int,
        iScanHeight: Int,
        iIntoImagePx: Int,
        rectPixels: Array<Rect?>
    ) {
        // Each Calc*Rectangles call fills rectangles from index iOffset onward and returns the
        // next free index; later sides are filled only while indices remain below the total.
        var iOffset = 0
        // In the four Cclock setups the sides go right bottom-up, top right-to-left, left
        // top-down, bottom left-to-right, starting at the named side; the four Clock setups go the
        // other way round. A setup id that matches no branch leaves every rectangle null.
        if (_flexSetupPort1.toInt() == LedSetups.Right_Cclock_bottom_right_up.id) {
            iOffset = CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
            // The last side's returned index is not needed, since no side follows it.
            if (_pixelTotalPort1.toInt() > iOffset) CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
        } else if (_flexSetupPort1.toInt() == LedSetups.Top_Cclock_top_right_left.id) {
            iOffset = CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
        } else if (_flexSetupPort1.toInt() == LedSetups.Left_Cclock_top_left_down.id) {
            iOffset = CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
        } else if (_flexSetupPort1.toInt() == LedSetups.Bottom_Cclock_bottom_left_right.id) {
            iOffset = CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
        } else if (_flexSetupPort1.toInt() == LedSetups.Right_Clock_top_right_down.id) {
            iOffset = CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
        } else if (_flexSetupPort1.toInt() == LedSetups.Top_Clock_top_left_right.id) {
            iOffset = CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
        } else if (_flexSetupPort1.toInt() == LedSetups.Left_Clock_bottom_left_up.id) {
            iOffset = CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
        } else if (_flexSetupPort1.toInt() == LedSetups.Bottom_Clock_bottom_right_left.id) {
            iOffset = CalcBottomRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.RightToLeft, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcLeftRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.BottomUp, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) iOffset = CalcTopRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.LeftToRight, rectPixels, iOffset)
            if (_pixelTotalPort1.toInt() > iOffset) CalcRightRectangles(_pixelVert, _pixelHori, iLeftOffset, iTopOffset, iScanWidth, iScanHeight, iIntoImagePx, FlowDirection.TopDown, rectPixels, iOffset)
        }
    }

    companion object Static {
        /**
         * Must equal the eight header bytes that sendLedData places before the pixel data.
         */
        private var TCP_HEAD_LEN = 8
        /**
         * Logcat tag for every message from this class, taken from the class's fully qualified
         * name.
         */
        private val TAG = DeviceWeldaTix::class.qualifiedName
        var client = OkHttpClient()
    }
}
