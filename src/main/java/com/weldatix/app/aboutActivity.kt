/*
 * Shows the about screen: the toolbar becomes the action bar, a version label is set and a tap on
 * the about text opens the product site in a browser.
 */
package com.weldatix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class aboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        Log.i(TAG, "ENTER onCreate")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // setSupportActionBar throws IllegalStateException if the activity theme already supplies
        // an action bar.
        setSupportActionBar(toolbar)
        val textViewVersion = findViewById<TextView>(R.id.textViewVersion)
        // The version is fixed in code rather than read from the package info, so it changes only
        // when this string is edited.
        textViewVersion.text = "Version: 0.5.102"
        val textViewAbout = findViewById<TextView>(R.id.textViewAbout)
        // Opens the site in a browser. Without an app that handles ACTION_VIEW for the URI the
        // click is only logged.
        textViewAbout.setOnClickListener {
            Log.i(TAG, "textViewAbout: click")
            val browserIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.product-site.example"))
            try {
                startActivity(browserIntent)
            } catch (ex: ActivityNotFoundException) {
                Log.e(TAG, "textViewAbout: no browser ${ex.message}")
            }
        }
    }

    companion object {
        /**
         * TAG is the fully qualified class name.
         */
        private val TAG = aboutActivity::class.qualifiedName
    }
}
