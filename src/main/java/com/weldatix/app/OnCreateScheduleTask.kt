/*
 * Calls Static.DiscoverDevices() once each time its Timer fires, on the Timer's own thread rather
 * than on the main thread.
 */
package com.weldatix.app

import com.weldatix.app.globals.Static
import java.util.TimerTask

/**
 * Scheduled by MainActivity.onCreate: by then InitApplication's UDP listener knows the Wi-Fi
 * broadcast address, so the controllers on the network are asked to announce themselves.
 */
class OnCreateScheduleTask : TimerTask() {
    override fun run() {
        Static.DiscoverDevices()
    }
}
