/*
 * Checks a cold start with one saved device. The device is saved through Harness, and a controller
 * with the same address, id and name is configured. Once the app starts, the restored entry must
 * appear in GDeviceMap, in the list and in the drawer, with the UDP server running. Finally the
 * test waits until the app has requested the controller's parameters over HTTP and marked the
 * device online.
 */
package com.weldatix.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.weldatix.app.Harness.CONTROLLER_1
import com.weldatix.app.globals.Static
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.reset()

    @Test
    fun savedDeviceIsRestoredListedAndAskedForItsParameters() {
        // The returned deviceID is the key later used to look the restored device up in
        // GDeviceMap.
        val deviceID = Harness.saveDevice(CONTROLLER_1, "0042", "Kitchen", WeldaTixDeviceTypes.esp32naked)
        val standIn = Harness.controller(CONTROLLER_1, "0042", "Kitchen", "WeldaTix_Pc_Controller")
        val activity = Harness.startApp().get()

        val restored = Static.GDeviceMap[deviceID]!!
        assertEquals("Kitchen", restored.deviceName)
        assertEquals(CONTROLLER_1, restored.IPAddress)
        val list = activity.findViewById<RecyclerView>(R.id.devicelistrecycleview)
        // The saved device and the running controller share id 0042 and must show as a single row.
        assertEquals(1, list.adapter!!.itemCount)
        // getChildAt(0) needs the RecyclerView to have laid out its first row during setup.
        assertEquals("Kitchen", list.getChildAt(0).findViewById<TextView>(R.id.item_devicename).text)
        assertEquals("Kitchen", Harness.drawer(activity).findItem(restored.menuID).title)
        // The !! fails if start-up never created the UDP server.
        assertTrue(Static.GUdpServer!!.isAlive)

        // The parameter request and the online flag come after start-up, so they are waited for
        // rather than asserted at once. The path string must match exactly what the controller
        // counts.
        Harness.waitUntil { standIn.count("HTTP /getparamatersasjson") >= 1 && Static.GDeviceMap[deviceID]!!.IsOnline }
    }
}
