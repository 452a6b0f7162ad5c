/*
 * Shows the devices in Static.GDeviceList in a RecyclerView inside a pull-to-refresh layout, with
 * an optional mirror switch. onCreateView inflates the layout and picks a linear or grid layout
 * manager from the column-count argument. It then fills the list once and wires the pull gesture
 * to Static.DiscoverDevices, followed by a rebuild of the adapter. The host context must implement
 * OnListFragmentInteractionListener: onAttach stores it, and every adapter built by
 * UpdateDeviceRecycler receives it. The mirror switch and its row are shown and wired only when
 * both Static.GNewFeatures and Static.GbMirrorSupportEnabled are true.
 */
package com.weldatix.app.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.weldatix.app.Device
import com.weldatix.app.R
import com.weldatix.app.globals.Static
import kotlin.jvm.JvmStatic

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [OnListFragmentInteractionListener] interface.
 */

class DevicesListFragment : Fragment() {
    /**
     * Set in onCreateView, either to the inflated root when that root is a RecyclerView or to its
     * devicelistrecycleview child; while it is null, UpdateDeviceRecycler changes nothing.
     */
    private var mRecyclerView: RecyclerView? = null
    /**
     * Assigned only in the branch of onCreateView where the root is not a RecyclerView, from the
     * refreshView child.
     */
    private var mSwipeLayout : SwipeRefreshLayout? = null
    /**
     * Values of 1 or less give a single-column linear list, and larger values give a grid with
     * that many columns.
     */
    private var columnCount = 1
    /**
     * Null before onAttach and after onDetach; an adapter built during those times gets null.
     */
    private var listener: OnListFragmentInteractionListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG,"ENTER onCreate")

        // newInstance stores the count under ARG_COLUMN_COUNT; a bundle without that key reads as
        // 0, which still selects the linear layout.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
        // The view is usually not created yet at this point
        val refreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.refreshView);
        if( refreshLayout!= null) {
            // Rebuilds the list and clears the spinner straight away, because UpdateDeviceRecycler
            // only swaps the adapter and returns.
            refreshLayout.setOnRefreshListener({
                UpdateDeviceRecycler()
                val layout: SwipeRefreshLayout = requireView().findViewById(R.id.refreshView)
                layout.setRefreshing(false)
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_device_item_list, container, false)


        // Handles both a layout whose root is the RecyclerView itself and one that nests it next
        // to a SwipeRefreshLayout.
        if (view is RecyclerView) {
            mRecyclerView=view
        }
        else {
            mRecyclerView = view.findViewById(R.id.devicelistrecycleview)
            mSwipeLayout = view.findViewById(R.id.refreshView)
        }
        Log.i(TAG,"ENTER onCreateView")

            if (mRecyclerView != null ) {
                Log.i(TAG,"onCreateView is RecyclerView")
                with(mRecyclerView!!) {
                    // Example: columnCount 3 gives a three-column GridLayoutManager, while 0 or 1
                    // give a vertical LinearLayoutManager.
                    layoutManager = when {
                        columnCount <= 1 -> LinearLayoutManager(this@DevicesListFragment.context)
                        else -> GridLayoutManager(this@DevicesListFragment.context, columnCount)
                    }

                }
                // Fills the list at once from the current Static.GDeviceList, so the screen shows
                // the known devices before any refresh.
                UpdateDeviceRecycler()
            } else {
                Log.i(TAG,"onCreateView is NOT RecyclerView")
            }


            // A pull runs Static.DiscoverDevices, rebuilds the adapter from Static.GDeviceList and
            // then hides the indicator as soon as those calls return.
            mSwipeLayout!!.setOnRefreshListener({
            // Refresh items
            Static.DiscoverDevices()
            UpdateDeviceRecycler()
            val layout: SwipeRefreshLayout = requireView().findViewById(R.id.refreshView)
            layout.setRefreshing(false)

            })


            val vMirrorSwitch = view.findViewById<Switch>(R.id.item_switchMirror)


            // Only with both flags on does the switch forward each checked state to the main
            // activity's handleSwitchWeldaTix; otherwise it is hidden and gets no listener.
            if (Static.GNewFeatures && Static.GbMirrorSupportEnabled) {
                if (vMirrorSwitch != null) {
                    vMirrorSwitch.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->

                        var gMainActivity = Static.GMainActivity
                        // Static.GMainActivity may be null, and then toggling changes only the
                        // switch itself.
                        if (gMainActivity != null) {
                            gMainActivity.handleSwitchWeldaTix(b)
                        }
                    }
                }
            } else {
                if (vMirrorSwitch != null)
                    vMirrorSwitch.setVisibility(View.GONE)
            }

            // The listener is already attached here, so checking the switch also calls
            // handleSwitchWeldaTix(true) when it is wired.
            if (Static.GbMirrorEnabled) {
                if (vMirrorSwitch != null) {
                    vMirrorSwitch.isChecked = Static.GbMirrorEnabled
                }
            }

            // Negates the condition above, so the whole mirror row is hidden whenever the switch
            // would be.
            if (!Static.GNewFeatures || !Static.GbMirrorSupportEnabled) {
                val vMirrorRow = view.findViewById<LinearLayout>(R.id.fragment_weldatix_mirror)

                if (vMirrorRow != null) {
                    vMirrorRow.visibility = View.GONE
                }
            }
            return view
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Checks the host at attach time, so a host without the interface fails with a
        // RuntimeException before any adapter is built.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }
    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the detached host; adapters built after this get null.
        listener = null
    }

    /**
     * A new adapter is built from the current Static.GDeviceList on each call; on an exception it
     * is only logged and the previous adapter stays.
     */
    fun UpdateDeviceRecycler() {
        try {

            mRecyclerView?.adapter = DeviceRecyclerViewAdapter(Static.GDeviceList, listener)
        }
        catch(ex : Exception)
        {
            Log.e(TAG,"UpdateDeviceRecycler: failed with exception "+ex.message)
        }
    }
    /**
     * Implemented by the host context; each adapter built here receives it to report a chosen
     * Device, which may be null.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Device?)
    }

    companion object{

        /**
         * The fully qualified class name serves as the log tag.
         */
        private val TAG = DevicesListFragment::class.qualifiedName

        const val ARG_COLUMN_COUNT = "column-count"
        /**
         * Lets Java callers use newInstance without the Companion qualifier; the count travels in
         * the arguments bundle, so onCreate reads it back, also after the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(columnCount: Int): DevicesListFragment {
            val fragment = DevicesListFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, columnCount)
            fragment.arguments = args
            return fragment
        }
    }

}
