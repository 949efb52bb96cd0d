/*
 * Launches the activity through FlutterHost and checks the start-up work. Every channel must have
 * a handler, unknown methods must answer not implemented and the native library must be loaded.
 * Notification permission must be requested, and a battery-optimisation exemption request must be
 * started.
 */
package com.example.tizlink

import android.Manifest
import android.provider.Settings
import com.example.tizlink.host.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun launchRegistersChannelsAndAsksForPermissions() {
        val host = FlutterHost()
        val messenger = host.activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (channel in listOf("flux.vpn/v2ray", "flux.vpn/v2ray_status", "flux.vpn/native_log", "flux.vpn/upgrade")) {
            assertNotNull(channel, messenger.getMessageHandler(channel))
        }
        assertTrue(host.call("flux.vpn/v2ray", "noSuchMethod").notImplemented)
        assertTrue(MihomoNative.isLoaded)

        val activity = shadowOf(host.activity)
        // single() also requires notification permission to be the only permission asked for in
        // that request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, activity.lastRequestedPermission.requestedPermissions.single())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.nextStartedActivity.action)
    }
}
