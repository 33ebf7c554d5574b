/*
 * Checks the OkHttp client the app installs in React Native's OkHttpClientProvider: its timeouts,
 * ping interval and retry setting. It also checks that a lost network empties the shared client's
 * connection pool. A single-use loopback server answers one request over keep-alive, so one
 * connection is pooled. The ConnectivityManager shadow then fires onLost at every registered
 * callback.
 */
package com.brinora.zero.media

import android.net.ConnectivityManager
import com.facebook.react.modules.network.OkHttpClientProvider
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import okhttp3.Request
import com.brinora.zero.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** MainApplication installs the client on create. */
@RunWith(RobolectricTestRunner::class)
class ZeroHttpClientTest {
  @After fun endProcess() = Host.endProcess()

  @Test
  fun clientHasTheSettingsAndANetworkChangeDropsPooledConnections() {
    val client = OkHttpClientProvider.createClient()
    assertEquals(15_000, client.connectTimeoutMillis)
    assertEquals(30_000, client.readTimeoutMillis)
    assertEquals(30_000, client.writeTimeoutMillis)
    assertEquals(15_000, client.pingIntervalMillis)
    assertTrue(client.retryOnConnectionFailure)

    // One keep-alive connection to a loopback server goes into the pool.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    thread {
      server.accept().use { s ->
        val input = s.getInputStream().bufferedReader()
        // Reads header lines up to the blank one that ends the request.
        while (input.readLine().isNotEmpty()) {}
        // HTTP/1.1 with a Content-Length and no Connection: close leaves the connection reusable,
        // so the client pools it.
        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".toByteArray())
        s.getOutputStream().flush()
        // Holding the socket open two seconds keeps the pooled connection alive while the pool is
        // counted.
        Thread.sleep(2000)
      }
    }
    val shared = OkHttpClientProvider.getOkHttpClient()
    shared.newCall(Request.Builder().url("http://127.0.0.1:${server.localPort}/").build()).execute().use {
      assertEquals("ok", it.body!!.string())
    }
    // The body was read and the response closed, so the connection sits idle in the pool.
    assertEquals(1, shared.connectionPool.connectionCount())

    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(7)) }
    assertEquals(0, shared.connectionPool.connectionCount())
    server.close()
  }
}
