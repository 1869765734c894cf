package com.telnefen.vpnpro

import android.view.View

/**
 * جای رزرو شده برای آگهی — فعلاً خاموش.
 */
object AdReserve {
    const val SLOT_MAIN = "main_under_status"
    const val SLOT_LICENSE = "license_bottom"

    fun enabled(): Boolean = false

    /**
     * Since enabled() returns false, a non-null slot is always set to GONE; a null slot is
     * ignored.
     */
    fun apply(slot: View?) {
        if (slot != null) slot.visibility = if (enabled()) View.VISIBLE else View.GONE
    }
}
