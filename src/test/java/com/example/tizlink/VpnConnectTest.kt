/*
 * Exercises FluxVpnService end to end through the v2ray channel: connect starts the core on the
 * TUN interface, traffic and status reach Dart, and disconnect, stop and revoke tear everything
 * down. It also covers connect errors, overlapping start and stop commands during setup, per-app
 * proxy preferences reaching the VpnService builder, and interface changes passed to the core.
 * Status and log events land in the host's shared events list, which the helpers filter by
 * channel.
 */
package com.example.tizlink

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import com.example.tizlink.device.ShadowVpnServiceBuilder
import com.example.tizlink.host.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    private val config = mapOf("config" to "mixed-port: 7891\n")

    /**
     * Listens on the status and log channels before connecting, so the events sent during connect
     * are captured.
     */
    private fun connectedHost(): FlutterHost {
        val host = FlutterHost()
        host.listen("flux.vpn/v2ray_status")
        host.listen("flux.vpn/native_log")
        assertEquals(true, host.call("flux.vpn/v2ray", "connect", config).value)
        return host
    }

    /**
     * Filters while holding the list's lock, because events may be appended while the test reads
     * them.
     */
    private fun FlutterHost.logs() = synchronized(events) {
        events.filter { it.first == "flux.vpn/native_log" }.map { (it.second as Map<*, *>)["message"] as String }
    }

    private fun FlutterHost.statuses() = synchronized(events) { events.filter { it.first == "flux.vpn/v2ray_status" }.map { it.second } }

    @Test
    fun connectRunsTheCoreOnTheTunAndDisconnectStopsIt() {
        val host = connectedHost()
        assertTrue(MihomoNative.isLoaded)
        assertTrue(MihomoNative.getVersion().contains("stand-in"))
        // There are exactly two status events so far, false before true.
        assertEquals(listOf(false, true), host.statuses())
        // The log names the TUN descriptor the service got and the one handed to the core, and the
        // two must differ.
        val fds = Regex("original fd=(\\d+), go fd=(\\d+)").find(host.logs().joinToString("\n"))!!.groupValues
        assertNotEquals(fds[1], fds[2])
        assertTrue(MihomoNative.isRunning())
        assertEquals(true, host.call("flux.vpn/v2ray", "isConnected").value)
        assertEquals("{\"up\":0,\"down\":0}", host.call("flux.vpn/v2ray", "getTrafficStats").value)

        // Bytes the device writes into the TUN reach the core and show as upload speed.
        host.sendTunTraffic(3000)
        val texts = mutableSetOf<String?>()
        host.runUntil {
            // Each pass moves the main looper clock on by one second and records the notification
            // text, until the expected speed line appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // one notification tick
            texts += host.notificationText()
            "↓ 0 B/s  ↑ 2 KB/s" in texts
        }
        // The Dart side reads the same second's traffic as the notification.
        assertEquals("{\"up\":3000,\"down\":0}", host.call("flux.vpn/v2ray", "getTrafficStats").value)

        assertEquals(true, host.call("flux.vpn/v2ray", "disconnect").value)
        // Disconnect clears the host's service reference, stops the core and ends with a false
        // status.
        assertNull(host.service)
        assertFalse(MihomoNative.isRunning())
        assertEquals(false, host.statuses().last())
        assertEquals(false, host.call("flux.vpn/v2ray", "isConnected").value)
    }

    @Test
    fun connectAnswersItsErrors() {
        // With consent = false the VPN cannot be established, and connect reports this as
        // CONNECTION_FAILED.
        val host = FlutterHost(consent = false)
        host.listen("flux.vpn/native_log")
        assertEquals("INVALID_ARGUMENT", host.call("flux.vpn/v2ray", "connect").errorCode)

        val refused = host.call("flux.vpn/v2ray", "connect", config)
        assertEquals("CONNECTION_FAILED", refused.errorCode)
        assertEquals("VPN service failed to establish", refused.errorMessage)
        assertNull(host.service)

        // A config that the core refuses: the service resets the core, the interface and its flags.
        val failing = FlutterHost()
        failing.listen("flux.vpn/native_log")
        // An empty config is not turned away as an argument error. The core's startTun refuses it
        // instead, and the reply carries the same message as a refused VPN.
        val reply = failing.call("flux.vpn/v2ray", "connect", mapOf("config" to ""))
        assertEquals("VPN service failed to establish", reply.errorMessage)
        assertTrue(failing.logs().contains("mihomo startTun failed: config is empty"))
        assertFalse(MihomoNative.isRunning())
        assertFalse(FluxVpnService.isVpnRunning)
        assertEquals(false, failing.call("flux.vpn/v2ray", "isConnected").value)
    }

    @Test
    fun startRequestsDuringSetupRunItOnceAndAStopDuringSetupReleasesIt() {
        val host = connectedHost()
        val service = host.service!!
        val connectivity = host.activity.getSystemService(ConnectivityManager::class.java)
        // Sends a start or stop intent straight to the existing service with a chosen start id.
        fun command(action: String, startId: Int) =
            service.withIntent(Intent(host.activity, FluxVpnService::class.java).setAction(action)).startCommand(0, startId)
        // A setup ends either with the success line or with the stopped-during-setup line, so
        // counting both counts finished setups.
        fun setupsEnded() = host.logs().count { it.contains("started successfully (c-shared TUN)") || it.endsWith("stopped during setup") }

        // Two start requests back to back: the second finds setup still running and is ignored.
        service.get().onRevoke()
        // The revoke just before leaves the service stopped, so this start runs a full setup.
        command(FluxVpnService.ACTION_START, 10)
        command(FluxVpnService.ACTION_START, 11)
        // Two setups have ended: the connect from connectedHost and start 10. Start 11 only logs
        // that setup is already running.
        host.runUntil { setupsEnded() == 2 }
        assertTrue(host.logs().any { it.endsWith("is already running") })
        // One start log comes from connect and one from start 10, which shows that start 11 began
        // no second setup.
        assertEquals(2, host.logs().count { it.startsWith("Starting mihomo with TUN") })
        assertTrue(FluxVpnService.isVpnRunning)

        // A stop while setup runs: setup releases the core, the tunnel and the network callback it started.
        service.get().onRevoke()
        command(FluxVpnService.ACTION_START, 12)
        command(FluxVpnService.ACTION_STOP, 13)
        // Start 12 is the third setup, and it ends because of stop 13.
        host.runUntil { setupsEnded() == 3 }
        assertTrue(host.logs().any { it.endsWith("stopped during setup") })
        // Waits for the network callback registered during setup to be removed.
        host.runUntil { shadowOf(connectivity).networkCallbacks.isEmpty() } // unregistered once the core stops
        assertFalse(MihomoNative.isRunning())
        assertFalse(FluxVpnService.isVpnRunning)
    }

    /**
     * Stores the per-app proxy settings, with the flutter. key prefix, through a separate host. It
     * then connects and disconnects so the service builds its interface from those settings, and
     * returns the last builder that established one.
     */
    private fun builderWith(enabled: Boolean, mode: String): ShadowVpnServiceBuilder {
        FlutterHost().activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.per_app_proxy_enabled", enabled)
            .putString("flutter.per_app_proxy_mode", mode)
            .putString("flutter.per_app_proxy_apps", "[\"org.example.notes\",\"com.example.tizlink\"]")
            .commit()
        val host = connectedHost()
        host.call("flux.vpn/v2ray", "disconnect")
        return ShadowVpnServiceBuilder.lastEstablished()
    }

    @Test
    fun perAppProxySettingsReachTheBuilder() {
        val include = builderWith(true, "include")
        // Include mode keeps only the listed apps other than this app, which is dropped from the
        // list.
        assertEquals(listOf("org.example.notes"), include.allowedApplications)
        assertEquals(emptyList<String>(), include.disallowedApplications)
        assertEquals(listOf("172.19.0.1/30"), include.addresses)
        assertEquals(listOf("0.0.0.0/0"), include.routes)
        assertEquals(listOf("172.19.0.2"), include.dnsServers)
        assertEquals(9000, include.mtu)

        // Exclude mode puts this app ahead of the listed ones. With the setting off, only this app
        // is kept out of the tunnel.
        assertEquals(listOf("com.example.tizlink", "org.example.notes"), builderWith(true, "exclude").disallowedApplications)
        assertEquals(listOf("com.example.tizlink"), builderWith(false, "include").disallowedApplications)
    }

    @Test
    fun stopActionRevokeAndNetworkChanges() {
        val host = connectedHost()
        val connectivity = host.activity.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(connectivity).networkCallbacks.single()
        // A link change on network 7 that names wlan9 must pass the interface name to the core,
        // which then shows it in its version text.
        callback.onLinkPropertiesChanged(ShadowNetwork.newInstance(7), LinkProperties().apply { interfaceName = "wlan9" })
        assertTrue(MihomoNative.getVersion().contains("interface wlan9"))

        // The notification's disconnect action sends ACTION_STOP to the service.
        val service = host.service!!.get()
        // The foreground notification has exactly one action, and its pending intent stops the
        // service.
        val stop = shadowOf(service).lastForegroundNotification.actions.single().actionIntent
        stop.send()
        host.runUntil { host.service == null }
        assertFalse(FluxVpnService.isVpnRunning)
        assertFalse(MihomoNative.isRunning())

        assertEquals(true, host.call("flux.vpn/v2ray", "connect", config).value)
        // Revoke stops the core and sends a false status, and the service stops itself but stays
        // reachable through host.service.
        host.service!!.get().onRevoke()
        host.runUntil { host.statuses().last() == false }
        assertFalse(FluxVpnService.isVpnRunning)
        assertFalse(MihomoNative.isRunning())
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
    }
}
