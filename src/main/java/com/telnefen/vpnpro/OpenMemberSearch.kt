/*
 * Starts MemberSearchActivity from the given activity, using an explicit intent that carries no
 * extras.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.content.Intent

/** Opens the member search screen. */
internal class OpenMemberSearch(private val act: Activity) : () -> Unit {
    override fun invoke() {
        act.startActivity(Intent(act, MemberSearchActivity::class.java))
    }
}
