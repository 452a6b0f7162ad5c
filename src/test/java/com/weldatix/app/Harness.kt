/*
 * Shared test fixture. It brings up the LAN with stubs/lan.sh, starts controller processes inside
 * it, fakes the phone's Wi-Fi DHCP info and a granted screen capture, and finds list rows and
 * drawer items. It keeps the running controllers and the last started MainActivity so that reset()
 * can end them. It records the start time so reset() can wait out MainActivity's delayed discovery
 * before clearing Static's state. waitUntil polls a condition while pumping Robolectric's paused
 * main looper, which is how tests wait for work done on the app's own threads.
 */
package com.weldatix.app

import android.content.Context
import android.content.Intent
import android.media.projection.IMediaProjection
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.weldatix.app.globals.Static
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.time.Duration
import java.util.Collections

/**
 * The host's part of the tests: the Wi-Fi LAN and the controller stand-ins of stubs/, the DHCP
 * info a phone on that LAN has, and a fresh start of the app's process-wide state for each test.
 */
object Harness {
    const val LAN_HOST = "10.213.7.1"
    const val CONTROLLER_1 = "10.213.7.2"
    const val CONTROLLER_2 = "10.213.7.3"
    /**
     * Controllers started by controller(), which reset() stops and clears.
     */
    private val running = mutableListOf<StandIn>()
    private var app: ActivityController<MainActivity>? = null
    /**
     * Wall-clock time of the last startApp(). Left at 0, it makes reset()'s wait negative, which
     * is clamped to no sleep.
     */
    private var lastStart = 0L

    /** One stand-in process of stubs/LedController.java inside the LAN namespace, and its output. */
    class StandIn(ip: String, args: List<String>) {
        val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * Runs the controller source file with the host's own java inside the named network
         * namespace, so it holds its LAN address. Its stderr is merged into the output that lines
         * collects.
         */
        private val process: Process = ProcessBuilder(
            listOf("ip", "netns", "exec", "wdx-lan", File(System.getProperty("java.home"), "bin/java").path,
                "stubs/LedController.java", "--ip", ip) + args
        ).redirectErrorStream(true).start()

        init {
            // A daemon thread collects the output so it cannot keep the JVM alive. runCatching
            // swallows the read error that follows destroy().
            Thread {
                runCatching { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }
            }.apply { isDaemon = true }.start()
            // The constructor returns only after the controller reports that UDP is listening, or
            // it fails after 20 s.
            waitUntil(20_000) { lines.any { it.startsWith("UDP listening") } }
        }

        fun count(prefix: String) = lines.count { it.startsWith(prefix) }

        fun stop() {
            process.destroy()
            process.waitFor()
        }
    }

    fun lanUp() {
        // This runs again before every controller start and every app start, and a non-zero exit
        // fails the test.
        val lan = ProcessBuilder("bash", "stubs/lan.sh", "up").inheritIO().start()
        assertTrue("stubs/lan.sh up failed", lan.waitFor() == 0)
    }

    /** Starts a controller stand-in; type is the internalname of a WeldaTixDeviceTypes entry. */
    fun controller(ip: String, id: String, name: String, type: String, vararg extra: String): StandIn {
        lanUp()
        // The MAC ends in the ID's last two characters, so IDs 0001 and 0002 get different MACs.
        val mac = "AABBCCDDEE" + id.takeLast(2)
        return StandIn(ip, listOf("--id", id, "--mac", mac, "--name", name, "--type", type) + extra)
            .also { running.add(it) }
    }

    /** A controller as an earlier run leaves it in the app's preferences; gives its deviceID. */
    fun saveDevice(ip: String, id: String, name: String, type: WeldaTixDeviceTypes): String {
        // The device is saved through a built activity and then removed from the map again, so
        // only the preferences know it when startApp() runs.
        Static.GMainActivity = Robolectric.buildActivity(MainActivity::class.java).get()
        val device = DeviceWeldaTix()
        device.IPAddress = ip
        device.InternalDeviceID = id
        device.InternalNetworkMAC = "AABBCCDDEE" + id.takeLast(2)
        device.deviceName = name
        device.weldaTixDeviceType = type
        device.setDeviceID()
        device.SaveConfig()
        Static.GDeviceMap[device.deviceID] = device
        Static.SaveConfig()
        Static.GDeviceMap.remove(device.deviceID)
        Static.GMainActivity = null
        return device.deviceID
    }

