/*
 * Runs an Android VPN service that builds a TUN interface and hands a duplicate of its descriptor
 * to MihomoNative, while a foreground notification shows live speeds. Start and stop arrive as
 * intents in onStartCommand. startVpn shows the notification on the calling thread, then runs
 * setupService on its own thread, which checks permission, loads config, builds the interface
 * through configureVpnService and starts the core. isRunning, stopRequested and the service's lock
 * let that thread and stopVpn agree on who releases the core. A network callback keeps the
 * underlying network and the core's interface name current, and a main-thread runnable refreshes
 * the notification each second.
 */
package com.example.tizlink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import org.json.JSONArray
import org.json.JSONObject

class FluxVpnService : VpnService() {
    companion object {
        private const val TAG = "AegisClient"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1
        const val ACTION_START = "com.example.tizlink.VPN_START"
        const val ACTION_STOP = "com.example.tizlink.VPN_STOP"

        private const val VPN_MTU = 9000
        private const val VPN_ADDRESS = "172.19.0.1"
        private const val VPN_PREFIX_LENGTH = 30
        private const val VPN_ROUTE = "0.0.0.0"
        private const val VPN_DNS = "172.19.0.2"
        /**
         * Copy of the running state kept in the companion so it can be read without a service
         * instance; it is set and cleared together with isRunning.
         */
        @Volatile
        var isVpnRunning = false
    }

    private val appName: String by lazy {
        applicationInfo.loadLabel(packageManager).toString()
    }

    /**
     * The established TUN interface, held open for the tunnel's life while the core gets a
     * separate duplicate; every teardown path closes it and sets it to null.
     */
    private var mInterface: ParcelFileDescriptor? = null

    private val connectivity by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * True only after the core started with no stop requested; it blocks a second startVpn and
     * makes the refresh runnable skip updates.
     */
    @Volatile
    private var isRunning = false

    /**
     * The thread that runs setupService; while it lives, further start requests are ignored.
     */
    private var setupThread: Thread? = null

    /**
     * Set by a stop and read by setup under the service's lock: a stop that comes while setup runs
     * finds isRunning still false, so setup releases what it started itself.
     */
    private var stopRequested = false

    /**
     * Previous fallback sample of TUN byte totals and its time, which
     * updateNotificationWithTraffic turns into per-second rates; startForegroundService resets
     * them.
     */
    private var lastTxBytes = 0L
    private var lastRxBytes = 0L
    private var lastUpdateTime = 0L
    /**
     * Debug logging in readTunInterfaceStats runs only while this is 0.
     */
    private var statsLogCounter = 0

