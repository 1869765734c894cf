/*
 * Per-package entry with a name, an icon and a system flag; only isExcluded can be reassigned.
 */
package com.telnefen.vpnpro

import android.graphics.drawable.Drawable

data class AppInfoItem(
    val packageName: String,
    val appName: String,
    val icon: Drawable,
    val isSystem: Boolean,
    var isExcluded: Boolean
)
