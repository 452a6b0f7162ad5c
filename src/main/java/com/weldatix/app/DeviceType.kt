/*
 * Device kinds, each with a numeric id and an internal name.
 */
package com.weldatix.app

enum class DeviceType(
    val id: Int,
    val internalname: String
) {
    UnknownDevice(0,"UnknownDevice"),
    WeldaTixController(5,"WeldaTix_Controller"),
    PhilipsHueColorLight(6,"PhilipsHueColorLight");
}
