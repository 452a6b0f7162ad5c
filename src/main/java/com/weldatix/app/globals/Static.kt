/*
 * Keeps process-wide app state in one companion object: the main context, the current activities,
 * mirror flags, the UDP listener and a device registry held both as a map keyed by device ID and
 * as a list sorted by device name. InitApplication restores the saved devices from shared
 * preferences through AddDevice, then starts the UDP listener and marks the state loaded.
 * AddDevice, RemoveDevice and the two cleanup methods keep the map and list in step, persist
 * through SaveConfig and post navigation view changes to the main activity's UI thread.
 * GMainActivity must be set before InitApplication, because InitConfig dereferences it with !!.
 */
package com.weldatix.app.globals

import android.content.Context
import android.util.Log
import com.weldatix.app.CaptureActivity
import com.weldatix.app.Device
import com.weldatix.app.DeviceWeldaTix
import com.weldatix.app.MainActivity
import com.weldatix.app.network.UdpServerThread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Static  {

    companion object {
        /**
         * Being lateinit, reading this before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var gMainContext: Context

        private var gCaptureActivity: CaptureActivity? = null
        private var gMainActivity: MainActivity? = null

        private var gbMirrorEnabled:Boolean = false            // Is Weldatix functionality enabled
        private var gbMirrorSupportEnabled:Boolean = false

        private var mServiceStarted: Boolean = false

        private var gbLoaded:Boolean = false

        private var gUdpServer: UdpServerThread? = null

        private val TAG: String = Static::class.qualifiedName.toString()
        private var gNewFeatures: Boolean = true
        private var gConfigFile: String = "com.weldatix.app.configfile"
        private var gApplicationTitle: String = "WeldaTix TV Client"

        /**
         * The map and the list hold the same devices: the map gives lookup by deviceID and the
         * list gives order by deviceName. RemoveDevice touches only the map, so callers must also
         * remove from the list, as both cleanup methods do.
         */
        private var gDeviceMap = mutableMapOf<String, Device>()
        private var gDeviceList = mutableListOf<Device>()

        private var gUdpPortNumberWeldaTix = 1337



        /**
         * These public properties only forward to the private fields, with no checks. Assigning
         * GDeviceMap or GDeviceList replaces a whole collection, which can leave the map and list
         * out of step.
         */
        var GNewFeatures: Boolean
            get() = gNewFeatures
            set(value) {
                gNewFeatures = value
            }

        var MServiceStarted: Boolean
            get() = mServiceStarted
            set(value) { mServiceStarted = value}

        var GConfigFile: String
            get() = gConfigFile
            set(value) {
                gConfigFile = value
            }

        var GApplicationTitle: String
            get() = gApplicationTitle
            set(value) {
                gApplicationTitle = value
            }

        var GDeviceMap: MutableMap<String, Device>
            get() = gDeviceMap
            set(value) {
                gDeviceMap = value
            }
        var GDeviceList: MutableList<Device>
            get() = gDeviceList
            set(value) {
                gDeviceList = value
            }
        var GUdpPortNumberWeldaTix: Int
            get() = gUdpPortNumberWeldaTix
            set(value) {
                gUdpPortNumberWeldaTix = value
            }
        var GUdpServer:UdpServerThread?
            get() = gUdpServer
            set(value) {
                gUdpServer = value
            }
        var GbLoaded: Boolean
            get() = gbLoaded
            set(value) {
                gbLoaded = value
            }
        var GbMirrorSupportEnabled: Boolean
            get() = gbMirrorSupportEnabled
            set(value) {
                gbMirrorSupportEnabled = value
            }
        var GbMirrorEnabled: Boolean
            get() = gbMirrorEnabled
            set(value) {
                gbMirrorEnabled = value
            }
        var GCaptureActivity: CaptureActivity?
            get() = gCaptureActivity
            set(value) {
                gCaptureActivity = value
            }
        var GMainActivity: MainActivity?
            get() = gMainActivity
            set(value) {
                gMainActivity = value
            }

        /**
         * Devices are restored before the listener starts, and GbLoaded is set last, so it becomes
         * true only if both calls returned without throwing.
         */
        fun InitApplication() {
            InitConfig()
            StartUdpListener()
            GbLoaded = true
        }
        fun InitConfig() {
            Log.i(TAG, "InitConfig: ENTER")

            // Unlike SaveConfig there is no null guard here, so calling this before GMainActivity
            // is set throws NullPointerException.
            var sharedPref = GMainActivity!!.getSharedPreferences(
                GConfigFile, Context.MODE_PRIVATE)

            // read config
            gbMirrorEnabled   = sharedPref.getBoolean("gbWeldatixEnabled",false)
            // get list of all devices used
            var deviceids   = sharedPref.getStringSet("gaDevicesList", mutableSetOf())
            var deviceips   = sharedPref.getStringSet("gaDevicesListIPs", mutableSetOf())
            Log.v(TAG, "InitConfig: Store device IDs: " + deviceids.toString())
            Log.v(TAG, "InitConfig: Store device IPs: " + deviceips.toString())
            // The IP for each device is the entry of the IP set that starts with its ID.
            deviceids.forEach {szdeviceid ->
                Log.v(TAG, "InitConfig: restore device ID $szdeviceid")
                var newDevice = DeviceWeldaTix()
                // If no IP entry holds the ID, first throws; the device keeps its default
                // IPAddress and is still restored.
                try {
                    newDevice.IPAddress = deviceips.first { it.startsWith("$szdeviceid=") }.removePrefix("$szdeviceid=")
                    Log.v(TAG, "InitConfig: restore device ID " + szdeviceid + " with IP  " + newDevice.IPAddress)
                } catch (ex: Exception) {
                    Log.e(TAG, "InitConfig: IP Address for " + szdeviceid + " unknown with err: " + ex.message)
                }
                // The ID is set before LoadConfig and before AddDevice, because AddDevice keys the
                // map by deviceID.
                newDevice.setRealDeviceID(szdeviceid)
                newDevice.LoadConfig()
                Log.v(
                    TAG,
                    "InitConfig: restored device ID: " + szdeviceid + " DONE -> " + newDevice.deviceName
                )
                // With autoSave false, restoring writes nothing back to the preferences, instead
                // of saving once per restored device; LoadConfigFromController runs only after the
                // device is registered.
                AddDevice(newDevice, false)
                newDevice.LoadConfigFromController()
            }
        }
        fun SaveConfig() {
            // With no main activity there are no preferences to write, so the current state is
            // simply not persisted.
            if (gMainActivity == null) { Log.i(TAG, "SaveConfig: SKIP - gMainActivity == NULL"); return }
            else {Log.i(TAG, "SaveConfig: ENTER")}

            var sharedPreferences = GMainActivity!!.getSharedPreferences(
                GConfigFile, Context.MODE_PRIVATE
            )
            var editor = sharedPreferences.edit()
            // These key names must match those read in InitConfig, or saved values will not be
            // restored.
            editor.putBoolean( "gbWeldatixEnabled", gbMirrorEnabled)
            // get list of all devices used
            var deviceids   = mutableSetOf<String>()
            var deviceips   = mutableSetOf<String>()
            // Entries come from the map, so each device ID is written once. A set keeps no order,
            // so each IP is stored behind its device ID.
            gDeviceMap.forEach {
                deviceids.add(it.value.deviceID)
                deviceips.add(it.value.deviceID + "=" + it.value.IPAddress)
            }
            Log.v(TAG, "SaveConfig: Store device IDs: "+deviceids.toString())
            Log.v(TAG, "SaveConfig: Store device IPs: "+deviceips.toString())
            // save list of all devices used
            editor.putStringSet("gaDevicesList", deviceids)
            editor.putStringSet("gaDevicesListIPs", deviceips)
            // commit writes synchronously on the calling thread; its Boolean result is not
            // checked.
            editor.commit()
        }

        fun StartUdpListener() {
            // A listener is created only when none exists, and the port is read at that moment.
            // Changing GUdpPortNumberWeldaTix affects only a listener created later.
            if (gUdpServer == null) {
                gUdpServer = UdpServerThread(GUdpPortNumberWeldaTix)
            }
            gUdpServer?.let {
                it.start()
            }
        }
        /**
         * Dropping the reference after stopping lets the next StartUdpListener build a new
         * listener with the current GUdpPortNumberWeldaTix.
         */
        fun StopUdpListener() {
            if (gUdpServer != null) {
                gUdpServer?.let {
                    it.setRunning(false)
                }
                gUdpServer = null
            }
        }

        fun DiscoverDevices() {
            // The send runs in a coroutine, so the caller returns at once; if no listener exists,
            // the safe call sends nothing.
            GlobalScope.launch {
                gUdpServer?.sendBroadcast(UdpServerThread.WELDATIX_BROADCAST_DISCOVER)
            }
        }

        fun CleanupDevices() {
            Log.i(TAG, "CleanupDevices: check " + gDeviceMap.size + " devices")

            // Offline devices are first collected into a separate set, because removing from
            // gDeviceMap while iterating it would throw ConcurrentModificationException.
            var shortListForRemove = mutableSetOf<Device>()
            gDeviceMap.forEach { it ->
                // check if device is offline
                if (!it.value.IsOnline) {
                    shortListForRemove.add(it.value)
                }
            }
            if (shortListForRemove.size > 0) {
                shortListForRemove.forEach()  {
                    val delDevice: Device = it
                    Log.i(TAG,"CleanupDevices: Remove Device " + delDevice.deviceID)
                    // RemoveDevice clears only the map entry, so the list entry is removed in the
                    // next line.
                    Static.RemoveDevice(delDevice)
                    Static.GDeviceList.remove(delDevice)
                    // update UI in the navigation view
                    GMainActivity?.runOnUiThread() {
                        GMainActivity!!.RemoveDeviceFromNaView(delDevice)
                        Log.i(
                            TAG,
                            "CleanupDevices: after runOnUiThread for id: " + delDevice.deviceID
                        )
                    }
                }
            }
            if (Static.GDeviceList.size > 1) {
                Static.GDeviceList.sortBy { it.deviceName }
            }
            // The configuration is saved even when no device was removed.
            SaveConfig()
        }
        /**
         * Runs the same steps as CleanupDevices but takes every device in the map regardless of
         * IsOnline, so the map ends empty; list entries not found in the map stay.
         */
        fun CleanupAllDevices() {
            Log.i(TAG, "CleanupAllDevices: check " + gDeviceMap.size + " devices")

            var shortListForRemove = mutableSetOf<Device>()
            gDeviceMap.forEach { it ->
                shortListForRemove.add(it.value)
            }
            if (shortListForRemove.size > 0) {
                shortListForRemove.forEach()  {
                    val delDevice: Device = it
                    Log.i(TAG,"CleanupAllDevices: Remove Device " + delDevice.deviceID)
                    Static.RemoveDevice(delDevice)
                    Static.GDeviceList.remove(delDevice)
                    // update UI in the navigation view
                    GMainActivity?.runOnUiThread() {
                        GMainActivity!!.RemoveDeviceFromNaView(delDevice)
                        Log.i(
                            TAG,
                            "CleanupAllDevices: after runOnUiThread for id: " + delDevice.deviceID
                        )
                    }
                }
            }
            if (Static.GDeviceList.size > 1) {
                Static.GDeviceList.sortBy { it.deviceName }
            }
            SaveConfig()
        }

        @JvmStatic
        fun AddDevice(newDevice: Device,
                        autoSave: Boolean = true){
            // For an ID already present, the new object takes over the old menuID so the existing
            // navigation entry stays linked. Example: device "A" with menuID 5 is replaced by a
            // fresh "A" object, which keeps menuID 5, and the list still holds one entry for "A".
            if (gDeviceMap.containsKey(newDevice.deviceID) ) {
                Log.i(TAG, "AddDevice: UPDATE device to list with id: " + newDevice.deviceID)
                newDevice.menuID = gDeviceMap[newDevice.deviceID]!!.menuID
                // The old object is removed from the list before the new one is added, so each ID
                // appears in the list once.
                gDeviceList.remove(gDeviceMap[newDevice.deviceID])
                gDeviceMap[newDevice.deviceID] = newDevice
            }
            else
            {
                Log.i(TAG, "AddDevice: ADD NEW device to list with id: " + newDevice.deviceID)
                gDeviceMap[newDevice.deviceID] = newDevice
            }
            gDeviceList.add(newDevice)
            // sortBy is stable and ascending, so devices with equal names keep their insertion
            // order.
            if (Static.GDeviceList.size > 1) {
                Static.GDeviceList.sortBy { it.deviceName }
            }
            if (autoSave) {SaveConfig()}
            Log.i(TAG,"AddDevice: before runOnUiThread for id: " + newDevice.deviceID)

            // AddDeviceToNaView is posted for both new and replaced devices.
            GMainActivity?.runOnUiThread() {
                GMainActivity!!.AddDeviceToNaView(newDevice)
                Log.i(TAG, "AddDevice: after runOnUiThread for id: " + newDevice.deviceID)
            }
        }

        @JvmStatic
        fun RemoveDevice(delDevice: Device){
            if (gDeviceMap.containsKey(delDevice.deviceID) ) {
                Log.i(TAG, "RemoveDevice: remove device with id: " + delDevice.deviceID + " from list")
                gDeviceMap.remove(delDevice.deviceID)
            }
            else
            {
                Log.w(TAG, "RemoveDevice: element not in list with id: " + delDevice.deviceID)
            }
        }
    }

}
