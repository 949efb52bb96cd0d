/*
 * Runs as a single Robolectric test, used as a command-line driver. It builds a FlutterHost,
 * installs two sample apps and subscribes to both event channels before the first call, so nothing
 * emitted early is lost. Each call then goes to the channel named for it. After each call it
 * prints the events gathered in the meantime, then the answer, the activities started and the
 * notification. traffic=N skips the channel and instead sends N bytes to the TUN and advances both
 * real and looper time.
 */
package com.example.tizlink.host

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, and makes the Dart side's calls named on the command
 * line, printing every answer, error, event and Android log line:
 *   mvn -q test -Dtest=StartApp -Dcalls=connect=example/config.yaml,isConnected,disconnect [-Dconsent=no]
 * A call is a method name, with connect's config file or installApk's APK file after '=';
 * traffic=N is the device's part: apps send N bytes into the TUN, and the notification is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Sends Android log output, the app's and the service's, to standard output next to the
        // printed answers.
        ShadowLog.stream = System.out
        // Consent is given unless the property is exactly "no".
        val host = FlutterHost(consent = System.getProperty("consent") != "no")
        host.installApps("org.example.notes" to "Notes", "org.example.camera" to "Camera")
        host.listen("flux.vpn/v2ray_status")
        host.listen("flux.vpn/native_log")
        // Shows the activities that were started while the app launched, before any call is made.
        printStartedActivities(host)
        // Defaults to a single isConnected call; blank entries are dropped, so a trailing or
        // doubled comma is harmless.
        val calls = System.getProperty("calls", "isConnected").split(',').filter { it.isNotBlank() }
        for (call in calls) {
            val method = call.substringBefore('=')
            // With no '=' the argument is empty: "connect=example/config.yaml" gives connect and
            // the path, and "isConnected" gives isConnected and "".
            val argument = call.substringAfter('=', "")
            if (method == "traffic") {
                // The device's part: apps send this many bytes into the TUN; a real second passes,
                // in which the core moves them into its traffic answer, and the looper's second.
                host.sendTunTraffic(argument.toInt())
                Thread.sleep(1000)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                printNotification(host)
                continue
            }
            val reply = when (method) {
                "connect" -> host.call("flux.vpn/v2ray", method, mapOf("config" to File(argument).readText()))
                "installApk" -> host.call("flux.vpn/upgrade", method, mapOf("path" to downloaded(host, File(argument)).path))
                else -> host.call("flux.vpn/v2ray", method)
            }
            // One more pump round picks up events and starts that were posted after the handler
            // answered.
            host.runUntil { true }
            // Iterating a synchronized list is atomic only under its own lock, and clearing the
            // list here means each call prints only its own events.
            synchronized(host.events) {
                host.events.forEach { (channel, event) -> println("event $channel: $event") }
                host.events.clear()
            }
            println("answer $call: $reply")
            printStartedActivities(host)
            printNotification(host)
        }
    }

    private fun printNotification(host: FlutterHost) {
        host.notificationText()?.let { println("notification: $it") }
    }

    private fun printStartedActivities(host: FlutterHost) {
        // Pops started activities until none are left; the shadow hands them back newest first, so
        // reversing prints them in the order they were started.
        generateSequence { shadowOf(host.activity).nextStartedActivity }.toList().asReversed()
            .forEach { println("started activity: $it, flags ${it.flags}") }
    }

    /** The Dart side downloads an update into the app's cache dir before it asks for the install. */
    private fun downloaded(host: FlutterHost, apk: File) =
        if (apk.exists()) apk.copyTo(File(host.activity.cacheDir, apk.name), overwrite = true) else apk
}
