/*
 * Empty ViewModel obtained by both device fragments; it holds no state.
 */
package com.weldatix.app.ui.device

import androidx.lifecycle.ViewModel

class DeviceViewModel : ViewModel() {

}
