/*
 * Drives the Flutter app's Android host inside a Robolectric test, standing in for both the Dart
 * side and the device. Constructing it launches MainActivity, so it must come before any other
 * call; call() and listen() then reach the channel handlers that the activity's Flutter engine
 * holds. Every wait goes through runUntil, which pumps the main looper, starts each service the
 * app asked for and answers the consent dialog, round after round. The events list is shared with
 * the caller, which reads and clears it under its lock.
 */
package com.example.tizlink.host

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.example.tizlink.FluxVpnService
import com.example.tizlink.MainActivity
import com.example.tizlink.device.ShadowVpnServiceBuilder
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.FileOutputStream
import java.util.Collections

/**
 * The host's part of a run under Robolectric, and no more: it launches MainActivity, makes the
 * Dart side's calls on its channels and listens on its event channels, runs the services that the
 * app starts, and gives the user's answer to the VPN consent dialog.
 */
class FlutterHost(private val consent: Boolean = true) {
    /**
     * Fully set up by the time the constructor returns; handler() reaches the Flutter engine
     * through it.
     */
    val activity: MainActivity
    /**
     * Null until the app starts the VPN service, and null again once the service stops itself; one
     * controller serves every start while the service lives.
     */
    var service: ServiceController<FluxVpnService>? = null
        private set
    /**
     * Each entry is the channel name and one event from that channel, in arrival order; a reader
     * that iterates it must hold its lock.
     */
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())
    /**
     * Counts every startCommand across all service instances, so the first start gets 1, the
     * second 2, and so on.
     */
    private var startId = 0

    init {
        // Until the user has answered, VpnService.prepare asks for consent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // The app's native libraries lie where the JVM loads them from, as a device installs them.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir =
            System.getProperty("java.library.path").substringBefore(':')
        // setup() takes the activity through its launch lifecycle, so its Flutter engine and
        // channel handlers exist before any call is made.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Collects a handler's single answer; runUntil polls done to learn when it has arrived.
     */
    class Reply : MethodChannel.Result {
        /**
         * Each callback writes its result before it sets done, and done is volatile, so a thread
         * that sees done true also sees the value or error written before it.
         */
        @Volatile var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage; done = true
        }
        override fun notImplemented() { notImplemented = true; done = true }
        /**
         * notImplemented is checked first, then an error code; a reply that never finished prints
         * as "success: null".
         */
        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> "success: $value"
        }
    }

    /**
     * Throws when the engine is gone or when no handler is registered on the channel.
     */
    private fun handler(channel: String) = activity.flutterEngine!!.dartExecutor.binaryMessenger.getMessageHandler(channel)

    /**
     * Hands the call straight to the channel's handler, with no encoding step in between, and then
     * pumps the host until the handler answers. If no answer arrives within runUntil's default 40
     * seconds, it throws "timed out".
     */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        (handler(channel) as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), reply)
        runUntil { reply.done }
        return reply
    }

    /**
     * Subscribes with no arguments, and each event the handler emits is recorded with its channel
     * in events.
     */
    fun listen(channel: String) {
        (handler(channel) as EventChannel.StreamHandler).onListen(null) { events.add(channel to it) }
    }

    /** Runs the main looper, the started services and the consent dialog until done() holds. */
    fun runUntil(timeoutMillis: Long = 40_000, done: () -> Boolean) {
        // The deadline is checked only after done(), so a condition that comes true in the last
        // round still returns normally.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Main-thread work is run first so that the services and dialogs it posts are there
            // for the next two steps of this round.
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            answerConsent()
            // done() is tested after one full round, so runUntil { true } pumps exactly once.
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep lets work on other threads move on before the next round.
            Thread.sleep(10)
        }
    }

    /**
     * Drains every queued start intent in order, not just one, so starts issued by a single call
     * are all handled in one round.
     */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: return
            // A new service is built and created only when none is alive, so repeated starts reach
            // the same instance, as they would on a device.
            val controller = service ?: Robolectric.buildService(FluxVpnService::class.java, intent).create()
            service = controller
            // Example: connect and then disconnect send two start intents to one instance, with
            // start ids 1 and 2.
            controller.withIntent(intent).startCommand(0, ++startId)
            // A service that stopped itself is destroyed, as Android does with an unbound one.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                // Clearing the field makes the next start intent build and create a fresh service.
                service = null
            }
        }
    }

    /**
     * The consent dialog appears here as an activity that MainActivity started for a result; the
     * answer is delivered back to that activity as its result.
     */
    private fun answerConsent() {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        // Once consent is given, prepare returns null from then on, so later connects go ahead
        // without a dialog; a refusal leaves the consent intent in place, so every later connect
        // asks again.
        if (consent) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The device's part: apps send this many bytes into the TUN interface. */
    fun sendTunTraffic(bytes: Int) {
        FileOutputStream(ShadowVpnServiceBuilder.lastEstablished().tun).use { it.write(ByteArray(bytes)) }
    }

    /** The text of the VPN service's notification, or null when none is shown. */
    fun notificationText(): String? {
        val manager = activity.getSystemService(NotificationManager::class.java)
        // Reads notification id 1 and its extras key "android.text"; this gives null when no such
        // notification is shown or it has no text.
        return shadowOf(manager).getNotification(1)?.extras?.getCharSequence("android.text")?.toString()
    }

    /** Installs apps on the device through Robolectric's package manager, each with an icon. */
    fun installApps(vararg labels: Pair<String, String>) {
        for ((packageName, label) in labels) {
            val info = PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                    icon = android.R.drawable.sym_def_app_icon
                }
            }
            shadowOf(activity.packageManager).installPackage(info)
        }
    }
}