    /**
     * Main-thread handler that drives the once-per-second notification refresh.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Asks for a network that is not restricted and is trusted; its callback tracks which network
     * carries the tunnel's traffic.
     */
    private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .build()
    }

    private val defaultNetworkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                nativeLog("info", "Network available: $network")
                // Declaring the network as underlying lets the system derive the VPN's
                // connectivity from it.
                setUnderlyingNetworks(arrayOf(network))
                updateDefaultInterface(network)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                setUnderlyingNetworks(arrayOf(network))
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                val interfaceName = linkProperties.interfaceName ?: return
                nativeLog("info", "Network interface changed: $interfaceName")
                setUnderlyingNetworks(arrayOf(network))
                // Passes the new interface name to the core on each link change; changes with no
                // interface name return early.
                MihomoNative.notifyNetworkChange(interfaceName)
            }

            override fun onLost(network: Network) {
                nativeLog("info", "Network lost: $network")
                // Null leaves the VPN with no underlying network until another onAvailable
                // arrives.
                setUnderlyingNetworks(null)
            }
        }
    }

    /**
     * Reposts itself every 1000 ms whether or not the VPN is running, so it keeps ticking until
     * stopForegroundService removes it.
     */
    private val updateNotificationRunnable = object : Runnable {
        override fun run() {
            if (isRunning) {
                updateNotificationWithTraffic()
            }
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Tapping the notification opens the app's launch activity, or MainActivity if there is none,
     * and the action button sends ACTION_STOP back to this service through onStartCommand. Request
     * codes 0 and 1 keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT lets each rebuild
     * update the existing ones.
     */
    private fun buildNotification(status: String): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val contentIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = Intent(this, FluxVpnService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("$appName - 已连接")
            .setContentText(status)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "断开连接",
                stopPIntent,
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Applies the fixed MTU, address, default route and DNS; the session is named with the app's
     * label.
     */
    private fun configureNetworkSettings(builder: Builder) {
        builder.apply {
            setMtu(VPN_MTU)
            addAddress(VPN_ADDRESS, VPN_PREFIX_LENGTH)
            addRoute(VPN_ROUTE, 0)
            addDnsServer(VPN_DNS)
            setSession(appName)
        }
    }

    /**
     * Chooses which apps use the tunnel from settings in the FlutterSharedPreferences file. When
     * the feature is off or the list is empty, only this app is excluded, so its own traffic
     * bypasses the tunnel; any mode other than include is handled as exclude.
     */
    private fun configurePerAppProxy(builder: Builder) {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val perAppEnabled = prefs.getBoolean("flutter.per_app_proxy_enabled", false)
        val mode = prefs.getString("flutter.per_app_proxy_mode", "exclude") ?: "exclude"
        val appsJson = prefs.getString("flutter.per_app_proxy_apps", "[]") ?: "[]"

        if (!perAppEnabled) {
            try {
                builder.addDisallowedApplication(packageName)
                nativeLog("debug", "Excluded self from VPN: $packageName")
            } catch (e: Exception) {
                nativeLog("warning", "Failed to exclude self: ${e.message}")
            }
            return
        }

        val apps = mutableListOf<String>()
        try {
            // A malformed list is swallowed; entries read before the error are kept, so a bad
            // value ends as a partial or empty list.
            val jsonArray = JSONArray(appsJson)
            for (i in 0 until jsonArray.length()) {
                apps.add(jsonArray.getString(i))
            }
        } catch (_: Exception) {}

        if (apps.isEmpty()) {
            try {
                builder.addDisallowedApplication(packageName)
            } catch (_: Exception) {}
            return
        }

        nativeLog("info", "Per-app proxy: mode=$mode, apps=${apps.size}")

        // VpnService.Builder throws if allowed and disallowed applications are mixed, so include
        // mode adds a disallowed entry only when no app was allowed; else this app stays outside
        // the tunnel simply by not being listed.
        if (mode == "include") {
            var allowed = 0
            for (pkg in apps) {
                // This app is never allowed in, so its own connections stay outside the tunnel.
                if (pkg == packageName) continue
                // Packages that are not installed make the builder throw; they are skipped and not
                // counted.
                try {
                    builder.addAllowedApplication(pkg)
                    allowed++
                } catch (_: Exception) {}
            }
            // With no allowed app the tunnel would take every app, so it is set as for an empty list.
            if (allowed == 0) {
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (_: Exception) {}
            }
            nativeLog("info", "Include mode: ${apps.size} apps go through VPN")
        } else {
            // Exclude mode excludes this app first, then each listed package; the self check below
            // keeps it from being added twice, and packages that are not installed are skipped.
            try {
                builder.addDisallowedApplication(packageName)
            } catch (_: Exception) {}
            for (pkg in apps) {
                if (pkg == packageName) continue
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (_: Exception) {}
            }
            nativeLog("info", "Exclude mode: ${apps.size} apps bypass VPN")
        }
    }

    /**
     * On Android P and later registers the network callback through requestNetwork; on Q and later
     * marks the VPN as not metered on the builder.
     */
    private fun configurePlatformFeatures(builder: Builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            } catch (e: Exception) {
                nativeLog("error", "Failed to request default network: ${e.message}")
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
    }

    /**
     * Returns true only when establish yields a non-null descriptor, which it does not when the
     * app lacks VPN permission; exceptions from establish are logged and turned into false.
     */
    private fun configureVpnService(): Boolean {
        val builder = Builder()
        configureNetworkSettings(builder)
        configurePerAppProxy(builder)
        try {
            // The earlier interface is closed before a new one is established, so a rebuild does
            // not leave the old tunnel open.
            mInterface?.close()
        } catch (_: Exception) {}
        configurePlatformFeatures(builder)
        try {
            mInterface = builder.establish()
            if (mInterface == null) {
                nativeLog("error", "Failed to create $appName VPN interface (returned null)")
                return false
            }
            nativeLog("info", "$appName VPN interface established (fd=${mInterface?.fd})")
            return true
        } catch (e: Exception) {
            nativeLog("error", "Failed to establish $appName VPN interface: ${e.message}")
            return false
        }
    }

    /**
     * The channel exists only on Android O and later; creating it again with the same id does not
     * duplicate it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                appName,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "$appName 连接状态和流量统计"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Units step by 1024: 512 gives 512 B/s, 1536 gives 1 KB/s by integer division, and 1572864
     * gives 1.5 MB/s.
     */
    private fun formatSpeed(bytesPerSec: Long): String = when {
        bytesPerSec < 1024 -> "$bytesPerSec B/s"
        bytesPerSec < 1024 * 1024 -> "${bytesPerSec / 1024} KB/s"
        bytesPerSec < 1024 * 1024 * 1024 -> String.format("%.1f MB/s", bytesPerSec / (1024.0 * 1024))
        else -> String.format("%.2f GB/s", bytesPerSec / (1024.0 * 1024 * 1024))
    }

    /**
     * Forwards log lines to MainActivity under this service's tag.
     */
    private fun nativeLog(level: String, message: String) {
        MainActivity.emitNativeLog(level, TAG, message)
    }

    /**
     * Returns the [rx, tx] byte totals of the first interface whose name starts with tun, ppp or
     * vpn. After the colon, field 0 is received bytes and field 8 is transmitted bytes, so lines
     * with fewer than 9 fields are skipped; a missing file, no match or a read error returns null.
     */
    private fun readTunInterfaceStats(): LongArray? {
        return try {
            val netDev = java.io.File("/proc/net/dev")
            if (!netDev.exists()) return null
            val lines = netDev.readLines()
            if (statsLogCounter == 0) {
                val interfaces = lines.filter { it.contains(":") }
                    .map { it.trim().split(":")[0].trim() }
                Log.d(TAG, "Available network interfaces: ${interfaces.joinToString(", ")}")
            }
            for (line in lines) {
                if (line.contains(":")) {
                    val colonIndex = line.indexOf(":")
                    val interfaceName = line.substring(0, colonIndex).trim()
                    if (interfaceName.startsWith("tun") || interfaceName.startsWith("ppp") || interfaceName.startsWith("vpn")) {
                        val values = line.substring(colonIndex + 1).trim().split(Regex("\\s+"))
                        if (values.size >= 9) {
                            // Unparsable counters read as 0.
                            val rxBytes = values[0].toLongOrNull() ?: 0L
                            val txBytes = values[8].toLongOrNull() ?: 0L
                            if (statsLogCounter == 0) {
                                Log.d(TAG, "Interface $interfaceName: rx=$rxBytes, tx=$txBytes")
                            }
                            return longArrayOf(rxBytes, txBytes)
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read TUN interface traffic: ${e.message}")
            null
        }
    }

    /**
     * Checks run in order: VPN permission, native load, config, registering this service with the
     * core, then building the interface. Each failure drops the foreground state and reports false
     * through signalVpnStarted, leaving isRunning false so a later start is accepted.
     */
    private fun setupService() {
        // A non-null result means the user has not granted VPN permission; this thread cannot ask
        // for it, so setup fails.
        val prepareIntent = prepare(this)
        if (prepareIntent != null) {
            nativeLog("error", "$appName permission not granted")
            stopForegroundService()
            MainActivity.signalVpnStarted(false)
            return
        }

        MihomoNative.load(this)

        val configYaml = MainActivity.getMihomoConfig()
        if (configYaml == null) {
            nativeLog("error", "Missing mihomo config")
            stopForegroundService()
            MainActivity.signalVpnStarted(false)
            return
        }

        nativeLog("info", "Registering VPN service for socket protection...")
        // An empty string means success; any text is the error.
        val regError = MihomoNative.registerVpnService(this)
        if (regError.isNotEmpty()) {
            nativeLog("error", "Failed to register VPN service: $regError")
            stopForegroundService()
            MainActivity.signalVpnStarted(false)
            return
        }

        if (!configureVpnService()) {
            nativeLog("error", "Failed to configure $appName VPN")
            stopForegroundService()
            MainActivity.signalVpnStarted(false)
            return
        }

        val vpnInterface = mInterface
        if (vpnInterface == null) {
            nativeLog("error", "$appName VPN interface unavailable")
            stopForegroundService()
            MainActivity.signalVpnStarted(false)
            return
        }

        // The core gets its own duplicate as a raw int, since detachFd gives up the wrapper's
        // ownership, while mInterface keeps the original open for closing on stop.
        val tunFd = try {
            ParcelFileDescriptor.dup(vpnInterface.fileDescriptor).detachFd()
        } catch (e: Exception) {
            nativeLog("error", "Failed to dup VPN fd: ${e.message}")
            mInterface?.close()
            mInterface = null
            stopForegroundService()
            MainActivity.signalVpnStarted(false)
            return
        }

        nativeLog("info", "VPN interface created (original fd=${vpnInterface.fd}, go fd=$tunFd)")
        nativeLog("info", "Starting mihomo with TUN (fd=$tunFd)...")

        // On failure, or after a stop that came during setup, the core, interface, network callback
        // and running flags are all reset so a later ACTION_START starts from scratch. The lock
        // keeps such a stop from reading isRunning between this check and the flags being set.
        val error = MihomoNative.startTun(tunFd, configYaml)
        val stopped = synchronized(this) {
            if (error.isEmpty() && !stopRequested) {
                isRunning = true
                isVpnRunning = true
            }
            stopRequested
        }
        if (error.isNotEmpty() || stopped) {
            nativeLog("error", if (stopped) "$appName stopped during setup" else "mihomo startTun failed: $error")
            MihomoNative.stop()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    connectivity.unregisterNetworkCallback(defaultNetworkCallback)
                } catch (_: Exception) {}
            }
            mInterface?.close()
            mInterface = null
            isRunning = false
            isVpnRunning = false
            stopForegroundService()
            MainActivity.signalVpnStarted(false)
            return
        }

        nativeLog("info", "=== $appName started successfully (c-shared TUN) ===")
        nativeLog("info", "Architecture: VPN TUN fd → mihomo sing-tun → proxy server")

        // Both flags are already true when the UI hears of the start.
        MainActivity.emitVpnStatus(true)
        MainActivity.signalVpnStarted(true)
    }

    /**
     * Shows the notification with zero speeds, resets the fallback sample and starts the refresh
     * loop, all on the caller's thread before setup begins.
     */
    private fun startForegroundService() {
        startForeground(NOTIFICATION_ID, buildNotification("↓ 0 B/s  ↑ 0 B/s"))
        lastTxBytes = 0L
        lastRxBytes = 0L
        lastUpdateTime = System.currentTimeMillis()
        handler.post(updateNotificationRunnable)
    }

    /**
     * A start is ignored while running or while an earlier setup thread is alive. stopRequested is
     * cleared before the thread starts, so any stop arriving afterwards is seen by that setup.
     */
    private fun startVpn() {
        if (isRunning || setupThread?.isAlive == true) {
            nativeLog("debug", "$appName is already running")
            return
        }
        stopRequested = false
        startForegroundService()
        setupThread = Thread(::setupService).apply { start() }
    }

    /**
     * Queued refresh ticks are removed before the foreground notification is dropped.
     */
    private fun stopForegroundService() {
        handler.removeCallbacks(updateNotificationRunnable)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * When the core was running, teardown stops the core, unregisters the network callback, clears
     * the underlying networks, closes the interface, then calls stopSelf. Clearing the networks
     * after unregistering means no callback can set them again. Errors are logged, not thrown.
     */
    private fun stopVpn() {
        try {
            // If setup has not completed, it releases the core and network callback itself, so only
            // the foreground state is dropped.
            val wasRunning = synchronized(this) {
                stopRequested = true
                isRunning
            }
            isRunning = false
            isVpnRunning = false
            MainActivity.emitVpnStatus(false)
            stopForegroundService()

            // Not running: either setup is still under way and cleans up itself, or nothing was
            // started.
            if (!wasRunning) {
                stopSelf()
                return
            }

            try {
                MihomoNative.stop()
                nativeLog("info", "mihomo core stopped")
            } catch (e: Exception) {
                nativeLog("warning", "Error stopping mihomo core: ${e.message}")
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    connectivity.unregisterNetworkCallback(defaultNetworkCallback)
                } catch (_: Exception) {}
            }
            setUnderlyingNetworks(null)

            mInterface?.close()
            mInterface = null

            stopSelf()
            nativeLog("info", "$appName stopped")
        } catch (e: Exception) {
            nativeLog("error", "Error stopping $appName: ${e.message}")
        }
    }

    /**
     * Looks up the new network's interface name and passes it to the core; a missing name is
     * ignored.
     */
    private fun updateDefaultInterface(network: Network) {
        try {
            val linkProperties = connectivity.getLinkProperties(network)
            val interfaceName = linkProperties?.interfaceName
            if (interfaceName != null) {
                nativeLog("info", "Default interface: $interfaceName")
                MihomoNative.notifyNetworkChange(interfaceName)
            }
        } catch (e: Exception) {
            nativeLog("warning", "Failed to get interface name: ${e.message}")
        }
    }

    /**
     * Prefers the core's rates from getTraffic, a JSON object whose down and up values are shown
     * as bytes per second. If either key is missing or the call fails, it falls back to sampling
     * TUN counters. All errors are swallowed so the refresh loop keeps running.
     */
    private fun updateNotificationWithTraffic() {
        try {
            var useApi = false
            var up = 0L
            var down = 0L

            try {
                val trafficJson = MihomoNative.getTraffic()
                val json = JSONObject(trafficJson)
                // -1 marks a missing key and rejects the core's result.
                down = json.optLong("down", -1)
                up = json.optLong("up", -1)
                if (down >= 0 && up >= 0) {
                    useApi = true
                }
            } catch (_: Exception) {}

            if (useApi) {
                val notification = buildNotification("↓ ${formatSpeed(down)}  ↑ ${formatSpeed(up)}")
                notificationManager.notify(NOTIFICATION_ID, notification)
                // This path returns early, leaving the fallback sample and lastUpdateTime
                // unchanged.
                return
            }

            // Fall back to the TUN interface counters when the core reports no traffic
            val currentTime = System.currentTimeMillis()
            var rxBytes = 0L
            var txBytes = 0L
            var foundStats = false

            try {
                val stats = readTunInterfaceStats()
                if (stats != null) {
                    rxBytes = stats[0]
                    txBytes = stats[1]
                    foundStats = true
                }
            } catch (_: Exception) {}

            if (foundStats) {
                // Example: tx moving from 10000 to 30480 over 2.0 s gives 10240 B/s, shown as 10
                // KB/s. Negative deltas, as when counters reset, become 0.
                val timeDiffSec = (currentTime - lastUpdateTime) / 1000.0
                if (timeDiffSec > 0 && lastUpdateTime > 0) {
                    val bytesPerSecUp = ((txBytes - lastTxBytes) / timeDiffSec).toLong().coerceAtLeast(0)
                    val bytesPerSecDown = ((rxBytes - lastRxBytes) / timeDiffSec).toLong().coerceAtLeast(0)
                    val notification = buildNotification("↓ ${formatSpeed(bytesPerSecDown)}  ↑ ${formatSpeed(bytesPerSecUp)}")
                    notificationManager.notify(NOTIFICATION_ID, notification)
                }
                lastTxBytes = txBytes
                lastRxBytes = rxBytes
            }
            // The time moves on even when no interface was found, so the next rate uses only the
            // latest interval while the byte baseline stays.
            lastUpdateTime = currentTime
        } catch (_: Exception) {}
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        nativeLog("info", "$appName created (c-shared TUN mode)")
    }

    /**
     * Teardown runs through stopVpn; after an earlier stop it finds isRunning false and only drops
     * foreground state and calls stopSelf.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopVpn()
        nativeLog("info", "$appName destroyed")
    }

    /**
     * Called when the system takes the VPN away, such as when another VPN starts; teardown matches
     * a user stop.
     */
    override fun onRevoke() {
        stopVpn()
    }

    /**
     * A null intent, as after a sticky restart, or any other action does nothing. START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                nativeLog("info", "Stopping $appName...")
                stopVpn()
            }
            ACTION_START -> {
                nativeLog("info", "Starting $appName (c-shared TUN)...")
                startVpn()
            }
        }
        return START_STICKY
    }

    /**
     * Removing the task only logs; the tunnel stays up.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        nativeLog("info", "App removed from recents, VPN service keeps running")
    }
}
