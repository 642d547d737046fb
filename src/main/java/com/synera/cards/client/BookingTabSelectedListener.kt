/*
 * Reloads BookingActivity's appointments when a tab is chosen: position 0 uses status "A", every
 * other position uses "I", and that same status is then recorded with setSelectedStatus.
 * Reselecting or leaving a tab does nothing.
 */
package com.synera.cards.client

import com.google.android.material.tabs.TabLayout

class BookingTabSelectedListener(private val context: BookingActivity): TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        val position = tab.position
        if (position == 0) {
            BookingActivity.reloadAppointments(context, "A")
            BookingActivity.setSelectedStatus(context, "A")
        } else {
            BookingActivity.reloadAppointments(context, "I")
            BookingActivity.setSelectedStatus(context, "I")
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }
}
