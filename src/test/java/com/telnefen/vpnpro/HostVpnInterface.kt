/*
 * Replaces VpnService.Builder under Robolectric. Each setter returns the real builder unchanged,
 * and addDisallowedApplication records the package name. establish copies that record into
 * lastDisallowed and then hands back the read end of a pipe. Tests read lastDisallowed after the
 * service establishes its interface to see which apps were left out.
 */
package com.telnefen.vpnpro

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in, on the host's side, for the device's VPN interface (VpnService.Builder): the real
 * builder needs Android's libcore to parse addresses and the system to make the interface, so on
 * the host it takes the settings as given, keeps the apps left out of the tunnel, and establish
 * gives the read end of a pipe as the descriptor. No packets pass through it (the tunnel library
 * is a stand-in too).
 */
@Implements(VpnService.Builder::class)
class HostVpnInterface {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun setSession(session: String): VpnService.Builder = builder

    @Implementation
    protected fun setMtu(mtu: Int): VpnService.Builder = builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    protected fun setBlocking(blocking: Boolean): VpnService.Builder = builder

    @Implementation
    protected fun setMetered(metered: Boolean): VpnService.Builder = builder

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // Duplicates are kept, in the order of the calls.
        disallowed.add(packageName)
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        // The copy lives in the companion, so it reflects whichever builder called establish last,
        // and it is volatile because the service may establish on another thread.
        lastDisallowed = disallowed.toList()
        val (read, write) = ParcelFileDescriptor.createPipe()
        // With its only write end closed, a read on the returned descriptor sees end of stream
        // instead of blocking.
        write.close()
        return read
    }

    private val disallowed = mutableListOf<String>()

    companion object {
        /** The apps the last established interface leaves out. */
        @Volatile var lastDisallowed: List<String> = emptyList()
    }
}
