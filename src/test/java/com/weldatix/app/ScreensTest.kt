/*
 * Robolectric tests that drive MainActivity, SettingsActivity, aboutActivity and CaptureActivity
 * through menu clicks, view clicks and activity results, then check the views, recorded intents,
 * toasts and Static globals that result. Harness.reset() runs before and after every test, so each
 * test starts and ends from the same Harness state. mirrorControlsShown is the shared probe. It
 * has Harness announce a device, waits until that device has a drawer entry, and returns the three
 * mirror controls' visibility as one list, so a whole screen state is checked with one
 * assertEquals. The settings test calls it before and after turning both mirror switches on and
 * restarting.
 */
package com.weldatix.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.weldatix.app.globals.Static
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before fun setUp() = Harness.reset()
    @After fun tearDown() = Harness.reset()

    /** Visibility of the list's mirror row, the toolbar's ambilight switch and the drawer's device switch. */
    private fun mirrorControlsShown(activity: MainActivity, id: String, name: String): List<Boolean> {
        // The id and name should be new to the running app, because both the wait and the lookup
        // below find the device by name.
        Harness.announce(id, name)
        // menuID is -1 until the device has a drawer item, so waiting for another value gives the
        // drawer lookup below a real item id.
        Harness.waitUntil { Static.GDeviceList.any { it.deviceName == name && it.menuID != -1 } }
        // first returns the earliest entry with this name, which is the one the wait matched only
        // if names are unique; that is why each call uses its own name.
        val device = Static.GDeviceList.first { it.deviceName == name }
        // The order is fixed: the list's mirror row, the toolbar's ambilight item, then the
        // drawer's device switch; actionView!! throws if the drawer item has no action view.
        return listOf(
            activity.findViewById<LinearLayout>(R.id.fragment_weldatix_mirror).visibility == View.VISIBLE,
            activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_bar_ambilight).isVisible,
            Harness.drawer(activity).findItem(device.menuID).actionView!!.findViewById<Switch>(R.id.deviceswitch).visibility == View.VISIBLE
        )
    }

    @Test
    fun settingsSwitchTheMirrorOnForTheNextStart() {
        var activity = Harness.startApp().get()
        // With the preferences as reset, a newly announced device shows none of the three mirror
        // controls.
        assertEquals(listOf(false, false, false), mirrorControlsShown(activity, "0005", "Den"))

        // Robolectric records the started SettingsActivity instead of launching it, so the test
        // builds the activity itself from the recorded intent.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The cast throws ClassCastException if the fragment in android.R.id.content is not a
        // preference fragment.
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        // Each performClick toggles its switch; the assertion below needs both stored as true, so
        // both must start off. The support switch is clicked before the mirror switch.
        fragment.findPreference<SwitchPreferenceCompat>("enablemirrorsupport")!!.performClick()
        fragment.findPreference<SwitchPreferenceCompat>("enablemirror")!!.performClick()
        val preferences = PreferenceManager.getDefaultSharedPreferences(settings)
        assertTrue(preferences.getBoolean("enablemirrorsupport", false) && preferences.getBoolean("enablemirror", false))

        Harness.reset()
        activity = Harness.startApp().get()
        // The flags can only be true here if the values saved above outlived Harness.reset() and
        // were read on this new start.
        assertTrue(Static.GbMirrorSupportEnabled && Static.GbMirrorEnabled)
        // With both flags on, start-up also requests an activity result; only that the request
        // exists is checked.
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        // A different id and name keep this probe from matching the device announced before the
        // restart.
        assertEquals(listOf(true, true, true), mirrorControlsShown(activity, "0006", "Study"))
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheSite() {
        val main = Harness.startApp().get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        val intent = shadowOf(main).nextStartedActivity
        // Comparing the class name catches an About item wired to the wrong screen.
        assertEquals(aboutActivity::class.java.name, intent.component!!.className)

        val about = Robolectric.buildActivity(aboutActivity::class.java, intent).setup().get()
        assertEquals("Version: 0.5.102", about.findViewById<TextView>(R.id.textViewVersion).text.toString())
        about.findViewById<TextView>(R.id.textViewAbout).performClick()
        val site = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("http://www.product-site.example", site.dataString)
        // a phone without a browser
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        about.findViewById<TextView>(R.id.textViewAbout).performClick()
        // An uncaught exception from the click would fail the test, so reaching this line and
        // finding the activity still open shows aboutActivity handles the missing browser itself.
        assertFalse(about.isFinishing)
    }

    @Test
    fun captureActivityStartsTheServiceOnAGrantAndStaysOnARefusal() {
        // setup() runs the lifecycle through resume, and the capture request must already be
        // pending afterwards.
        val refused = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        val ask = shadowOf(refused).nextStartedActivityForResult
        // Answering the request with RESULT_CANCELED and no data is a refusal: a toast, no finish
        // and no service start are expected.
        shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Error, Projection failed", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)

        val granted = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        val grant = Harness.screenCaptureGrant()
        // The grant's data intent goes back as a RESULT_OK answer to the request that was
        // recorded.
        shadowOf(granted).receiveResult(shadowOf(granted).nextStartedActivityForResult.intent, Activity.RESULT_OK, grant)
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CaptureService::class.java.name, start.component!!.className)
        assertEquals(CaptureService.ACTION_ENABLE_CAPTURE, start.action)
        assertEquals(Activity.RESULT_OK, start.getIntExtra(CaptureService.EXTRA_RESULT_CODE, 0))
        // Removing the one added key from the service intent's keys must leave exactly the grant's
        // keys, so nothing is dropped or added; the values are not compared.
        assertEquals(grant.extras!!.keySet(), start.extras!!.keySet() - CaptureService.EXTRA_RESULT_CODE)
        // Unlike the refused case, the activity finishes once it has handed the grant to the
        // service.
        assertTrue(granted.isFinishing)
    }
}
