/*
 * Stand-in for the VPN device, which Robolectric lacks: a shadow of VpnService.Builder, and (Service)
 * of VpnService.protect(DatagramSocket). The builder's calls are accepted, and establish() hands back
 * a ParcelFileDescriptor over one end of a connected pair of loopback UDP sockets, so that each read
 * of it is one IPv4 packet and each write sends one, as on a tun device. A run feeds packets in and
 * reads the service's replies at the other end, [tunnel].
 */
package com.example.stayfree

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowVpnDevice {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder
    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation fun establish(): ParcelFileDescriptor {
        val device = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val end = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        device.connect(end.localAddress)
        end.connect(device.localAddress)
        tunnel = end
        // The JDK keeps a channel's descriptor in its field fd (needs --add-opens java.base/sun.nio.ch).
        val fd = device.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(device) as FileDescriptor
        return object : ParcelFileDescriptor(ParcelFileDescriptor.open(File("/dev/null"), MODE_READ_ONLY)) {
            override fun getFileDescriptor() = fd

            override fun close() {
                // An empty packet wakes a reader blocked on the device, so that it sees the service stopped.
                end.write(ByteBuffer.allocate(0))
                device.close()
                end.close()
                super.close()
            }
        }
    }

    @Implements(VpnService::class)
    class Service : ShadowVpnService() {
        @Implementation fun protect(socket: DatagramSocket) = true
    }

    companion object {
        /** The far end of the last device established: what the phone's apps send and receive. */
        @Volatile var tunnel: DatagramChannel? = null
    }
}
