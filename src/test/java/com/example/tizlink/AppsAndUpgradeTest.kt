/*
 * Drives the app's Flutter method channels through FlutterHost against Robolectric's package
 * manager and activity shadows. One check covers the installed-app list, one covers the proxy IP,
 * and one covers APK install requests, including the intent they start and the error codes for bad
 * calls.
 */
package com.example.tizlink

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.util.Base64
import com.example.tizlink.host.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppsAndUpgradeTest {
    /**
     * Installs a package labelled with its own name under the given ApplicationInfo flags, so that
     * system apps and updated system apps can be faked.
     */
    private fun FlutterHost.installSystemApp(packageName: String, flags: Int) {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.flags = flags; nonLocalizedLabel = packageName }
        })
    }

    @Test
    fun installedAppsAreListedSortedWithIcons() {
        val host = FlutterHost()
        host.installApps("org.example.beta" to "Beta", "org.example.alpha" to "alpha")
        // A plain system app must be left out, while an app that is also flagged as an updated
        // system app must still be listed.
        host.installSystemApp("android.system.hidden", ApplicationInfo.FLAG_SYSTEM)
        host.installSystemApp("android.system.updated", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)

        @Suppress("UNCHECKED_CAST")
        val apps = host.call("flux.vpn/v2ray", "getInstalledApps").value as List<Map<String, String>>
        // The list is ordered by app name without regard to case: alpha, android.system.updated,
        // Beta. A case-sensitive sort would put Beta first.
        assertEquals(listOf("org.example.alpha", "android.system.updated", "org.example.beta"), apps.map { it["packageName"] })
        assertEquals("alpha", apps[0]["appName"])
        val icon = Base64.decode(apps[0]["icon"], Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.size)
        // The icon is a base64 bitmap 48 dp wide, converted with the test display density and
        // truncated to an int.
        assertEquals((48 * host.activity.resources.displayMetrics.density).toInt(), bitmap.width)
    }

    @Test
    fun proxyIpIsNullWhenNoServiceAnswersThroughTheSocksPort() {
        assertNull(FlutterHost().call("flux.vpn/v2ray", "getProxyIp").value)
    }

    @Test
    fun installApkOpensTheInstallerOnAContentUri() {
        val host = FlutterHost()
        // Launch has already started a battery-optimisation request, and taking it off the queue
        // lets the next read return the installer intent.
        shadowOf(host.activity).nextStartedActivity // the battery-optimisation request
        val apk = File(host.activity.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals(true, host.call("flux.vpn/upgrade", "installApk", mapOf("path" to apk.path)).value)
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.example.tizlink.fileprovider/cache/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masks out the two required flags, so that other flags on the intent do not affect the
        // check.
        assertEquals(flags, intent.flags and flags)

        val missing = host.call("flux.vpn/upgrade", "installApk", mapOf("path" to File(host.activity.cacheDir, "none.apk").path))
        assertEquals("INSTALL_ERROR", missing.errorCode)
        assertTrue(missing.errorMessage!!.startsWith("APK file not found"))
        // A call with no path argument is an invalid argument rather than an install error.
        assertEquals("INVALID_ARGUMENT", host.call("flux.vpn/upgrade", "installApk").errorCode)
        assertTrue(host.call("flux.vpn/upgrade", "checkUpdate").notImplemented)
    }
}
