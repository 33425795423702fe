/*
 * Immutable device record holding id, name, lock state and remaining days.
 */
package com.example.stayfree

data class DeviceInfo(val id: Int, val name: String, val locked: Boolean, val daysLeft: Int)
