/*
 * Receives the broadcast CaptureService sends from onDestroy and logs the service-started flag and
 * the result code it carries.
 */
package com.weldatix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.weldatix.app.globals.Static

class RestarterBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = RestarterBroadcastReceiver::class.qualifiedName
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "onReceive: Service was stopped: Started?=" + Static.MServiceStarted)
        Log.i(TAG, "onReceive: Service was running before, restart it!")
        // The default -1 marks a broadcast without the extra, unlike the 0 the service falls back
        // to.
        val mResultCode = intent.getIntExtra(CaptureService.EXTRA_RESULT_CODE, -1)
        Log.i(TAG, "onReceive: EXTRA_RESULT_CODE = $mResultCode")
    }
}
