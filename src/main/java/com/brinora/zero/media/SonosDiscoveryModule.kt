package com.brinora.zero.media

import android.content.Context
import android.net.wifi.WifiManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

import kotlin.concurrent.thread

/**
 * Finds Sonos speakers on the LAN by SSDP M-SEARCH over UDP multicast (239.255.255.250:1900)
 * and resolves the distinct source IPs of replies mentioning "Sonos".
 *
 * A WifiManager.MulticastLock is held while listening, since without it the Wi-Fi chip
 * may drop inbound multicast.
 */
class SonosDiscoveryModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ZeroSonosDiscovery"

  @ReactMethod
  fun discover(timeoutMs: Double, promise: Promise) {
    // Runs on its own thread because send and receive block, and the loop runs for up to 10 s.
    thread(name = "sonos-ssdp") {
      val wm = reactApplicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      // Not reference counted, so the single release in finally frees the lock even if it was
      // acquired more than once.
      val lock = wm.createMulticastLock("zero-sonos").apply { setReferenceCounted(false); acquire() }
      try {
        val hosts = mutableSetOf<String>()
        // Plain socket bound to an ephemeral source port.
        DatagramSocket().use { socket ->
          socket.soTimeout = 300 // short blocking-receive window; loop re-fires M-SEARCH ~1/s
          val msearch = (
            "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 1\r\n" +
            "ST: urn:schemas-upnp-org:device:ZonePlayer:1\r\n" +
            "\r\n"
          ).toByteArray(Charsets.UTF_8)
          // The search goes to the SSDP group unless the system property zero.ssdp names another
          // host:port.
          val target = System.getProperty("zero.ssdp") ?: "239.255.255.250:1900"
          val group = InetAddress.getByName(target.substringBeforeLast(':'))
          val port = target.substringAfterLast(':').toInt()

          // The timeout is clamped to 0.5–10 s. For example, 100 gives 500 ms and 60000 gives
          // 10000 ms.
          val deadline = System.currentTimeMillis() + timeoutMs.toLong().coerceIn(500, 10000)
          val buf = ByteArray(2048)
          // Starting at 0 makes the first pass send at once.
          var nextSend = 0L
          while (System.currentTimeMillis() < deadline) {
            if (System.currentTimeMillis() >= nextSend) {
              socket.send(DatagramPacket(msearch, msearch.size, group, port))
              nextSend = System.currentTimeMillis() + 1000
            }
            try {
              val pkt = DatagramPacket(buf, buf.size)
              socket.receive(pkt)
              val resp = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
              // Inside the while loop, continue skips to the next pass, so the deadline check
              // still applies.
              if (!resp.contains("Sonos", ignoreCase = true)) continue // drop stray NOTIFY / other devices
              val ip = pkt.address.hostAddress ?: continue
              hosts.add(ip) // set ⇒ one entry per distinct source IP
            } catch (_: SocketTimeoutException) {
              // window elapsed with no packet — re-send and keep listening until deadline
            }
          }
        }
        val arr = Arguments.createArray()
        for (h in hosts) arr.pushString(h)
        promise.resolve(arr)
      } catch (e: Exception) {
        // Any send or socket error rejects with no partial results, even if some hosts were
        // already found.
        promise.reject("sonos_discovery", e.message, e)
      } finally {
        lock.release()
      }
    }
  }
}
