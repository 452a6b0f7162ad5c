/*
 * Robolectric tests of the device list, the navigation drawer and the device pages, run against
 * real controller processes started by Harness. Every test begins and ends with Harness.reset(),
 * so the static device map and list, the UDP listener and the activity start empty. A test seeds
 * saved devices or controllers, starts MainActivity, and uses Harness.waitUntil until discovery
 * and the HTTP parameter fetch are done before it clicks menus, rows and switches. Assertions
 * check both the in-memory state in Static and the shared preferences that hold the saved device
 * list and each device's UseDevice flag.
 */
package com.weldatix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.weldatix.app.Harness.CONTROLLER_1
import com.weldatix.app.Harness.CONTROLLER_2
import com.weldatix.app.globals.Static
import com.weldatix.app.ui.DeviceRecyclerViewAdapter
import com.weldatix.app.ui.DevicesListFragment
import com.weldatix.app.ui.device.DeviceFragment
import com.weldatix.app.ui.device.DeviceFragmentWeldaTix
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.reset()

    /**
     * Reads UseDevice from the device's own preference file, defaulting to false. This proves a
     * click was persisted and not only set in memory.
     */
    private fun useDeviceSaved(device: Device) = RuntimeEnvironment.getApplication()
        .getSharedPreferences(device.configFile, Context.MODE_PRIVATE).getBoolean("UseDevice", false)

    @Test
    fun cleanUpRemovesOfflineDevicesAndCleanUpAllRemovesEveryDevice() {
        // Attic exists only in the saved preferences, at loopback where nothing answers. After
        // start it stays offline beside the discovered Livingroom.
        val atticID = Harness.saveDevice("127.0.0.1", "0009", "Attic", WeldaTixDeviceTypes.esp32naked)
        Harness.controller(CONTROLLER_1, "0001", "Livingroom", "WeldaTix_Pc_Controller")
        val activity = Harness.startApp().get()
        Harness.waitUntil { Static.GDeviceList.size == 2 && Static.GDeviceList.count { it.IsOnline } == 1 }
        val attic = Static.GDeviceMap[atticID]!!
        val livingroom = Static.GDeviceList.first { it.IsOnline }

        // action_cleanup drops only the offline device. Attic leaves the list, the map, the drawer
        // and the saved list, while Livingroom keeps its drawer title.
        shadowOf(activity).clickMenuItem(R.id.action_cleanup)
        Harness.idle()
        assertEquals(listOf(livingroom.deviceID), Static.GDeviceList.map { it.deviceID })
        assertEquals(setOf(livingroom.deviceID), Static.GDeviceMap.keys)
        assertNull(Harness.drawer(activity).findItem(attic.menuID))
        assertEquals("Livingroom", Harness.drawer(activity).findItem(livingroom.menuID).title)
        assertEquals(setOf(livingroom.deviceID), Harness.savedList())

        // action_cleanup_all then removes the online device too. The saved list is left as an
        // empty set, not as an absent key.
        shadowOf(activity).clickMenuItem(R.id.action_cleanup_all)
        Harness.idle()
        assertTrue(Static.GDeviceList.isEmpty() && Static.GDeviceMap.isEmpty())
        assertEquals(0, Harness.drawer(activity).size())
        assertEquals(emptySet<String>(), Harness.savedList())
    }

    @Test
    fun rowsShowTheirTypeAndTheirSwitchesReachTheDevice() {
        // Mirror support is turned on before start, because the Den row's feature switch is
        // expected to read "Enable Screen mirroring".
        Harness.settings(mirrorSupport = true)
        val denID = Harness.saveDevice("127.0.0.1", "0003", "Den", WeldaTixDeviceTypes.esp32naked)
        val cam = Harness.controller(CONTROLLER_1, "0001", "Porch", "WeldaTix_Cam_wr_Controller")
        val bridge = Harness.controller(CONTROLLER_2, "0002", "Hall", "WeldaTix_Bridge_Controller")
        val activity = Harness.startApp().get()
        // Before rows are checked, both controllers must have answered their parameter request
        // once, and the saved Den must remain the only offline device.
        Harness.waitUntil {
            cam.count("HTTP /getparamatersasjson") == 1 && bridge.count("HTTP /getparamatersasjson") == 1 &&
                Static.GDeviceList.size == 3 && Static.GDeviceList.count { it.IsOnline } == 2
        }
        // Each controller type has its own row icon and its own feature switch text.
        for ((name, icon, text) in listOf(
            Triple("Porch", R.drawable.icon_weldatix_controller_cam, "Enable Camera"),
            Triple("Hall", R.drawable.icon_weldatix_controller_bridge, "Enable Hue"),
            Triple("Den", R.drawable.icon_weldatix_controller, "Enable Screen mirroring"))) {
            val row = Harness.row(activity, name)
            assertEquals(icon, shadowOf(row.findViewById<ImageButton>(R.id.item_Button).drawable).createdFromResId)
            assertEquals(text, row.findViewById<Switch>(R.id.item_switchFeature).text)
        }

        val camSwitch = Harness.row(activity, "Porch").findViewById<Switch>(R.id.item_switchFeature)
        // Switching the camera feature on and then off reaches the Porch controller as colour mode
        // 3 and then colour mode 0.
        camSwitch.performClick()
        Harness.waitUntil { cam.lines.contains("SETCOLORMODE mode=3") }
        camSwitch.performClick()
        Harness.waitUntil { cam.lines.contains("SETCOLORMODE mode=0") }
        Harness.row(activity, "Hall").findViewById<Switch>(R.id.item_switchFeature).performClick()
        Harness.waitUntil { bridge.lines.contains("SETHUESUPPORT value=1") }

        val den = Static.GDeviceMap[denID]!!
        // For a plain controller, the drawer item's action view holds a switch bound to the same
        // useDevice flag as the list row's feature switch, and each click is saved at once.
        val drawerSwitch = Harness.drawer(activity).findItem(den.menuID).actionView!!.findViewById<Switch>(R.id.deviceswitch)
        drawerSwitch.performClick()
        assertTrue(den.useDevice && useDeviceSaved(den))
        drawerSwitch.performClick()
        assertTrue(!den.useDevice && !useDeviceSaved(den))
        // After the drawer switch turned it off, the Den row's switch turns useDevice back on and
        // saves it.
        Harness.row(activity, "Den").findViewById<Switch>(R.id.item_switchFeature).performClick()
        assertTrue(den.useDevice && useDeviceSaved(den))
    }

    @Test
    fun rowItsButtonTheDrawerAndDeviceActivityOpenTheDevicePage() {
        val standIn = Harness.controller(CONTROLLER_1, "0001", "Livingroom", "WeldaTix_Pc_Controller")
        val activity = Harness.startApp().get()
        Harness.waitUntil { standIn.count("HTTP /getparamatersasjson") == 1 && Static.GDeviceList.singleOrNull()?.IsOnline == true }
        val device = Static.GDeviceList.single()

        // A device page is a DeviceFragmentWeldaTix for this device whose WebView last loaded the
        // controller's own HTTP root.
        fun assertPage(fragment: Fragment?) {
            assertEquals(device.deviceID, (fragment as DeviceFragmentWeldaTix).currentDevice!!.deviceID)
            assertEquals("http://$CONTROLLER_1", shadowOf(fragment.requireView().findViewById<WebView>(R.id.webview_weldatix)).lastLoadedUrl)
        }
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.content_main_frame)
        // Back must return to DevicesListFragment every time, so the next way in starts from the
        // list.
        fun back() {
            activity.onBackPressed()
            Harness.idle()
            assertTrue(shown() is DevicesListFragment)
        }
        // The page is opened three ways: the row itself, the row's icon button and the drawer
        // item.
        Harness.row(activity, "Livingroom").performClick()
        Harness.idle()
        assertPage(shown())
        back()
        Harness.row(activity, "Livingroom").findViewById<ImageButton>(R.id.item_Button).performClick()
        Harness.idle()
        assertPage(shown())
        back()
        Harness.drawer(activity).performIdentifierAction(device.menuID, 0)
        Harness.idle()
        assertPage(shown())
        back()

        // DeviceActivity chooses its fragment from the type extra and gets its device from the key
        // extra.
        fun deviceActivity(type: String) = Robolectric.buildActivity(DeviceActivity::class.java,
            Intent(activity, DeviceActivity::class.java)
                .putExtra(DeviceActivity.ITEM_DEVICE_TYPE, type)
                .putExtra(DeviceActivity.ITEM_DEVICE_KEY, device.deviceID)
        ).setup().get().supportFragmentManager.findFragmentById(R.id.container)
        assertPage(deviceActivity(DeviceType.WeldaTixController.toString()))
        // The other type checked here gets the plain DeviceFragment instead.
        assertTrue(deviceActivity(DeviceType.PhilipsHueColorLight.toString()) is DeviceFragment)
    }

    @Test
    fun aRecycledRowShowsTheSwitchAndBackgroundOfItsNewDevice() {
        // The adapter is driven directly, with no activity. One holder is bound to an online
        // esp32naked device and then rebound to an offline camwroover, as happens when a
        // RecyclerView recycles a row.
        val online = DeviceWeldaTix().apply { weldaTixDeviceType = WeldaTixDeviceTypes.esp32naked; IsOnline = true }
        val offlineCam = DeviceWeldaTix().apply { weldaTixDeviceType = WeldaTixDeviceTypes.camwroover }
        val rows = mutableListOf<Device>(online)
        val adapter = DeviceRecyclerViewAdapter(rows, null)
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0)
        adapter.onBindViewHolder(holder, 0)
        // The feature switch is hidden for the first device and must reappear for the second. The
        // online background must not carry over to the offline device.
        assertEquals(View.GONE, holder.mDeviceSwitchFeature.visibility)
        rows[0] = offlineCam
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.mDeviceSwitchFeature.visibility)
        assertNull(holder.mFragmentDeviceItemLayout.background)
    }

    @Test
    fun anUnreachablePageIsReloadedFiveTimesASecondApartWithoutHoldingTheScreen() {
        // Den is restored at loopback, so its page points at a controller that does not answer.
        val denID = Harness.saveDevice("127.0.0.1", "0003", "Den", WeldaTixDeviceTypes.esp32naked)
        val activity = Harness.startApp().get()
        activity.handleFragmentDeviceConfig(Static.GDeviceMap[denID]!!)
        Harness.idle()
        val page = activity.findViewById<WebView>(R.id.webview_weldatix)
        val client = shadowOf(page).webViewClient
        val url = "http://127.0.0.1/"
        // A dynamic proxy answers getUrl with the page's address and returns null for every other
        // method.
        val request = Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java))
            { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest
        val refused = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // as the WebView reports a failed load: its error, then its end
        fun failedLoadReloads(): Boolean {
            page.loadUrl("about:blank")
            val start = System.currentTimeMillis()
            client.onReceivedError(page, request, refused)
            // The error callback must return within 500 ms, so any retry waits in the looper
            // rather than blocking the main thread.
            assertTrue(System.currentTimeMillis() - start < 500)
            client.onPageFinished(page, url)
            // One second of main-looper time lets a pending reload run. lastLoadedUrl then shows
            // whether it did, because the page was first moved to about:blank.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return shadowOf(page).lastLoadedUrl == url
        }
        // Six failures in a row give five reloads, and the sixth failure is not retried.
        assertEquals(5, (1..6).count { failedLoadReloads() })
        // A finished load with no error before it resets the count, so the next failure is retried
        // again.
        client.onPageFinished(page, url)
        assertTrue(failedLoadReloads())
    }

    @Test
    fun restoredDevicesKeepTheirOwnAddresses() {
        // Static.GMainActivity is set to a built but not set-up activity before saving, as
        // Harness.saveDevice also does.
        Static.GMainActivity = Robolectric.buildActivity(MainActivity::class.java).get()
        for (i in 1..4) DeviceWeldaTix().apply {
            InternalDeviceID = "000$i"
            // Each device gets a different loopback address, so a restore that swapped addresses
            // between devices would fail the final comparison.
            IPAddress = "127.0.0.${10 + i}"
            setDeviceID()
            Static.GDeviceMap[deviceID] = this
        }
        val saved = Static.GDeviceMap.mapValues { it.value.IPAddress }
        Static.SaveConfig()
        Static.GDeviceMap.clear()
        Harness.startApp()
        assertEquals(saved, Static.GDeviceMap.mapValues { it.value.IPAddress })
    }
}
