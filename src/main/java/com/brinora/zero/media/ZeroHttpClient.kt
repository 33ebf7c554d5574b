package com.brinora.zero.media

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import com.facebook.react.modules.network.OkHttpClientProvider

import java.util.concurrent.TimeUnit

/**
 * Installs Zero's tuned OkHttp client once as React Native's global client
 * (OkHttpClientProvider.setOkHttpClientFactory), so every consumer of OkHttpClientProvider
 * inherits its timeouts, ping interval and retry setting.
 *
 * Also evicts pooled connections whenever the default network becomes available or is lost.
 */
object ZeroHttpClient {
  private const val TAG = "ZeroHttpClient"

  fun install(app: Application) {
    // The factory is stored, not run here. It builds a client only when OkHttpClientProvider needs
    // one.
    OkHttpClientProvider.setOkHttpClientFactory {
      OkHttpClientProvider.createClientBuilder(app)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        // HTTP/2 ping health-check: a connection that stops answering PINGs is declared dead
        // and its streams failed instead of hanging.
        .pingInterval(15, TimeUnit.SECONDS)
        // Retry a connection failure on a fresh route.
        .retryOnConnectionFailure(true)
        .build()
    }

    // Evict pooled connections when the default network changes, since connections
    // made over the previous network are likely dead.
    try {
      // If the service is missing, install returns early; the factory above is already set.
      val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
      cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        // Both callbacks evict the pool, so a network switch usually evicts twice (lost, then
        // available).
        override fun onAvailable(network: Network) = evictPool("available")
        override fun onLost(network: Network) = evictPool("lost")
      })
    } catch (e: Exception) {
      Log.w(TAG, "network callback not registered: ${e.message}")
    }
  }

  private fun evictPool(why: String) {
    try {
      // Evicts from the client that OkHttpClientProvider holds. Any failure is logged and never
      // thrown back into the network callback.
      OkHttpClientProvider.getOkHttpClient().connectionPool.evictAll()
      Log.i(TAG, "default network $why \u2014 dropped pooled connections")
    } catch (e: Exception) {
      Log.w(TAG, "evictAll failed: ${e.message}")
    }
  }
}
