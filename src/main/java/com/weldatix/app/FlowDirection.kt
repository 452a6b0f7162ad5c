/*
 * Four flow directions, each carrying a numeric id from 0 to 3.
 */
package com.weldatix.app

enum class FlowDirection(val id: Int) {
    LeftToRight(0),
    TopDown(1),
    RightToLeft(2),
    BottomUp(3)
}
