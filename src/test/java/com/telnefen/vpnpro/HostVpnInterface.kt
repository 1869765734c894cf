package com.telnefen.vpnpro

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in, on the host's side, for the device's VPN interface: under Robolectric
 * VpnService.Builder.establish gives nothing, so this shadow gives the service the read end of a
 * pipe as its descriptor. No packets pass through it (the tunnel library is a stand-in too).
 */
@Implements(VpnService.Builder::class)
class HostVpnInterface {
    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val (read, write) = ParcelFileDescriptor.createPipe()
        write.close()
        return read
    }
}
