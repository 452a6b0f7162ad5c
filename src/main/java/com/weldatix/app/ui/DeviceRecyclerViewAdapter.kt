/*
 * Shows a list of Device objects as rows with name, IP, a green background when online, and a
 * switch whose meaning depends on the DeviceWeldaTix internaltype. Tapping a row or its image
 * button passes that row's device to the optional listener. Toggling the switch goes to
 * handleSwitchFeature: CAM and BRIDGE devices get an HTTP GET on a background coroutine, and
 * CONTROLLER devices store useDevice and save their config. The switch state shown on bind comes
 * from lastLedMode or useDevice, which handleSwitchFeature updates, so a rebound row shows the
 * last toggle.
 */
package com.weldatix.app.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.weldatix.app.Device
import com.weldatix.app.DeviceWeldaTix
import com.weldatix.app.R
import com.weldatix.app.globals.Static

import java.net.URL

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * [RecyclerView.Adapter] that can display a [Device] and makes a call to the
 * specified [DevicesListFragment.OnListFragmentInteractionListener].
 */
class DeviceRecyclerViewAdapter(
    private val mValues: List<Device>,
    private val mListener: DevicesListFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder>() {

    /**
     * Shared by all rows and assigned in init, it reads the Device from the clicked view's tag,
     * which onBindViewHolder sets before attaching it.
     */
    private val mOnClickListener: View.OnClickListener

    companion object {
        val TAG = DeviceRecyclerViewAdapter::class.qualifiedName;
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_device_item, parent, false)
        view.setOnClickListener {

        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mDeviceName.text = item.deviceName
        holder.mDeviceIP.text = item.IPAddress
        // detach the listener of a recycled holder so setting the state below does not trigger it
        holder.mDeviceSwitchFeature.setOnCheckedChangeListener(null)
        // a recycled holder may have hidden its switch for the device it showed before
        holder.mDeviceSwitchFeature.visibility = View.VISIBLE

        // Only DeviceWeldaTix items get a type-specific icon and switch; for other Device types
        // these views are left as they were.
        if( item is DeviceWeldaTix){
            if( item.weldaTixDeviceType.internaltype == "CAM"){
                holder.mDeviceButton.setImageResource(R.drawable.icon_weldatix_controller_cam)
                holder.mDeviceSwitchFeature.text = "Enable Camera"
                // The switch is on only when lastLedMode is 3, the value handleSwitchFeature
                // writes when a CAM is enabled; 0 or any other value shows it off.
                if( item.lastLedMode == 3){
                    holder.mDeviceSwitchFeature.isChecked = true
                }
                else{
                    holder.mDeviceSwitchFeature.isChecked = false
                }
            }
            else if( item.weldaTixDeviceType.internaltype == "CONTROLLER"){
                holder.mDeviceButton.setImageResource(R.drawable.icon_weldatix_controller)
                holder.mDeviceSwitchFeature.text = "Enable Screen mirroring"
                // The switch stays visible only if both flags are true; for example, GNewFeatures
                // true with GbMirrorSupportEnabled false hides it. Its checked state is still set
                // below.
                if( !Static.GNewFeatures || !Static.GbMirrorSupportEnabled ){
                    holder.mDeviceSwitchFeature.visibility = View.GONE
                }
                holder.mDeviceSwitchFeature.isChecked = item.useDevice
            }
            else if( item.weldaTixDeviceType.internaltype == "BRIDGE"){
                holder.mDeviceButton.setImageResource(R.drawable.icon_weldatix_controller_bridge)
                holder.mDeviceSwitchFeature.text = "Enable Hue"
                // The switch is on only when lastLedMode is 1, the value handleSwitchFeature
                // writes when a BRIDGE is enabled.
                if( item.lastLedMode == 1){
                    holder.mDeviceSwitchFeature.isChecked = true
                }
                else{
                    holder.mDeviceSwitchFeature.isChecked = false
                }

            }
            else{
                Log.i(TAG, "onBindViewHolder: ${item.weldaTixDeviceType.internalname}, ${item.deviceName}")
                holder.mDeviceSwitchFeature.visibility = View.GONE // hide the switch
            }
        }
        if( item.IsOnline) {
            holder.mFragmentDeviceItemLayout.setBackgroundResource(R.drawable.layout_green);
        } else {
            // Passing 0 clears the background, so a recycled holder that showed an online device
            // loses its green background.
            holder.mFragmentDeviceItemLayout.setBackgroundResource(0)
        }

        Log.i(TAG, "onBindViewHolder: item = ${item.deviceID}")
        // The tag carries the item to the shared mOnClickListener, which casts it back to Device.
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
        holder.mDeviceButton.setOnClickListener {
            mListener?.onListFragmentInteraction(item)
        }
        // This is attached only after the checked state is set above, so binding does not trigger
        // a device request or save.
        holder.mDeviceSwitchFeature.setOnCheckedChangeListener { buttonView, isChecked ->
            handleSwitchFeature(isChecked, item)
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Looks up the row's child views once per inflated row, so binding only assigns values.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mDeviceButton: ImageButton = mView.findViewById(R.id.item_Button)
        val mDeviceName: TextView = mView.findViewById(R.id.item_devicename)
        val mDeviceIP: TextView = mView.findViewById(R.id.item_deviceip)
        val mDeviceSwitchFeature: Switch = mView.findViewById(R.id.item_switchFeature)
        val mFragmentDeviceItemLayout: LinearLayout = mView.findViewById(R.id.item_Layout)

        /**
         * Adds the displayed device name to the default text, for logging.
         */
        override fun toString(): String {
            return super.toString() + " '" + mDeviceName.text + "'"
        }
    }

    /**
     * Updates the device's in-memory state first, on the caller's thread, so a later rebind shows
     * the new switch state; only the HTTP calls run in the background. Non-DeviceWeldaTix devices
     * are ignored.
     */
    fun handleSwitchFeature(isChecked: Boolean, myDevice: Device) {
        Log.i(TAG, "handleSwitchFeature: feature checked(${isChecked}): ${myDevice.deviceID}")
        if( myDevice is DeviceWeldaTix){
            if( myDevice.weldaTixDeviceType.internaltype == "CAM"){
                myDevice.lastLedMode = if (isChecked) 3 else 0
                // The coroutine runs on the default dispatcher, off the main thread, where the
                // blocking URL.readBytes reads the whole response. For example, enabling a CAM
                // requests /setcolormode?mode=3 on the device's IPAddress.
                GlobalScope.launch {
                    val nLEDMode = if (isChecked) "3" else "0";
                    val szUrl = "http://${myDevice.IPAddress}/setcolormode?mode=$nLEDMode";
                    try {
                        val url = URL(szUrl);
                        val bytes: ByteArray = url.readBytes()
                        val szResultsFromController = bytes.toString(Charsets.UTF_8);
                        Log.i(TAG, "${myDevice.deviceID}: handleSwitchFeature: (${szUrl}) RESULT ${szResultsFromController}");
                    } catch (ex: Exception) {
                        Log.e(TAG, "${myDevice.deviceID}: handleSwitchFeature: (${szUrl}) FAILED ${ex.message}");
                    }
                }
            }
            else if( myDevice.weldaTixDeviceType.internaltype == "CONTROLLER"){
                Log.i(TAG, "handleSwitchFeature: CONTROLLER item checked(${isChecked}): ${myDevice.deviceID}")
                // Nothing is sent over the network here; the choice is kept through SaveConfig.
                myDevice.useDevice = isChecked
                myDevice.SaveConfig();
            }
            else if( myDevice.weldaTixDeviceType.internaltype == "BRIDGE"){
                myDevice.lastLedMode = if (isChecked) 1 else 0
                // Enabling a BRIDGE requests /sethuesupport?value=1 and disabling requests
                // value=0. The response is logged the same way as for a CAM.
                GlobalScope.launch {
                    val nHueSupport = if (isChecked) "1" else "0";
                    val szUrl = "http://${myDevice.IPAddress}/sethuesupport?value=$nHueSupport";
                    try {
                        val url = URL(szUrl);
                        val bytes: ByteArray = url.readBytes()
                        val szResultsFromController = bytes.toString(Charsets.UTF_8);
                        Log.i(TAG, "${myDevice.deviceID}: handleSwitchFeature: (${szUrl}) RESULT ${szResultsFromController}");
                    } catch (ex: Exception) {
                        Log.e(TAG, "${myDevice.deviceID}: handleSwitchFeature: (${szUrl}) FAILED ${ex.message}");
                    }
                }
            }
            else{
                // An unknown type changes no state and sends no request.
                Log.e(TAG, "${myDevice.deviceID}: handleSwitchFeature: UNKNOWN DEVICE")
            }
        }
    }

    init {
        // This runs when the adapter is constructed, so the listener exists before any row is
        // bound.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Device

            // notify the listener of the selected device
            mListener?.onListFragmentInteraction(item)
        }
    }
}
