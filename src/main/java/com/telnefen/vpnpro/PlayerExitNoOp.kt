/*
 * A no-argument callback that does nothing when invoked.
 */
package com.telnefen.vpnpro

private object PlayerExitNoOp : () -> Unit {
    override fun invoke() = Unit
}
