/*
 * Stand-in for a LAN's SSDP devices, on this machine's loopback: what the group address receives
 * is handed to every device, and each answers from its own loopback address, as multicast would
 * have it. A Sonos ZonePlayer answers a search for its type (or ssdp:all) the way Sonos players
 * do; the other devices are media renderers of another make. Answers are built from the request.
 */
package com.brinora.zero.host

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class Ssdp(sonos: Int, others: Int) : AutoCloseable {
  private val group = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val devices = (0 until sonos + others).map { i ->
    Device(i < sonos, DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.${2 + i}"), 0)), i)
  }

  /** The host:port that the group is reached at. */
  val address: String = "127.0.0.1:${group.localPort}"

  val sonosAddresses: List<String> = devices.filter { it.sonos }.map { it.socket.localAddress.hostAddress!! }

  init {
    thread(isDaemon = true, name = "ssdp-group") {
      val buf = ByteArray(2048)
      while (!group.isClosed) {
        val packet = DatagramPacket(buf, buf.size)
        try { group.receive(packet) } catch (e: Exception) { break }
        val request = String(packet.data, 0, packet.length, Charsets.UTF_8)
        devices.forEach { it.answer(request, packet.socketAddress) }
      }
    }
  }

  private class Device(val sonos: Boolean, val socket: DatagramSocket, val index: Int) {
    private val uuid = if (sonos) "RINCON_00000000000${index}01400" else "4d696e69-0000-0000-0000-00000000000$index"
    private val type = if (sonos) "urn:schemas-upnp-org:device:ZonePlayer:1" else "urn:schemas-upnp-org:device:MediaRenderer:1"

    fun answer(request: String, to: java.net.SocketAddress) {
      val lines = request.split("\r\n")
      if (!lines[0].startsWith("M-SEARCH")) return
      fun header(name: String) = lines.firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.substringAfter(':')?.trim()
      if (header("MAN") != "\"ssdp:discover\"") return
      val st = header("ST") ?: return
      if (st != type && st != "ssdp:all" && st != "upnp:rootdevice") return
      val ip = socket.localAddress.hostAddress
      val server = if (sonos) "Linux UPnP/1.0 Sonos/80.1-55140 (ZPS23)" else "Linux/5.10 UPnP/1.0 MiniRenderer/2.1"
      val port = if (sonos) 1400 else 49152
      val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\n" +
          "LOCATION: http://$ip:$port/xml/device_description.xml\r\nSERVER: $server\r\n" +
          "ST: $st\r\nUSN: uuid:$uuid::$st\r\n\r\n"
      val bytes = reply.toByteArray(Charsets.UTF_8)
      socket.send(DatagramPacket(bytes, bytes.size, to))
    }
  }

  override fun close() {
    group.close()
    devices.forEach { it.socket.close() }
  }
}
