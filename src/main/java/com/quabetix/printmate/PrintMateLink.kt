package com.quabetix.printmate

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.NetworkSpecifier
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper

/**
 * Joins the unit's hotspot network:
 *
 *  - [NetworkSpecifier] scopes the request to the unit's SSID only.
 *  - [removeCapability] of INTERNET lets a hotspot without internet access
 *    still satisfy the request.
 *  - [bindProcessToNetwork] then routes this process's traffic to the unit
 *    while it is connected; [release] and onLost undo that.
 */
class PrintMateLink(context: Context, private val listener: Listener) {

    interface Listener {
        fun onConnected()
        fun onUnavailable()
        fun onLost()
    }

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Network callbacks are delivered on this handler, so the listener always runs on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var callback: ConnectivityManager.NetworkCallback? = null

    fun connect(unit: PrintMateUnit) {
        // Drops any earlier request and binding first, so calling connect twice leaves only the
        // new callback registered.
        release()

        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(unit.ssid)
            .setWpa2Passphrase(unit.password)
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Until onLost or release, sockets the process opens without naming a network go
                // to the unit.
                cm.bindProcessToNetwork(network)
                listener.onConnected()
            }

            override fun onUnavailable() {
                // The request has already ended, so release() must not unregister it again.
                callback = null
                listener.onUnavailable()
            }

            override fun onLost(network: Network) {
                cm.bindProcessToNetwork(null)
                listener.onLost()
            }
        }
        callback = cb

        // Bounded: onUnavailable fires if the unit isn't found in time.
        cm.requestNetwork(request, cb, main, CONNECT_TIMEOUT_MS)
    }

    fun release() {
        callback?.let { cm.unregisterNetworkCallback(it) }
        callback = null
        cm.bindProcessToNetwork(null)
    }

    private companion object {
        /**
         * 30 seconds.
         */
        const val CONNECT_TIMEOUT_MS = 30_000
    }
}
