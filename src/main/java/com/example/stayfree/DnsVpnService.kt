/*
 * Runs a local VPN whose only route is a virtual DNS address, so the system sends DNS queries into
 * the tunnel while other traffic keeps its normal path. A reader thread pulls raw IPv4 packets
 * from the tunnel descriptor, keeps only UDP sent to port 53 of that address, and hands each query
 * to a pool of eight workers. Each worker asks the upstream resolvers in order and wraps the first
 * answer in a hand-built IPv4/UDP packet, written back into the tunnel under a lock on the shared
 * output stream. The companion flag running ties together the start check, the read loop and
 * shutdown.
 */
package com.example.stayfree

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * An on-device DNS VPN.
 *
 * It routes ONLY the device's DNS through the tunnel (other traffic still flows
 * normally, so apps keep working) and forwards every query to Cloudflare for
 * Families, writing the answer back to the asking app.
 */
class DnsVpnService : VpnService() {

    @Volatile private var tun: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    private var pool: ExecutorService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start request while the flag is set keeps the existing tunnel instead of
        // building another; START_STICKY asks the system to recreate the service if it is killed.
        if (running) return START_STICKY
        startVpn()
        return START_STICKY
    }

    private fun startVpn() {
        // The virtual DNS address is both the announced DNS server and the only route, so only
        // traffic to it enters the tunnel; blocking mode makes the reader's read wait for packets.
        val pfd = try {
            Builder()
                .setSession("SearchFreee filter")
                .addAddress(LOCAL_ADDR, 32)
                .addDnsServer(VIRTUAL_DNS)
                .addRoute(VIRTUAL_DNS, 32)   // route ONLY DNS through the tunnel
                .setMtu(4200)
                .setBlocking(true)
                .establish()
        } catch (e: Exception) {
            Log.e(TAG, "Could not start the VPN", e); stopSelf(); return
        }
        // establish() returns null when the app is not prepared for VPN use, so the service ends
        // without setting the running flag.
        if (pfd == null) { stopSelf(); return }   // VPN permission missing
        tun = pfd
        running = true
        pool = Executors.newFixedThreadPool(8)   // lookups run concurrently
        // The reader receives the descriptor and pool directly, so it does not depend on the
        // fields that stopVpn clears.
        reader = Thread { readLoop(pfd, pool!!) }.also { it.start() }
    }

    private fun readLoop(pfd: ParcelFileDescriptor, pool: ExecutorService) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)   // shared; writes synchronized
        // 32767 bytes exceeds the 4200-byte MTU, so a whole packet fits in one read.
        val buf = ByteArray(32767)
        try {
            while (running) {
                val len = input.read(buf)
                if (len < 0) break
                // A negative length means the stream ended; zero means no packet, so the loop
                // waits briefly instead of spinning.
                if (len == 0) { Thread.sleep(20); continue }
                // The packet is copied out because buf is reused by the next read while workers
                // may still hold the query.
                handlePacket(buf.copyOf(len), output, pool)
            }
        } catch (e: Exception) {
            // Errors after stopVpn cleared the flag come from closing the descriptor and are not
            // logged.
            if (running) Log.e(TAG, "VPN reading stopped", e)
        } finally {
            // A reader that ends while its own tunnel is still current closes it and the pool and
            // clears the flag, so a later start command builds a new tunnel; one whose tunnel was
            // already stopped or replaced leaves the flag to the tunnel that now runs.
            if (tun === pfd) stopVpn()
        }
    }

    private fun handlePacket(p: ByteArray, out: FileOutputStream, pool: ExecutorService) {
        if (p.size < 28) return
        if (((p[0].toInt() shr 4) and 0xF) != 4) return     // IPv4 only
        // The low nibble of the first byte counts 32-bit words, so 0x45 gives a 20-byte header;
        // values below 5 are malformed.
        val ipHdr = (p[0].toInt() and 0xF) * 4
        if (ipHdr < 20) return
        if (p.size < ipHdr + 8) return
        if ((p[9].toInt() and 0xFF) != 17) return            // UDP only
        // only traffic to our virtual DNS address
        val dst = p.copyOfRange(16, 20)
        // Only packets addressed to the four octets of VIRTUAL_DNS pass; the third octet is masked
        // because it exceeds the signed byte range.
        if (dst[0].toInt() != 10 || dst[1].toInt() != 111 || (dst[2].toInt() and 0xFF) != 222 || dst[3].toInt() != 2) return
        // Ports and lengths are read big-endian from the UDP header that starts right after the IP
        // header.
        val srcPort = ((p[ipHdr].toInt() and 0xFF) shl 8) or (p[ipHdr + 1].toInt() and 0xFF)
        val dstPort = ((p[ipHdr + 2].toInt() and 0xFF) shl 8) or (p[ipHdr + 3].toInt() and 0xFF)
        if (dstPort != 53) return
        val udpLen = ((p[ipHdr + 4].toInt() and 0xFF) shl 8) or (p[ipHdr + 5].toInt() and 0xFF)
        // The payload is bounded by both the UDP length field and the bytes actually read; e.g.
        // udpLen 40 in a 60-byte packet with a 20-byte IP header gives min(32, 32) = 32.
        val payloadLen = minOf(udpLen - 8, p.size - ipHdr - 8)
        if (payloadLen <= 0) return
        val dnsQuery = p.copyOfRange(ipHdr + 8, ipHdr + 8 + payloadLen)
        val srcIp = p.copyOfRange(12, 16)
        // Counted per accepted query before the lookup, so failed lookups are counted too.
        statQueries++
        pool.execute { forward(dnsQuery, srcIp, srcPort, out) }
    }

    /**
     * Resolvers are tried in list order, each with a 4-second receive timeout; the first reply
     * wins and later resolvers are skipped.
     */
    private fun forward(query: ByteArray, clientIp: ByteArray, clientPort: Int, out: FileOutputStream) {
        var answer: ByteArray? = null
        for (upstream in UPSTREAM) {
            try {
                DatagramSocket().use { s ->
                    protect(s)                     // bypass the VPN — no routing loop
                    s.soTimeout = 4000
                    val addr = InetAddress.getByName(upstream)
                    s.send(DatagramPacket(query, query.size, addr, 53))
                    // A reply longer than 4096 bytes is cut to the buffer size by the receive.
                    val rbuf = ByteArray(4096)
                    val rp = DatagramPacket(rbuf, rbuf.size)
                    s.receive(rp)
                    answer = rbuf.copyOf(rp.length)
                }
                // Reached only when receive returned, so a timeout or send error falls through to
                // the next resolver.
                break
            } catch (e: Exception) {
                Log.d(TAG, "Lookup via $upstream failed: ${e.message}")
            }
        }
        val reply = answer ?: return               // both failed — client times out, no answer
        val pkt = buildUdpPacket(reply, clientIp, clientPort)
        // Several workers write concurrently, so locking on the shared stream keeps each packet
        // one whole write; a failed write drops the reply.
        synchronized(out) { try { out.write(pkt) } catch (_: Exception) {} }
    }

    /** Build an IPv4 + UDP packet carrying `payload` back to the client. */
    private fun buildUdpPacket(payload: ByteArray, dstIp: ByteArray, dstPort: Int): ByteArray {
        // The reply always has a 20-byte IP header without options and an 8-byte UDP header, so
        // the payload starts at offset 28.
        val total = 20 + 8 + payload.size
        val p = ByteArray(total)
        p[0] = 0x45.toByte()                                   // IPv4, header 20 bytes
        p[2] = (total shr 8).toByte(); p[3] = total.toByte()
        p[6] = 0x40.toByte(); p[8] = 64; p[9] = 17             // DF, TTL 64, proto UDP
        // src = virtual DNS (10.111.222.2), dst = the client
        p[12] = 10; p[13] = 111; p[14] = 222.toByte(); p[15] = 2
        dstIp.copyInto(p, 16, 0, 4)
        // The checksum field must be zero while the header sum is computed; the result is then
        // stored big-endian in bytes 10 and 11.
        p[10] = 0; p[11] = 0
        val cs = ipChecksum(p, 20)
        p[10] = (cs shr 8).toByte(); p[11] = cs.toByte()
        val u = 20
        // Source port 53 and the virtual address as source match where the client sent its query,
        // so its socket accepts the reply.
        p[u] = 0; p[u + 1] = 53                                 // src port 53
        p[u + 2] = (dstPort shr 8).toByte(); p[u + 3] = dstPort.toByte()
        val udpLen = 8 + payload.size
        p[u + 4] = (udpLen shr 8).toByte(); p[u + 5] = udpLen.toByte()
        p[u + 6] = 0; p[u + 7] = 0                              // UDP checksum optional for IPv4
        payload.copyInto(p, 28, 0, payload.size)
        return p
    }

    /**
     * Computes the ones'-complement sum of len bytes read as big-endian 16-bit words; len must be
     * even because each step reads two bytes.
     */
    private fun ipChecksum(b: ByteArray, len: Int): Int {
        var sum = 0
        var i = 0
        while (i < len) { sum += ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF); i += 2 }
        // Carries above 16 bits are folded back until none remain; e.g. 0x2A1B3 becomes 0xA1B3 +
        // 0x2 = 0xA1B5, whose complement is 0x5E4A.
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv()) and 0xFFFF
    }

    /**
     * The flag is cleared first so the reader stops looping and does not log the error caused by
     * closing the descriptor; shutdownNow discards queued lookups.
     */
    private fun stopVpn() {
        running = false
        try { pool?.shutdownNow() } catch (_: Exception) {}
        try { tun?.close() } catch (_: Exception) {}   // unblocks reader.read(), which then ends
        tun = null; pool = null; reader = null
    }

    override fun onRevoke() { stopVpn(); super.onRevoke() }   // VPN permission taken away
    override fun onDestroy() { stopVpn(); super.onDestroy() }

    companion object {
        private const val TAG = "StayFreeVpn"
        // Cloudflare for Families resolvers; the system property stayfree.dns (addresses separated
        // by commas) replaces them, so that a run can point the filter at this machine.
        private val UPSTREAM get() = System.getProperty("stayfree.dns")?.split(",") ?: listOf("1.1.1.3", "1.0.0.3")
        private const val LOCAL_ADDR = "10.111.222.1"
        private const val VIRTUAL_DNS = "10.111.222.2"           // the only routed address
        /**
         * Both flags live in the companion, so they outlast a service instance and are visible to
         * other threads; statQueries is never reset here.
         */
        @Volatile var running: Boolean = false
        @Volatile var statQueries: Long = 0

        fun start(c: Context) {
            c.startService(Intent(c, DnsVpnService::class.java))
        }

        fun stop(c: Context) {
            c.stopService(Intent(c, DnsVpnService::class.java))
        }
    }
}
