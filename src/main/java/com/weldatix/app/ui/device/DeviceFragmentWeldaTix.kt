package com.weldatix.app.ui.device

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.weldatix.app.Device
import com.weldatix.app.R

class DeviceFragmentWeldaTix : Fragment() {

    companion object {
        private val TAG = DeviceFragmentWeldaTix::class.qualifiedName
        fun newInstance() = DeviceFragmentWeldaTix()
    }

    private lateinit var viewModel: DeviceViewModel
    var currentDevice: Device? = null
    private var mRecyclerView: RecyclerView? = null
    private var mSwipeLayout : SwipeRefreshLayout? = null
    /**
     * Counts consecutive reloads after connection errors; a page that finishes while no reload is
     * pending resets it to 0.
     */
    var reloadTry: Int = 0
    /**
     * True from scheduling a reload until it runs, so the onPageFinished that follows the failed
     * load leaves reloadTry alone.
     */
    private var reloadPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "$this: onCreate()")
        super.onCreate(savedInstanceState)
        // Keeps this instance through configuration changes, so currentDevice, a plain field not
        // stored in the arguments, stays set.
        retainInstance = true
    }



    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.device_fragment_weldatix, container, false)
        if (view is RecyclerView) {
            mRecyclerView=view
        }
        else {
            mRecyclerView = view.findViewById(R.id.devicelistrecycleview)
        }
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back is consumed only on key release and only when the WebView has history; key-down
        // events and every other key return false and pass on.
        view.findViewById<WebView>(R.id.webview_weldatix).setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            Log.i(TAG, "setOnKeyListener: OnKeyListener " + keyCode)
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Inside the lambda, view is the WebView the listener sits on, so findViewById
                // with its own id returns that same WebView.
                if (event.getAction() == KeyEvent.ACTION_UP && view.findViewById<WebView>(R.id.webview_weldatix).canGoBack()) {
                    Log.i(TAG, "setOnKeyListener: OnKeyListener TRUE ")
                    view.findViewById<WebView>(R.id.webview_weldatix).goBack()
                    return@OnKeyListener true
                }
            }
            Log.i(TAG, "setOnKeyListener: OnKeyListener FALSE ")
            false
        })
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        Log.i(TAG, "onActivityCreated: opened for " + currentDevice?.deviceName + " ")
        // JavaScript and content access are on, while file access, including access from file
        // URLs, is off.
        requireView().findViewById<WebView>(R.id.webview_weldatix).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview_weldatix).settings.allowContentAccess = true
        requireView().findViewById<WebView>(R.id.webview_weldatix).settings.allowFileAccess = false
        requireView().findViewById<WebView>(R.id.webview_weldatix).settings.allowFileAccessFromFileURLs = false
        requireView().findViewById<WebView>(R.id.webview_weldatix).settings.allowUniversalAccessFromFileURLs = false
        requireView().findViewById<WebView>(R.id.webview_weldatix).settings.cacheMode = 0
        requireView().findViewById<WebView>(R.id.webview_weldatix).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i(TAG, "webview.onPageFinished: URL LOAD $url")
                // a failed load finishes too, after its error has scheduled the reload
                if (!reloadPending) reloadTry = 0
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                Log.v(TAG, "webview.onLoadResource: URL LOAD $url")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
                Log.e(TAG, "webview.onReceivedError: URL FAIL ${request?.url} with error ${error.errorCode} + ${error.description}  try $reloadTry ")
                // Retries only page URLs, those containing !# or ending in /; for example, a URL
                // ending in / qualifies and one ending in .png is only logged.
                if (("${request?.url}".contains("!#") || "${request?.url}".endsWith("/"))){
                    // At most 5 reloads, each a second later on the main thread, until a page
                    // finishes and resets the count.
                    if(error.errorCode == WebViewClient.ERROR_CONNECT && reloadTry < 5){
                        reloadPending = true
                        // Example: a first ERROR_CONNECT raises reloadTry from 0 to 1 and reloads
                        // 1000 ms later; after five failures in a row reloadTry is 5 and no
                        // further reload is scheduled.
                        view?.postDelayed({ reloadPending = false; view.loadUrl("${request?.url}") }, 1000)
                        reloadTry++
                    }
                }
            }
        }
        // Starts the first load, which drives the client callbacks above.
        requireView().findViewById<WebView>(R.id.webview_weldatix)?.loadUrl("http://${currentDevice?.IPAddress}")

    }

}
