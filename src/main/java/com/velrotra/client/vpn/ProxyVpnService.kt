/*
 * Runs a VPN whose only effect is to give the phone's VPN network an HTTP proxy, the rented
 * "host:port". Each START or RESTART closes any old tunnel, goes foreground with a notification,
 * and builds a new tunnel. The tunnel has one local address and no routes, so traffic is not
 * captured. The proxy address is then published in the static connectedProxy, which the rest of
 * the app reads through isRunning. Every teardown path, whether stop, a failed establish or
 * onDestroy, goes through closeTunnel, so connectedProxy is blank whenever no tunnel is held.
 */
package com.velrotra.client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.velrotra.client.R

/**
 * Sends the phone's traffic through the rented HTTP proxy. START and RESTART (extra "proxy_address",
 * "host:port") build the tunnel anew; STOP closes it and stops the service.
 */
class ProxyVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.velrotra.client.vpn.START", "com.velrotra.client.vpn.RESTART" ->
                connect(intent.getStringExtra("proxy_address").orEmpty())
            "com.velrotra.client.vpn.STOP" -> stop()
        }
        // Not sticky, so if the system kills the service it is not restarted with a null intent
        // and no proxy address.
        return START_NOT_STICKY
    }

    private fun connect(address: String) {
        // Closing first lets RESTART replace the tunnel, and connectedProxy reads blank while the
        // new one is being built.
        closeTunnel()
        val appName = getString(R.string.app_name)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            1, Notification.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(appName).setContentText("VPN qua proxy $address").build()
        )
        // No route goes into the tunnel, so the proxy itself stays reachable; the VPN network's
        // HTTP proxy is what sends the traffic through it.
        tunnel = try {
            Builder().setSession(appName).addAddress("10.8.0.2", 32)
                .setHttpProxy(ProxyInfo.buildDirectProxy(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()))
                .establish()
        } catch (_: Exception) {
            null
        }
        // connectedProxy is set only after establish has given a descriptor, so isRunning never
        // reports a tunnel that failed.
        if (tunnel == null) stop() else connectedProxy = address
    }

    private fun stop() {
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        tunnel?.close()
        tunnel = null
        connectedProxy = ""
    }

    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "vpn"

        /** The proxy the tunnel goes through, blank while none runs. */
        @Volatile
        var connectedProxy = ""
            private set

        fun isRunning() = connectedProxy.isNotEmpty()
    }
}
