/*
 * Eight LED setup variants, each with a numeric id from 1 through 8.
 */
package com.weldatix.app

enum class LedSetups(val id: Int) {
    Right_Cclock_bottom_right_up(1),
    Top_Cclock_top_right_left(2),
    Left_Cclock_top_left_down(3),
    Bottom_Cclock_bottom_left_right(4),
    Right_Clock_top_right_down(5),
    Top_Clock_top_left_right(6),
    Left_Clock_bottom_left_up(7),
    Bottom_Clock_bottom_right_left(8)
}
