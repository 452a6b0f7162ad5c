/*
 * Drives the app's main screen: a drawer whose Devices submenu mirrors Static.GDeviceMap, a
 * content frame that shows either the shared device list or a per-device page, and a toolbar
 * switch that turns screen mirroring on or off. onCreate registers the activity in Static and
 * CaptureService, loads the two mirror flags from the default shared preferences and restores
 * mirroring, and onCreateOptionsMenu then rebuilds the drawer's device items through
 * AddDeviceToNaView. Device items open a page through handleFragmentDeviceConfig, and their
 * switches write useDevice through handleSwitchDevice. Mirroring first needs screen-capture
 * consent: handleSwitchWeldaTix asks for it, onActivityResult starts CaptureService with the
 * grant, and later toggles start or stop the service directly and save the flag through
 * Static.SaveConfig.
 */
package com.weldatix.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.weldatix.app.globals.Static
import com.weldatix.app.ui.DevicesListFragment
import com.weldatix.app.ui.device.DeviceFragment
import com.weldatix.app.ui.device.DeviceFragmentWeldaTix
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView

import java.util.Timer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Hosts the navigation drawer with one menu entry per device in Static.GDeviceMap, swaps fragments
 * in content_main_frame, and starts or stops CaptureService once screen capture has been granted.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    DevicesListFragment.OnListFragmentInteractionListener {

    /**
     * Assigned only in handleSwitchWeldaTix, just before the consent request, and read nowhere
     * else.
     */
    private lateinit var mMediaProjectionManager: MediaProjectionManager

    companion object {
        /**
         * The fully qualified class name is used as the log tag for every Log call in this class.
         */
        val TAG: String? = MainActivity::class.qualifiedName
        /**
         * Lives in the companion, so it survives activity recreation for the life of the process.
         * It becomes true only in onActivityResult after a RESULT_OK grant. While it is false,
         * handleSwitchWeldaTix asks for screen-capture consent instead of starting or stopping
         * CaptureService.
         */
        var mAndroidInitDone = false
        /**
         * Set on the first onCreate of the process; nothing else in this class reads it.
         */
        var mActivityInitDone = false
        /**
         * Request code shared by startActivityForResult in handleSwitchWeldaTix and the check in
         * onActivityResult; the two must match or the grant is ignored.
         */
        private var REQUEST_MEDIA_PROJECTION = 1

        val fragmentMain: Fragment? = null
        /**
         * A single instance is created when the companion initializes, and every activity instance
         * reuses it for home navigation, list refreshes and preview updates. Its view is null
         * whenever a device page has replaced it in the frame.
         */
        val fragmentDeviceList: Fragment = DevicesListFragment.newInstance(1)

        /**
         * Static entry point for code that holds no activity reference. It forwards only when a
         * bitmap exists and an activity has registered itself in Static.GMainActivity; otherwise
         * it does nothing.
         */
        fun UpdateImage() {
            if (Capture.mBitmap != null) {
                Static.GMainActivity?.UpdateImageReal()
            }
        }
    }

    //############################################################
    //# onCreate
    //############################################################
    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before the findViewById calls below, or they return null and the
        // non-null declarations throw.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.i(TAG, "ENTER onCreate")
        // Installs the permissive thread policy before any of the setup below runs on the main
        // thread.
        enableStrictMode()

        // Each onCreate overwrites these global references, so after recreation callbacks from
        // Static and CaptureService reach the newest instance.
        Static.gMainContext = this
        Static.GMainActivity = this
        CaptureService.mStaticMainActivity = this

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The layout's floating button is looked up only to hide it.
        @Suppress("DEPRECATION") val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.hide()

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        // Connects the drawer to the toolbar's navigation icon; syncState after addDrawerListener
        // makes the icon match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Drawer items without their own click listener, such as home, are routed to
        // onNavigationItemSelected.
        navView.setNavigationItemSelectedListener(this)

        if (!mActivityInitDone) {
            // initialization only on app startup
            mActivityInitDone = true
        }

        // Static is initialized once per process while GbLoaded is false; later activity instances
        // skip this.
        if (!Static.GbLoaded) {
            Static.InitApplication()
        }

        // show the device list
        if (supportFragmentManager.backStackEntryCount == 0) {
            // no need to load device list second time ( -> back to start)
            updateFragmentDeviceList()
        }

        // get Preferences from PreferenceManager
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Each flag falls back to its current Static value when the key is missing from the
        // preferences.
        Static.GbMirrorSupportEnabled =
            sharedPrefs.getBoolean("enablemirrorsupport", Static.GbMirrorSupportEnabled)
        Static.GbMirrorEnabled = sharedPrefs.getBoolean("enablemirror", Static.GbMirrorEnabled)
        // Both flags must be true. On a fresh process mAndroidInitDone is false, so this call
        // opens the consent dialog instead of starting CaptureService.
        if (Static.GbMirrorSupportEnabled && Static.GbMirrorEnabled) {
            // restore the mirror state from the preferences
            handleSwitchWeldaTix(Static.GbMirrorEnabled)
        }

        // Runs OnCreateScheduleTask once after 1000 ms on the Timer's own background thread, not
        // the main thread; every onCreate creates a new Timer.
        Timer().schedule(OnCreateScheduleTask(), 1000)
    }

    override fun onStart() {
        super.onStart()
    }

    //############################################################
    //# onPrepareOptionsMenu
    //############################################################
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Returning true keeps the options menu shown after each prepare pass.
        Log.i(TAG, "onPrepareOptionsMenu: ENTER")
        super.onPrepareOptionsMenu(menu)
        return true
    }

    //############################################################
    //# intercept Back Button to handle NavigationDrawer and Fragments
    //############################################################
    override fun onBackPressed() {
        // Order matters: an open drawer is closed first, then a fragment back stack entry is
        // popped, and only when both are absent does super finish the activity. The initial list
        // is committed without a back stack entry, so pressing back on the list exits.
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
        } else {
            if (supportFragmentManager.backStackEntryCount > 0) {
                Log.i(TAG, "onBackPressed: popping backstack ${supportFragmentManager.backStackEntryCount}")
                supportFragmentManager.popBackStackImmediate()
            } else {
                Log.i(TAG, "onBackPressed: nothing on backstack, calling super${supportFragmentManager.backStackEntryCount}")
                super.onBackPressed()
            }
        }
    }

    //############################################################
    //# onCreateOptionsMenu
    //############################################################
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Besides the action bar, this rebuilds the drawer's device items, so it runs again
        // whenever the options menu is recreated.
        Log.i(TAG, "onCreateOptionsMenu: ENTER")

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)

        val ambilightItem: MenuItem = menu.findItem(R.id.app_bar_ambilight) // Ambilight Menu and Switch
        // The action view's layout must hold a Switch as its first child, or the cast below throws
        // ClassCastException.
        val ambilightLayout: RelativeLayout = ambilightItem.actionView.findViewById(R.id.app_bar_ambilight)
        val ambilightSwitch: Switch = ambilightLayout.getChildAt(0) as Switch

        // The switch stays visible only when both GNewFeatures and GbMirrorSupportEnabled are
        // true.
        if (!Static.GNewFeatures || !Static.GbMirrorSupportEnabled) {
            ambilightItem.isVisible = false
        }

        ambilightSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                handleSwitchWeldaTix(isChecked)
            }
        })
        // The listener is already attached, so checking the switch here also calls
        // handleSwitchWeldaTix(true).
        if (Static.GbMirrorEnabled) {
            ambilightSwitch.isChecked = Static.GbMirrorEnabled
        }

        // MENU ####################################################
        val navView: NavigationView = findViewById(R.id.nav_view) // Navigation-Menu Button
        // The Devices submenu under nav_devices holds one generated item per device.
        val myMenu = navView.menu
        val myDevicesMenu = myMenu.findItem(R.id.nav_devices)
        val myDevicesSubMenu = myDevicesMenu.subMenu

        // reset menu IDs whose items are gone, then add every device to the menu
        for ((deviceKey, myDevice) in Static.GDeviceMap) {
            // A device keeps its menuID across activity instances, but a freshly inflated drawer
            // menu lacks the dynamically added items. A missing item, or an exception during
            // lookup, resets menuID to -1 so AddDeviceToNaView creates a new one.
            if (myDevice.menuID != -1) {
                try {
                    val myDeviceMenu = myDevicesSubMenu.findItem(myDevice.menuID)
                    if (myDeviceMenu == null) {
                        myDevice.menuID = -1
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "onCreateOptionsMenu caught Exception ${ex.message}", ex)
                    myDevice.menuID = -1
                }
            }
            // Each call also refreshes the list fragment, so a map of three devices triggers three
            // refreshes.
            AddDeviceToNaView(myDevice)
        }
        return true
    }

    //############################################################
    //# onOptionsItemSelected
    //############################################################
    @SuppressLint("CommitTransaction")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId
        // The numeric resource id is logged, not the item title.
        Log.i(TAG, "onOptionsItemSelected: item selected " + id)

        when (item.itemId) {
            // After Static changes the device set, the list is refreshed; drawer items are not
            // touched here.
            R.id.action_cleanup -> {
                Static.CleanupDevices()
                updateCurrentFragmentDeviceList()
                return true
            }

            R.id.action_cleanup_all -> {
                Static.CleanupAllDevices()
                updateCurrentFragmentDeviceList()
                return true
            }

            // Returns without refreshing the list.
            R.id.action_discover -> {
                Static.DiscoverDevices()
                return true
            }

            // startActivity returns at once, and the two flags below are copied from the default
            // shared preferences during this click, with current Static values as fallbacks.
            R.id.action_settings -> {
                val newIntent = Intent(this, SettingsActivity::class.java)
                startActivity(newIntent)

                // updating local Settings
                val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                Static.GbMirrorSupportEnabled =
                    sharedPrefs.getBoolean("enablemirrorsupport", Static.GbMirrorSupportEnabled)
                Static.GbMirrorEnabled = sharedPrefs.getBoolean("enablemirror", Static.GbMirrorEnabled)

                return true
            }

            // Opens the about screen; the class name is used exactly as declared.
            R.id.action_about -> {
                val newIntent = Intent(this, aboutActivity::class.java)
                startActivity(newIntent)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    //############################################################
    //# onNavigationItemSelected
    //############################################################
    @SuppressLint("CommitTransaction")
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The fragment stays null when no device menuID matches, and then no transaction is made.
        var fragment: Fragment? = null
        var addToBackStack = false
        var backStackTag = "" // DeviceID

        // The home entry shows the shared list fragment under a fixed tag, without a back stack
        // entry.
        if (item.itemId == R.id.nav_home) { // DevicesList
            fragment = fragmentDeviceList
            backStackTag = "MainActivity.fragmentDeviceList"
        } else {
            // hopefully a device got selected
            for ((deviceKey, myDevice) in Static.GDeviceMap) {
                // The loop stops at the first device whose menuID equals the clicked item's id.
                if (item.itemId == myDevice.menuID) {
                    // Only WeldaTixController devices go on the back stack, tagged with their map
                    // key; other types replace the content with an empty tag and no back stack
                    // entry.
                    if (myDevice.deviceType.toString() == DeviceType.WeldaTixController.toString()) {
                        fragment = DeviceFragmentWeldaTix.newInstance()
                        fragment.currentDevice = Static.GDeviceMap[deviceKey]
                        addToBackStack = true
                        backStackTag = deviceKey
                    } else {
                        fragment = DeviceFragment.newInstance()
                    }
                    break
                }
            }
        }

        // Handle navigation view item clicks here.
        setTitle(item.title)
        // The clicked item is checked, and setTitle above puts its title in the toolbar.
        item.isChecked = true

        // show the fragment selected by the nav item
        if (fragment != null) {
            // Both branches replace the content frame under the chosen tag; only the first one
            // also records a back stack entry, so back can return to the previous content.
            if (addToBackStack) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.content_main_frame, fragment, backStackTag).addToBackStack(backStackTag)
                    .commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.content_main_frame, fragment, backStackTag).commit()
            }
        }

        // close the navigation drawer and proceed
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.closeDrawer(Gravity.START)
        return true
    }

    //############################################################
    //# onActivityResult
    //############################################################
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Answers the consent request from handleSwitchWeldaTix. On RESULT_OK, mAndroidInitDone is
        // set, and CaptureService is started with the result code plus all extras from the
        // returned data. Then the mirror flag is saved and marked as running. On any other result
        // only a toast appears, and mAndroidInitDone stays false, so the next toggle asks for
        // consent again.
        super.onActivityResult(requestCode, resultCode, data)
        // Answers the startActivityForResult call in handleSwitchWeldaTix.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "onActivityResult: getMediaProjection with $resultCode")
                mAndroidInitDone = true
                val myIntent = Intent(this, CaptureService::class.java)
                myIntent.action = CaptureService.ACTION_ENABLE_CAPTURE
                myIntent.putExtra(CaptureService.EXTRA_RESULT_CODE, resultCode)
                myIntent.putExtras(data)
                // From Android O on, startForegroundService is required to start a service from
                // here, and the service must then call startForeground within a few seconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(myIntent)
                } else {
                    startService(myIntent)
                }
                Static.GbMirrorEnabled = true
                Static.SaveConfig()
                Static.MServiceStarted = true
            } else {
                Toast.makeText(this, "Projection failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //############################################################
    //# onListFragmentInteraction
    //############################################################
    override fun onListFragmentInteraction(item: Device?) {
        // The !! throws NullPointerException if the list passes a null item.
        Log.i(TAG, "onListFragmentInteraction: item ${item!!.deviceID}")

        handleFragmentDeviceConfig(item)
    }

    //############################################################
    //# RemoveDeviceFromNaView
    //############################################################
    // remove Device from navmenu
    fun RemoveDeviceFromNaView(removeDevice: Device) {
        // Removes only the drawer item; the device keeps its old menuID, so a later
        // AddDeviceToNaView finds no item, resets the id to -1 and creates a new item.
        val navView: NavigationView = findViewById(R.id.nav_view)
        val myMenu = navView.menu // Menu
        val myDevicesMenu = myMenu.findItem(R.id.nav_devices)
        val devMenu = myDevicesMenu.subMenu // Menu

        try {
            // A device that never got a drawer item has menuID -1; that case is only logged.
            if (removeDevice.menuID != -1) {
                try {
                    devMenu.removeItem(removeDevice.menuID)
                    Log.i(TAG, "RemoveDeviceFromNaView: item ${removeDevice.deviceID} removed from NavView")
                } catch (ex: Exception) {
                    Log.e(TAG, "RemoveDeviceFromNaView caught Exception while removing ${removeDevice.menuID}: ${ex.message}" +
                                " - WHAT TODO NOW?", ex)
                }
            } else {
                Log.e(TAG, "RemoveDeviceFromNaView ${removeDevice.deviceID} does not have a MenuID!")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "RemoveDeviceFromNaView Exception ${ex.message}", ex)
        }

        // The list is refreshed even when removal failed or there was nothing to remove.
        updateCurrentFragmentDeviceList()
    }

    //############################################################
    //# AddDeviceToNaView
    //############################################################
    // add new Device to navmenu
    fun AddDeviceToNaView(newDevice: Device) {
        // Works in two ways: it updates the item found under a valid menuID, or it creates a new
        // item and stores its id in the device.
        val navView: NavigationView = findViewById(R.id.nav_view)
        val myMenu = navView.menu // Menu
        val myDevicesMenu = myMenu.findItem(R.id.nav_devices)
        val devMenu = myDevicesMenu.subMenu // Menu

        try {
            // An existing menuID is checked with findItem; any exception resets it to -1 so a new
            // item is created below.
            if (newDevice.menuID != -1) {
                // check if really present!
                try {
                    // findItem returns null for an unknown id; the !! turns that into an
                    // exception, so the catch below resets the id.
                    val item = devMenu.findItem(newDevice.menuID)!!
                } catch (ex: Exception) {
                    Log.e(TAG, "AddDeviceToNaView caught Exception with ${newDevice.menuID}: ${ex.message} - reset back to -1!", ex)
                    newDevice.menuID = -1
                }
            }
            // Existing item: title, check state and switch are synced to the device. Setting the
            // switch fires its listener only when the value changes, and the listener then calls
            // handleSwitchDevice, which saves the device.
            if (newDevice.menuID != -1) {
                Log.i(TAG, "AddDeviceToNaView: Existing Menuitem for Device " + newDevice.deviceID + " MenuID(" + newDevice.menuID + ")")
                val myMenuItem = devMenu.findItem(newDevice.menuID)
                val switchMenuItem: Switch = myMenuItem.actionView.findViewById<Switch>(R.id.deviceswitch)

                myMenuItem.title = newDevice.deviceName
                myMenuItem.isChecked = newDevice.useDevice
                switchMenuItem.isChecked = newDevice.useDevice
            } else {
                // generateViewId returns an id that does not collide with generated view ids;
                // storing it in the device lets later calls find this item.
                val myMenuID = View.generateViewId()
                Log.i(TAG, "AddDeviceToNaView: Add NEW Menuitem for Device " + newDevice.deviceID + " MenuID(" + myMenuID + ")")
                // The item is added with group 0 and order 0.
                val myMenuItem = devMenu.add(0, myMenuID, 0, newDevice.deviceName)
                newDevice.menuID = myMenuID

                myMenuItem.setIcon(R.drawable.icon_weldatix_controller)
                myMenuItem.title = newDevice.deviceName
                myMenuItem.isCheckable = true
                myMenuItem.isChecked = newDevice.useDevice
                // The switch_item layout must contain a view with id deviceswitch for the lookup
                // below.
                myMenuItem.setActionView(R.layout.switch_item)
                // Returning true handles the click here, so a device item opens its page through
                // handleFragmentDeviceConfig and closes the drawer.
                myMenuItem.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        Log.i(TAG, "onMenuItemClick: item checked(" + item.isChecked + "): " + item.title + "-" + newDevice.deviceID)
                        if (handleFragmentDeviceConfig(newDevice)) {
                            // close the navigation drawer and proceed only if fragment handling succeeded
                            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
                            if (drawerLayout != null) {
                                drawerLayout.closeDrawers()
                            }
                        }
                        return true
                    }
                })
                val switchMenuItem: Switch = myMenuItem.actionView.findViewById<Switch>(R.id.deviceswitch)
                // The listener is attached before isChecked is set, so a device with useDevice
                // true calls handleSwitchDevice(true) right away and saves its config once.
                switchMenuItem.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        handleSwitchDevice(isChecked, newDevice)
                    }
                })
                switchMenuItem.isChecked = newDevice.useDevice

                // INVISIBLE hides the switch but keeps its space in the row.
                if (!Static.GNewFeatures || !Static.GbMirrorSupportEnabled) {
                    switchMenuItem.visibility = View.INVISIBLE
                }
            }
            // needs new NavigationView Listener
            navView.setNavigationItemSelectedListener(this)
        } catch (ex: Exception) {
            Log.e(TAG, "AddDeviceToNaView Exception ${ex.message}", ex)
        }

        // Every path, including a caught exception, ends with a list refresh.
        updateCurrentFragmentDeviceList()
    }

    //############################################################
    //# handleFragmentDeviceConfig
    //############################################################
    // open new Device Config Fragment
    fun handleFragmentDeviceConfig(newDevice: Device): Boolean {
        // WeldaTixController devices get a DeviceFragmentWeldaTix tagged with deviceID; other
        // types get a plain DeviceFragment with an empty tag. Both are added to the back stack,
        // and the method returns true.
        var fragment: Fragment
        var fragmentID = ""

        // Device types are compared by their toString text.
        if (newDevice.deviceType.toString() == DeviceType.WeldaTixController.toString()) {
            fragment = DeviceFragmentWeldaTix.newInstance()
            fragment.currentDevice = newDevice
            fragmentID = newDevice.deviceID
        } else {
            fragment = DeviceFragment.newInstance()
        }

        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_main_frame, fragment, fragmentID)
                .addToBackStack(fragmentID).commit()
            return true
        }
        return false
    }

    //############################################################
    //# updateCurrentFragmentDeviceList
    //############################################################
    // refresh the device list
    fun updateCurrentFragmentDeviceList() {
        // The shared fragment must be a DevicesListFragment; the cast throws otherwise.
        Log.i(TAG, "updateCurrentFragmentDeviceList: ENTER")
        val myFragmentDeviceList = fragmentDeviceList as DevicesListFragment
        myFragmentDeviceList.UpdateDeviceRecycler()
    }

    //############################################################
    //# updateFragmentDeviceList
    //############################################################
    // set new NewDeviceFragmentList
    fun updateFragmentDeviceList() {
        try {
            // commitAllowingStateLoss allows the commit even after the activity saved its state,
            // and the transaction can then be lost on restore. No back stack entry is added, so
            // back from the list exits.
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_main_frame, fragmentDeviceList, "MainActivity.fragmentDeviceList")
                .commitAllowingStateLoss()
        } catch (ex: Exception) {
            Log.e(TAG, "updateFragmentDeviceList Exception ${ex.message}", ex)
        }
    }


    //############################################################
    //# handlers
    //############################################################
    // handleSwitchWeldaTix
    fun handleSwitchWeldaTix(isChecked: Boolean) {
        // Three paths: nothing happens when GNewFeatures is off; while mAndroidInitDone is false
        // the consent dialog opens whatever isChecked is, and a granted result always enables
        // capture; otherwise CaptureService is started or stopped and the flag is saved.
        Log.i(TAG, "handleSwitchWeldaTix: ENTER")
        if (!Static.GNewFeatures) {
            Log.i(TAG, "handleSwitchWeldaTix: NEW FEATURES DISABLED!")
            return
        }

        if (!mAndroidInitDone) {
            mMediaProjectionManager =
                getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The result arrives in onActivityResult under REQUEST_MEDIA_PROJECTION.
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
            Toast.makeText(this, "Request MediaProjection Access", Toast.LENGTH_SHORT).show()
        } else {
            // Later enables send only the action; the grant extras are attached only in
            // onActivityResult.
            val myIntent = Intent(this, CaptureService::class.java)
            if (isChecked) {
                myIntent.action = CaptureService.ACTION_ENABLE_CAPTURE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(myIntent)
                } else {
                    startService(myIntent)
                }
                Static.MServiceStarted = true
                Static.GbMirrorEnabled = true
                Static.SaveConfig()
                // Pushes the current capture bitmap, if any, into the list's mirror button.
                UpdateImageReal()
            } else {
                // stop Ambilight
                myIntent.action = CaptureService.ACTION_DISABLE_CAPTURE
                stopService(myIntent)
                Static.MServiceStarted = false
                Static.GbMirrorEnabled = false
                Static.SaveConfig()
            }
        }
    }

    //############################################################
    //# handleSwitchDevice
    //############################################################
    // Device enable/disable
    fun handleSwitchDevice(isChecked: Boolean, myDevice: Device) {
        // Only DeviceWeldaTix instances are handled; any other Device is ignored without logging.
        Log.i(TAG, "switchMenuItem: feature checked(" + isChecked + "): " + myDevice.deviceID)
        if (myDevice is DeviceWeldaTix) {
            // CAM and BRIDGE devices save from a GlobalScope coroutine off the calling thread,
            // CONTROLLER devices save synchronously, and devices that are not DeviceWeldaTix are
            // ignored.
            if (myDevice.weldaTixDeviceType.internaltype == "CAM") {
                // Runs on a Dispatchers.Default thread, so useDevice changes only when the
                // coroutine runs, after this method has returned.
                GlobalScope.launch {
                    myDevice.useDevice = isChecked
                    myDevice.SaveConfig()
                }
            } else if (myDevice.weldaTixDeviceType.internaltype == "CONTROLLER") {
                // CONTROLLER devices are updated and saved on the calling thread, before this
                // method returns.
                Log.i(TAG, "switchMenuItem: CONTROLLER item checked(" + isChecked + "): " + myDevice.deviceID)
                myDevice.useDevice = isChecked
                myDevice.SaveConfig()
            } else if (myDevice.weldaTixDeviceType.internaltype == "BRIDGE") {
                GlobalScope.launch {
                    myDevice.useDevice = isChecked
                    myDevice.SaveConfig()
                }
            } else {
                // An internal type other than CAM, CONTROLLER or BRIDGE is logged, and useDevice
                // stays unchanged.
                Log.e(
                    TAG,
                    myDevice.deviceID + ": switchMenuItem: UNKNOWN DEVICE"
                )
            }
        }
    }

    // UpdateImageReal
    fun UpdateImageReal() {
        // Called directly after enabling capture and through UpdateImage; nothing happens when
        // there is no bitmap or the list has no view.
        if (Capture.mBitmap != null) {
            val myFragment = fragmentDeviceList
            // The list fragment has no view while a device page replaces it, and the view must be
            // touched from the main thread.
            myFragment.view?.findViewById<ImageButton>(R.id.item_mirrorButton)
                ?.setImageBitmap(Capture.mBitmap)
        }
    }

    // allow all operations on the main thread
    fun enableStrictMode() {
        // permitAll turns off every thread-policy check for the current thread and replaces any
        // earlier policy.
        val policy =
            StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
    }
}