    /** A datagram to the app's UDP listener, from this machine's loopback. */
    fun sendToApp(text: String) = DatagramSocket().use {
        val data = text.toByteArray()
        it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), 1337))
    }

    /** A controller's announcement for a controller that is not reachable. */
    fun announce(id: String, name: String) = sendToApp(
        "{\"DeviceType\":\"WeldaTix_Pc_Controller\",\"DeviceVersion\":\"1.0\",\"DeviceID\":\"$id\"," +
            "\"DeviceMAC\":\"AABBCCDDEE${id.takeLast(2)}\",\"DeviceName\":\"$name\",\"DeviceIP\":\"127.0.0.1\",\"LedStatus\":0}"
    )

    /** Little-endian, as WifiManager's DhcpInfo holds addresses. */
    private fun dhcpInt(address: String) =
        InetAddress.getByName(address).address.foldIndexed(0) { i, acc, b -> acc or ((b.toInt() and 0xFF) shl (8 * i)) }

    /** MainActivity as the launcher starts it, on a phone whose Wi-Fi is the LAN's 10.213.7.1/24. */
    fun startApp(): ActivityController<MainActivity> {
        lanUp()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The DHCP info is set on the WifiManager shadow before setup(), so onCreate already sees
        // the LAN's address and netmask.
        val wifi = controller.get().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply {
            ipAddress = dhcpInt(LAN_HOST)
            netmask = dhcpInt("255.255.255.0")
        })
        // setup() runs create, start and resume. idle() then drains whatever onCreate posted.
        controller.setup()
        idle()
        app = controller
        lastStart = System.currentTimeMillis()
        return controller
    }

    /** What the system's screen capture permission screen hands back on a grant: the projection. */
    fun screenCaptureGrant(): Intent {
        // lateinit breaks a cycle: the proxy's asBinder returns the binder, and the binder's
        // queryLocalInterface returns the proxy.
        lateinit var binder: Binder
        // This proxy of IMediaProjection reports itself as valid and able to project video, and
        // returns the flags it is given unchanged. Every other call gives 0, false or null
        // according to its return type.
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { _, method, args ->
            when (method.name) {
                "canProjectVideo", "isValid" -> true
                "applyVirtualDisplayFlags" -> args[0]
                "asBinder" -> binder
                else -> if (method.returnType == Integer.TYPE) 0 else if (method.returnType == java.lang.Boolean.TYPE) false else null
            }
        } as IMediaProjection
        binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface = projection
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** The switches of SettingsActivity, as a user left them. */
    fun settings(mirrorSupport: Boolean) {
        // commit() writes the value synchronously, so it is stored before the app starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("enablemirrorsupport", mirrorSupport).commit()
    }

    /** The list's row that shows the named device, scrolled into view. */
    fun row(activity: MainActivity, name: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.devicelistrecycleview)
        idle()
        val position = Static.GDeviceList.indexOfFirst { it.deviceName == name }
        // Rows exist only for visible positions, so the list scrolls first and then runs the
        // looper for 100 ms to lay them out.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The name check catches a position in GDeviceList that does not match the row the adapter
        // shows.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
            .also { assertEquals(name, it.findViewById<TextView>(R.id.item_devicename).text) }
    }

    /** The drawer's Devices sub-menu. */
    fun drawer(activity: MainActivity) =
        activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_devices).subMenu!!

    /** The device IDs in the app's saved list. */
    fun savedList(): Set<String>? = RuntimeEnvironment.getApplication()
        .getSharedPreferences(Static.GConfigFile, Context.MODE_PRIVATE).getStringSet("gaDevicesList", null)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper while the app's threads work, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Only the main thread can idle the looper. On any other thread the loop just polls every
        // 50 ms.
        val onMain = Looper.myLooper() == Looper.getMainLooper()
        while (true) {
            if (onMain) idle()
            if (condition()) {
                // and what the app's threads posted to the main thread meanwhile
                if (onMain) idle()
                return
            }
            // The deadline is checked only after the condition, so a condition that already holds
            // passes even once the time is up.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /** Ends the stand-ins and the UDP listener, and clears what the app keeps for the whole process. */
    fun reset() {
        // MainActivity.onCreate discovers 1000 ms after each start: that is over before the next test
        Thread.sleep((lastStart + 1_200 - System.currentTimeMillis()).coerceAtLeast(0))
        running.forEach { it.stop() }
        running.clear()
        app?.pause()?.stop()?.destroy()
        app = null
        // The listener thread is kept before stopping, so it can be woken and joined afterwards.
        val listener = Static.GUdpServer
        Static.StopUdpListener()
        if (listener != null) {
            // the listener blocks in receive: a datagram lets it see that it is stopped
            sendToApp(" ")
            listener.join(5_000)
        }
        // Every static value a test may have changed is put back, so no test sees another test's
        // devices, flags, projection or captured bitmap.
        Static.GbLoaded = false
        Static.GDeviceMap.clear()
        Static.GDeviceList.clear()
        Static.GMainActivity = null
        Static.GbMirrorEnabled = false
        Static.GbMirrorSupportEnabled = false
        Static.MServiceStarted = false
        MainActivity.mAndroidInitDone = false
        CaptureService.mMediaProjection = null
        Capture.mBitmap = null
    }
}
