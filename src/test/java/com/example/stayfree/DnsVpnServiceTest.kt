/*
 * Runs DnsVpnService under Robolectric with the shadowed VPN device. Each test writes hand-built
 * IPv4/UDP DNS packets into the tunnel's far end and reads the service's replies back from it.
 * Before each test Stubs.dns sets stayfree.dns and the service is started, and after each test it
 * is destroyed. Each reply's headers are checked, and the reply is reduced to its DNS id and its
 * last four bytes.
 */
package com.example.stayfree

import android.content.Intent
import java.net.DatagramPacket
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The filter as Android runs it, on the stand-in VPN device, asking the stand-in resolvers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnDevice::class, ShadowVpnDevice.Service::class])
class DnsVpnServiceTest {
    /**
     * Queries go from client to filter, and replies must come back the other way.
     */
    private val client = byteArrayOf(10, 111, 222.toByte(), 1)
    private val filter = byteArrayOf(10, 111, 222.toByte(), 2)
    private val service = Robolectric.buildService(DnsVpnService::class.java, Intent())

    @Before fun start() {
        Stubs.dns()
        service.create().startCommand(0, 1)
    }

    @After fun stop() {
        service.destroy()
    }

    /** An IPv4/UDP packet from port 40053 of the phone carrying an A query for [name]. */
    private fun query(name: String, id: Int, version: Int = 4, protocol: Int = 17, to: ByteArray = filter, port: Int = 53): ByteArray {
        // The DNS header holds the id, flags, a question count of one, an answer count of zero,
        // and two more zero counts packed into putInt(0).
        val dns = ByteBuffer.allocate(512).putShort(id.toShort()).putShort(0x0100).putShort(1).putShort(0).putInt(0)
        name.split(".").forEach { dns.put(it.length.toByte()).put(it.toByteArray()) }
        dns.put(0).putShort(1).putShort(1)
        // The size adds 20 bytes of IPv4 header and 8 of UDP. For "example.com" the DNS part is 12
        // + 8 + 4 + 1 + 4 = 29 bytes, so size is 57 and the UDP length is 37.
        val size = 28 + dns.position()
        // The first byte carries the version and a header length of 5 words. Both checksum fields
        // stay 0.
        return ByteBuffer.allocate(size).put((version shl 4 or 5).toByte()).put(0).putShort(size.toShort())
            .putInt(0).put(64).put(protocol.toByte()).putShort(0).put(client).put(to)
            .putShort(40053.toShort()).putShort(port.toShort()).putShort((size - 20).toShort()).putShort(0)
            .put(dns.array(), 0, dns.position()).array()
    }

    private fun send(packet: ByteArray) = ShadowVpnDevice.tunnel!!.write(ByteBuffer.wrap(packet))

    private fun reply(): ByteBuffer {
        val packet = DatagramPacket(ByteArray(4096), 4096)
        // The receive waits at most 15 s, so a reply that never comes fails with a timeout instead
        // of hanging the run.
        ShadowVpnDevice.tunnel!!.socket().apply { soTimeout = 15_000 }.receive(packet)
        return ByteBuffer.wrap(packet.data, 0, packet.length)
    }

    /** Checks one reply's IPv4 and UDP headers and returns its DNS id and answered address. */
    private fun answer(reply: ByteBuffer): Pair<Int, String> {
        assertEquals(0x45, reply.get(0).toInt())
        assertEquals(17, reply.get(9).toInt())
        assertEquals(filter.toList(), (12..15).map { reply.get(it) })
        assertEquals(client.toList(), (16..19).map { reply.get(it) })
        assertEquals(53, reply.getShort(20).toInt())
        assertEquals(40053, reply.getShort(22).toInt() and 0xFFFF)
        // Sums the ten 16-bit header words and folds the carries back in. A correct header
        // checksum brings the sum to 0xFFFF.
        var sum = (0 until 20 step 2).sumOf { reply.getShort(it).toInt() and 0xFFFF }
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        assertEquals("header checksum", 0xFFFF, sum)
        val end = reply.limit()
        // The id follows the 28 bytes of IPv4 and UDP headers. The address is read from the
        // reply's last four bytes.
        return (reply.getShort(28).toInt()) to (end - 4 until end).joinToString(".") { (reply.get(it).toInt() and 0xFF).toString() }
    }

    @Test fun answersQueriesThatEnterTheTunnelWithTheResolversAnswer() {
        send(query("example.com", 1))
        send(query("adult.example", 2))
        // Both queries go out before either reply is read, and associate keys the replies by id,
        // so they may arrive in either order.
        assertEquals(mapOf(1 to "93.184.215.14", 2 to "0.0.0.0"), listOf(reply(), reply()).associate(::answer))
    }

    @Test fun answersOnlyIpv4UdpToThe53OfTheFilterAndSkipsASilentResolver() {
        val resolvers = System.getProperty("stayfree.dns")
        System.setProperty("stayfree.dns", "127.0.0.2,$resolvers")
        try {
            val before = DnsVpnService.statQueries
            // Each of these four breaks one rule (IPv6, TCP, addressed to the client, port 5353).
            // The first reply must be query 7's, and only one query may be counted.
            send(query("example.com", 3, version = 6))
            send(query("example.com", 4, protocol = 6))
            send(query("example.com", 5, to = client))
            send(query("example.com", 6, port = 5353))
            send(query("wikipedia.org", 7))
            assertEquals(7 to "185.15.59.224", answer(reply()))
            assertEquals(before + 1, DnsVpnService.statQueries)
        } finally {
            System.setProperty("stayfree.dns", resolvers)
        }
    }
}
