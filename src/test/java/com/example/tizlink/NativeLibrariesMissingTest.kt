/*
 * Checks that the connect call and every MihomoNative wrapper still answer, instead of throwing,
 * when loading the native libraries has failed. Calls that return a status give the same "not
 * loaded" text built from loadError, and queries give neutral values. Calls with no result must
 * simply return.
 */
package com.example.tizlink

import com.example.tizlink.host.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Runs in a JVM of its own, whose library path lacks the native core (see pom.xml). */
@RunWith(RobolectricTestRunner::class)
class NativeLibrariesMissingTest {
    @Test
    fun everyWrapperAnswersWhenTheLibrariesCouldNotBeLoaded() {
        val host = FlutterHost()
        assertFalse(MihomoNative.isLoaded)
        val loadError = MihomoNative.loadError
        // loadError is passed as the assertion message, so a failure shows the recorded cause.
        assertTrue(loadError, loadError.contains("mihomo") && loadError.contains("nativeLibDir="))

        val reply = host.call("flux.vpn/v2ray", "connect", mapOf("config" to "mixed-port: 7891\n"))
        assertEquals("CONNECTION_FAILED", reply.errorCode)
        // connect reports the load error through the channel with a different prefix from the one
        // the wrapper calls below use.
        assertEquals("Native library load failed: $loadError", reply.errorMessage)

        val notLoaded = "Native libraries not loaded: $loadError"
        assertEquals(notLoaded, MihomoNative.setup("/"))
        assertEquals(notLoaded, MihomoNative.startTun(0, "mixed-port: 7891\n"))
        assertEquals(notLoaded, MihomoNative.registerVpnService(Robolectric.buildService(FluxVpnService::class.java).get()))
        assertEquals("{\"up\":0,\"down\":0}", host.call("flux.vpn/v2ray", "getTrafficStats").value)
        assertEquals("unknown", MihomoNative.getVersion())
        assertFalse(MihomoNative.isRunning())
        MihomoNative.stop()
        MihomoNative.setLogLevel("debug")
        MihomoNative.notifyNetworkChange("wlan0")
    }
}
