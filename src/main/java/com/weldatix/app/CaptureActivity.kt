/*
 * Asks the user for screen-capture consent as soon as the activity opens. On approval it passes
 * the grant to CaptureService in a start intent, marks mirroring as enabled in Static's saved
 * config and closes itself. onCreate publishes this instance in Static and calls
 * startMediaProjection, which shows the system consent screen unless mMediaProjectionInitDone is
 * set. The answer comes back in onActivityResult under request code 1. The companion flags live
 * for the whole process, not per instance. On refusal only a toast is shown and the activity stays
 * open.
 */
package com.weldatix.app

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.weldatix.app.globals.Static

@RequiresApi(Build.VERSION_CODES.O)
class CaptureActivity : AppCompatActivity() {
    private val REQUEST_MEDIA_PROJECTION:Int = 1
    private lateinit var mMediaProjectionManager: MediaProjectionManager

    companion object{
        private val TAG = CaptureActivity::class.qualifiedName
        var mMediaProjectionInitDone = false
        var mInitDone = false
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG,"onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        // Publishes this instance globally before consent is requested, so it is reachable while
        // the system dialog is showing.
        Static.GCaptureActivity= this
        startMediaProjection()
    }
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG,"onActivityResult")
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == Activity.RESULT_OK) {
                mInitDone = true
                // create and start service
                val intent = Intent(this, CaptureService::class.java)
                intent.action = CaptureService.ACTION_ENABLE_CAPTURE
                intent.putExtra(CaptureService.EXTRA_RESULT_CODE, resultCode)
                // Copies the consent result's extras next to the result code, so the service gets
                // the full grant; data is assumed non-null whenever the result is RESULT_OK.
                intent.putExtras(data!!)
                Log.i(TAG, "onActivityResult: getMediaProjection SUCCESS")
                // From Android O, starting a service from the background requires
                // startForegroundService, and the service must then promote itself to the
                // foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
                Static.GbMirrorEnabled = true
                Static.SaveConfig()
                Static.MServiceStarted=true
                Log.i(TAG,"onActivityResult: FINISH")
                // The activity exists only to obtain consent, so it closes once the service is
                // started.
                finish()
            } else {
                Log.i(TAG,"onActivityResult: getMediaProjection FAILED")
                Toast.makeText(this, "Error, Projection failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun startMediaProjection(){
        Log.i(TAG,"startMediaProjection")
        if (!mMediaProjectionInitDone){
            mMediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // Opens the system consent dialog; the user's answer arrives in onActivityResult
            // tagged with REQUEST_MEDIA_PROJECTION.
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
        } else{
            Log.i(TAG,"mMediaProjectionInitDone already done")
        }
    }
}
