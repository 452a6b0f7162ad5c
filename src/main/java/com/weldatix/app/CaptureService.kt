/*
 * Runs screen capture as a foreground service and, for each captured frame, pushes LED data to
 * every enabled device in Static.GDeviceMap. onStartCommand posts the notification and queues the
 * intent for the IntentService worker thread, where runBackgroundLoop turns the permission result
 * code into a MediaProjection and onEnableCapture drives Capture with a per-frame callback. The
 * projection and result code live in the companion, so they are shared across service instances in
 * the process. onDestroy stops the capture and broadcasts the last result code to
 * RestarterBroadcastReceiver.
 */
package com.weldatix.app

import android.annotation.TargetApi
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.weldatix.app.globals.Static
import java.util.Random

/**
 * onStartCommand hands its intent to onHandleIntent, which passes it to runBackgroundLoop on the
 * worker thread. A null intent is skipped.
 */
class CaptureService : IntentService(BASE) {

    companion object {
        private const val REQUEST_MEDIA_PROJECTION = 1
        /**
         * A projection obtained by one start is reused by later starts in the same process instead
         * of being requested again from the result code.
         */
        var mMediaProjection: MediaProjection? = null
        var mStaticMainActivity: MainActivity? = null
        /**
         * Overwritten by every runBackgroundLoop and read by onDestroy; it stays 0 if no intent
         * was handled.
         */
        var resultCode = 0
        // Additional action while sending via Intent
        val ACTION_ENABLE_CAPTURE = "enable_capture"
        val ACTION_DISABLE_CAPTURE = "disable_capture"
        // Intent extra key for the permission result code
        val EXTRA_RESULT_CODE = "${BASE}EXTRA_RESULT_CODE"
        @JvmField
        val TAG = CaptureService::class.qualifiedName
        /**
         * BASE is a compile-time constant, so EXTRA_RESULT_CODE and the superclass constructor can
         * use it although it is declared after them; IntentService uses it to name its worker
         * thread.
         */
        private const val BASE = "com.weldatix.app.screencapture.service."

        // Framebuffer width in pixel
        val SCREENWIDTH = 320
        // Framebuffer height in pixel
        val SCREENHEIGHT = 240
    }

    private var display: VirtualDisplay? = null
    private var mMediaProjectionManager: MediaProjectionManager? = null
    private val requestMediaProjectionCode = REQUEST_MEDIA_PROJECTION
    private var onCaptureListener: ((Bitmap) -> Unit)? = null
    private val notificationId = Random().nextInt()
    /**
     * One Capture per service instance; disableCapture stops it in onDestroy.
     */
    private val capture = Capture(this)

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service onCreate")
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.i(TAG, "onHandleIntent: ENTER")
        if (intent != null) runBackgroundLoop(intent)
        Log.i(TAG, "onHandleIntent: EXIT")
    }

    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /* triggered for each service start
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand: ENTER")
        // Channels exist only from API 26; below that the builder ignores the channel id.
        val notificationChannelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("Capture", "Capture Service")
        } else {
            ""
        }
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, 0
        )
        val notification = NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle("Foreground Service Kotlin Example")
            .setContentText("Test")
            .setSmallIcon(R.drawable.icon_weldatix_controller)
            .setContentIntent(pendingIntent)
            .build()

        // Notification ID cannot be 0.
        startForeground(1, notification)
        // onStartCommand runs on the main thread, so the intent goes to the worker thread's onHandleIntent.
        super.onStartCommand(intent, flags, startId)
        Log.i(TAG, "onStartCommand: EXIT")
        // START_STICKY lets the system recreate the service with a null intent, and the null check
        // in onHandleIntent then skips the capture.
        return START_STICKY
    }

    // do everything what normally would happen in onStartCommand
    fun runBackgroundLoop(intent: Intent) {
        Log.i(TAG, "runBackgroundLoop: ENTER")
        mMediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // A missing extra yields 0.
        resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
        // getMediaProjection returns null unless the result code is RESULT_OK, so with the default
        // 0 this branch leaves the projection null.
        if (mMediaProjection == null) {
            mMediaProjection = mMediaProjectionManager!!.getMediaProjection(resultCode, intent)
        }
        if (mMediaProjection != null) {
            Log.i(TAG, "runBackgroundLoop: SUCCESS $resultCode")
            enableCapture()
        } else {
            Log.i(TAG, "runBackgroundLoop: FAILED $resultCode")
            // Delays the return of onHandleIntent by one second before the next queued intent is
            // handled.
            Thread.sleep(1000L)
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "CaptureService: onDestroy - Started?=" + Static.MServiceStarted)
        disableCapture()

        // send the result code to RestarterBroadcastReceiver
        val broadcastIntent =
            Intent(this, RestarterBroadcastReceiver::class.java)
        // The code from the latest runBackgroundLoop, or 0 if none ran in this process.
        broadcastIntent.putExtra(EXTRA_RESULT_CODE, resultCode)
        sendBroadcast(broadcastIntent)
        super.onDestroy()
    }

    private fun enableCapture() {
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; MainActivity
        // is opened so the user can grant capture again.
        if (CaptureService.mMediaProjection == null) {
            Log.i(TAG, "enableCapture: mMediaProjection == NULL")
            val intent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            Log.i(TAG, "enableCapture: run onEnableCapture")
            onEnableCapture()
        }
    }

    private fun onEnableCapture() {
        // A local copy allows the smart cast and keeps this run on one projection even if the
        // companion field changes.
        val mediaProjection = mMediaProjection
        if (mediaProjection != null) {
            Log.i(TAG, "onEnableCapture: BEGIN Capture!")
            capture.run(mediaProjection) {
                // called for each captured image
                Log.v(
                    TAG, "onEnableCapture: Image captured"
                            + " - Time Taken: " + Capture.timeTakenms + " ms"
                )
                // Enabled devices are handled one after another inside each frame callback, so the
                // time per frame grows with their count; a map value that is not a DeviceWeldaTix
                // throws ClassCastException.
                for ((_, value) in Static.GDeviceMap) {
                    val device = value as DeviceWeldaTix
                    if (device.useDevice) {
                        device.connect()
                        // LED data is only sent when processLedData reports true.
                        if (device.processLedData()) device.sendLedData()
                        Log.v(
                            TAG, "onEnableCapture: ProcessingTime ("
                                    + device.deviceID + "): " + Capture.timeTakenms + " ms"
                        )
                        device.CheckAndSleepFrameDelay()
                    }
                }
            }
            Log.i(TAG, "onEnableCapture: END Capture!")
            // Runs once capture.run returns and disconnects every device in the map, including
            // ones with useDevice false.
            for ((_, device) in Static.GDeviceMap) {
                (device as DeviceWeldaTix).disconnect()
            }
        }
    }

    private fun disableCapture() {
        capture.stop()
    }

    @TargetApi(26)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_NONE keeps notifications on this channel from being shown.
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        service.createNotificationChannel(chan)
        // The returned id is what onStartCommand passes to the notification builder.
        return channelId
    }
}
