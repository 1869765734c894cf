/*
 * Appends the given icon string to the end of the activity's box text.
 */
package com.telnefen.vpnpro

class InsertIconAction(private val activity: FriendThreadActivity) : Function1<String, Unit> {
    override fun invoke(icon: String) {
        activity.box.append(icon)
    }
}
