/*
 * Hosts the screen for one device: the intent's type extra picks DeviceFragmentWeldaTix for
 * controllers, bound to their Static.GDeviceMap entry, and the generic DeviceFragment for any
 * other type.
 */
package com.weldatix.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.weldatix.app.globals.Static
import com.weldatix.app.ui.device.DeviceFragment
import com.weldatix.app.ui.device.DeviceFragmentWeldaTix

class DeviceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_activity)
        // After recreation the fragment manager restores the existing fragment, so the replace
        // runs only on first creation.
        if (savedInstanceState == null) {
            val deviceType = intent.getStringExtra(ITEM_DEVICE_TYPE)
            val deviceKey = intent.getStringExtra(ITEM_DEVICE_KEY)
            // The extra is compared with the enum name, not its internalname.
            val deviceFragment = if (deviceType == DeviceType.WeldaTixController.toString()) {
                val fragment = DeviceFragmentWeldaTix.newInstance()
                // A missing key or absent entry leaves currentDevice null.
                fragment.currentDevice = Static.GDeviceMap[deviceKey]
                fragment
            } else {
                DeviceFragment.newInstance()
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, deviceFragment)
                .commitNow()
        }
    }

    companion object {
        val ITEM_DEVICE_KEY = "item_key"
        val ITEM_DEVICE_TYPE = "item_type"
    }
}
