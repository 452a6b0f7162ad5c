/*
 * Inflates device_fragment as a plain layout and, once the activity exists, gets a DeviceViewModel
 * scoped to this fragment; currentDevice is a public field that callers may set.
 */
package com.weldatix.app.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.weldatix.app.Device
import com.weldatix.app.R

class DeviceFragment : Fragment() {

    companion object {
        fun newInstance() = DeviceFragment()
    }

    private lateinit var viewModel: DeviceViewModel
    var currentDevice: Device? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.device_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same instance returns for it across configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(DeviceViewModel::class.java)

    }

}
