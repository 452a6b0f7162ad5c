/*
 * Tests UDP discovery against controller processes from Harness. Announcements add devices with
 * their parameters, the list stays sorted by name, and unrelated datagrams add nothing. The second
 * test counts the DISCOVER lines a controller prints, showing that app start, the discover menu
 * item and pull-to-refresh each broadcast a new request.
 */
package com.weldatix.app

import android.content.Context
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.weldatix.app.Harness.CONTROLLER_1
import com.weldatix.app.Harness.CONTROLLER_2
import com.weldatix.app.globals.Static
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.reset()

    private fun names() = Static.GDeviceList.map { it.deviceName }

    @Test
    fun announcedControllersAreAddedWithTheirParametersAndOtherDatagramsAreDropped() {
        val activity = Harness.startApp().get()
        Harness.controller(CONTROLLER_1, "0001", "Zeta", "WeldaTix_Pc_Controller",
            "--vertical", "6", "--horizontal", "10", "--framedelay", "40")
        Harness.controller(CONTROLLER_2, "0002", "Alpha", "WeldaTix_Cam_wr_Controller")
        Harness.waitUntil { Static.GDeviceList.size == 2 && Static.GDeviceList.all { it.IsOnline } }

        // Alpha comes before Zeta even though it was started second, so GDeviceList is ordered by
        // name.
        assertEquals(listOf("Alpha", "Zeta"), names())
        assertEquals(Static.GDeviceMap.keys, Harness.savedList())
        val zeta = Static.GDeviceList[1] as DeviceWeldaTix
        assertEquals(WeldaTixDeviceTypes.esp32naked, zeta.weldaTixDeviceType)
        assertEquals(32, zeta._pixelTotalPort1.toInt())
        assertEquals(25, zeta.framesPerSecond)
        val zetaFile = activity.getSharedPreferences(zeta.configFile, Context.MODE_PRIVATE)
        assertEquals(6, zetaFile.getInt("_pixelVert", 0))
        assertEquals(25, zetaFile.getInt("FramesPerSecond", 0))
        assertEquals("Zeta", Harness.drawer(activity).findItem(zeta.menuID).title)
        // The row's green background can appear after the list changes, so the test waits for it.
        Harness.waitUntil {
            val zetaRow = Harness.row(activity, "Zeta").findViewById<LinearLayout>(R.id.item_Layout)
            zetaRow.background != null && shadowOf(zetaRow.background).createdFromResId == R.drawable.layout_green
        }

        // neither text nor JSON without the announcement's keys adds a device; the next announcement does
        Harness.sendToApp("HELLO")
        Harness.sendToApp("{\"DeviceType\":\"WeldaTix_Pc_Controller\",\"DeviceID\":\"0003\"}")
        // Omega, at loopback, is added from its announcement alone and lands between Alpha and
        // Zeta.
        Harness.announce("0004", "Omega")
        Harness.waitUntil { Static.GDeviceList.size == 3 }
        assertEquals(listOf("Alpha", "Omega", "Zeta"), names())
    }

    @Test
    fun startMenuAndPullToRefreshBroadcastTheDiscovery() {
        val standIn = Harness.controller(CONTROLLER_1, "0001", "Livingroom", "WeldaTix_Pc_Controller")
        val activity = Harness.startApp().get()
        // The first DISCOVER comes from app start and is sent from LAN_HOST.
        Harness.waitUntil { standIn.count("DISCOVER from ${Harness.LAN_HOST}") == 1 && Static.GDeviceList.size == 1 }

        // Clearing first means the count only returns to 1 after the new discovery has been
        // answered.
        Static.CleanupAllDevices()
        shadowOf(activity).clickMenuItem(R.id.action_discover)
        Harness.waitUntil { standIn.count("DISCOVER") == 2 && Static.GDeviceList.size == 1 }

        Static.CleanupAllDevices()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshView)
        // SwipeRefreshLayout keeps its listener in a private field. It is read by reflection to
        // fire a refresh the way a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Harness.waitUntil { standIn.count("DISCOVER") == 3 && Static.GDeviceList.size == 1 }
    }
}
