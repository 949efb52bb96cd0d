/*
 * Hosts the Flutter UI and bridges it to the native proxy core (MihomoNative) and FluxVpnService
 * over four platform channels. A "connect" call runs on a worker thread. It initializes the native
 * library once, copies data files into filesDir and stores the config in a static field. It then
 * asks for VPN permission on the main thread and blocks on a CountDownLatch until signalVpnStarted
 * reports an outcome or 30 seconds pass. The service reads the config and home directory through
 * the companion's static getters and pushes status and log events back through static sinks,
 * posted to the main looper. Other calls list launchable apps with icons, report traffic, fetch
 * the public IP through the local SOCKS listener and hand a downloaded APK to the system
 * installer.
 */
package com.example.tizlink

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MainActivity : FlutterActivity() {
    /**
     * Channel names must match the strings used on the Dart side exactly; otherwise calls from
     * Dart find no handler.
     */
    private val CHANNEL = "flux.vpn/v2ray"
    private val STATUS_CHANNEL = "flux.vpn/v2ray_status"
    private val LOG_CHANNEL = "flux.vpn/native_log"
    private val UPGRADE_CHANNEL = "flux.vpn/upgrade"
    
    /**
     * Lazy, because the package manager and application info are only usable once the activity is
     * attached to its context, which happens after property initializers run. The label is used
     * only in log text.
     */
    private val appName: String by lazy { applicationInfo.loadLabel(packageManager).toString() }
    
    companion object {
        private const val TAG = "AegisClient"
        private const val REQUEST_VPN_PERMISSION = 1
        private const val REQUEST_NOTIFICATION_PERMISSION = 2
        /**
         * Upper bound on how long connectMihomo blocks its worker thread waiting for the VPN
         * service outcome.
         */
        private const val VPN_START_TIMEOUT_SECONDS = 30L
        
        // Static event sinks for communicating with services
        @Volatile
        var vpnStatusSink: EventChannel.EventSink? = null
        @Volatile
        var nativeLogSink: EventChannel.EventSink? = null
        /**
         * Flutter requires EventSink and MethodChannel.Result calls on the platform main thread,
         * so every reply and event produced on a worker thread is posted through this handler.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        
        /**
         * Returns the config JSON stored by connectMihomo. It is null before any connect, and
         * after a timeout, a failure or a disconnect cleared it.
         */
        @JvmStatic
        fun getMihomoConfig(): String? {
            return pendingMihomoConfig
        }
        
        /**
         * Set by initMihomo to filesDir once the native libraries are loaded, before setup runs;
         * null until then.
         */
        @JvmStatic
        fun getMihomoHomeDir(): String? {
            return mihomoHomeDir
        }
        
        /**
         * The flag is written before the count-down, so the thread waiting in connectMihomo reads
         * the outcome once await returns. With no connect waiting (latch null), only the flag
         * changes; a second call on an already released latch has no effect.
         */
        @JvmStatic
        fun signalVpnStarted(success: Boolean) {
            vpnStartSuccess = success
            vpnStartLatch?.countDown()
        }
        
        /**
         * The sink is read when the posted runnable runs, not when this is called, so a status
         * sent just before Dart cancels the stream is dropped.
         */
        @JvmStatic
        fun emitVpnStatus(connected: Boolean) {
            mainHandler.post {
                vpnStatusSink?.success(connected)
            }
        }
        
        /**
         * The sink is captured before posting, so the message goes to the listener active at call
         * time even if it cancels before the runnable runs. Logcat output happens synchronously on
         * every call, whether or not a listener exists. "warning", "error" and "debug" map to
         * their log levels; any other level, including "info", logs at info.
         */
        @JvmStatic
        fun emitNativeLog(level: String, tag: String, message: String) {
            val sink = nativeLogSink
            mainHandler.post {
                sink?.success(mapOf("level" to level, "tag" to tag, "message" to message))
            }
            // Also log to Android logcat
            when (level) {
                "warning" -> Log.w(tag, message)
                "error" -> Log.e(tag, message)
                "debug" -> Log.d(tag, message)
                else -> Log.i(tag, message)
            }
        }
        
        /**
         * Static, so it is shared across activity instances, unlike isMihomoRunning; set after a
         * successful connect and cleared by disconnectMihomo and stopCoreFromService.
         */
        @Volatile
        private var isCoreRunning = false
        
        @Volatile
        private var mihomoHomeDir: String? = null
        
        @Volatile
        private var pendingMihomoConfig: String? = null
        
        /**
         * One fresh latch per connect attempt, with a count of one; null whenever no attempt is
         * waiting.
         */
        @Volatile
        private var vpnStartLatch: CountDownLatch? = null
        
        @Volatile
        private var vpnStartSuccess: Boolean = false
        
        /**
         * Lets the service stop the native core; the flag is cleared in finally, so it ends false
         * even when stop throws.
         */
        @JvmStatic
        fun stopCoreFromService() {
            try {
                MihomoNative.stop()
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to stop core from service: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                isCoreRunning = false
            }
        }
    }
    
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var logEventChannel: EventChannel? = null
    private var upgradeChannel: MethodChannel? = null
    /**
     * Per-instance flag that makes a new connect disconnect the previous session first.
     */
    private var isMihomoRunning = false
    /**
     * Set only after MihomoNative.setup succeeds, so a failed initialization is attempted again on
     * the next connect.
     */
    private var isInitialized = false
    /**
     * Last initialization failure, returned to Dart as the connect error; an empty string means no
     * failure is recorded.
     */
    private var initError: String = ""

    /**
     * Both configureFlutterEngine and onCreate may call registerChannels; this guard keeps the
     * handlers from being installed twice.
     */
    private var channelsRegistered = false

    /**
     * Plugin registration failures in super are caught and only logged, so a broken plugin cannot
     * stop this activity's own channels from being registered.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.d(TAG, "configureFlutterEngine called")
        
        try {
            super.configureFlutterEngine(flutterEngine)
        } catch (e: Throwable) {
            Log.e(TAG, "Plugin registration error (non-fatal): ${e.message}")
        }
        
        registerChannels(flutterEngine)
    }
    
    /**
     * All four channels are built inside one try. If any step throws, channelsRegistered stays
     * false, and the onCreate fallback runs the whole sequence again.
     */
    private fun registerChannels(flutterEngine: FlutterEngine) {

        if (channelsRegistered) {
            Log.d(TAG, "Channels already registered, skipping")
            return
        }
        
        try {
            Log.d(TAG, "Registering MethodChannel: $CHANNEL")
            methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
                setMethodCallHandler { call, result ->
                    when (call.method) {
                        "getInstalledApps" -> {
                            // Listing apps loads and compresses an icon for every package, so it
                            // runs off the main thread. Replies are wrapped in try because the
                            // engine may be detached by the time they arrive.
                            Thread {
                                try {
                                    val apps = getInstalledApps()
                                    mainHandler.post { try { result.success(apps) } catch (_: Throwable) {} }
                                } catch (e: Throwable) {
                                    mainHandler.post { try { result.error("ERROR", e.message, null) } catch (_: Throwable) {} }
                                }
                            }.start()
                        }
                        "connect" -> {
                            // A worker thread is required here: connectMihomo blocks on the latch
                            // while requestVpnPermission is posted to the main handler. Awaiting
                            // on the main thread would keep that posted request from ever running,
                            // and every connect would end in the 30-second timeout.
                            val configJson = call.argument<String>("config")
                            if (configJson != null) {
                                Thread {
                                    try {
                                        val error = connectMihomo(configJson)
                                        mainHandler.post {
                                            try {
                                                // connectMihomo signals success with an empty
                                                // string; any other text is the error message sent
                                                // to Dart.
                                                if (error.isEmpty()) result.success(true)
                                                else {
                                                    Log.e(TAG, "Connection failed: $error")
                                                    result.error("CONNECTION_FAILED", error, null)
                                                }
                                            } catch (e: Throwable) {
                                                Log.w(TAG, "Connect result callback failed (engine detached): ${e.message}")
                                            }
                                        }
                                    } catch (e: Throwable) {
                                        Log.e(TAG, "Connect thread error: ${e.javaClass.name}: ${e.message}")
                                        mainHandler.post { try { result.error("CONNECTION_ERROR", "${e.javaClass.simpleName}: ${e.message}", null) } catch (_: Throwable) {} }
                                    }
                                }.start()
                            } else {
                                result.error("INVALID_ARGUMENT", "Config is null", null)
                            }
                        }
                        "disconnect" -> {
                            // Runs on a worker because disconnectMihomo calls into the native
                            // core; Dart gets true even when the core stop failed, because
                            // disconnectMihomo catches and logs its own errors.
                            Thread {
                                try {
                                    disconnectMihomo()
                                    mainHandler.post { try { result.success(true) } catch (e: Throwable) { Log.w(TAG, "Disconnect result callback failed (engine detached): ${e.message}") } }
                                } catch (e: Throwable) {
                                    Log.e(TAG, "Disconnect thread error: ${e.javaClass.name}: ${e.message}")
                                    mainHandler.post { try { result.error("DISCONNECT_ERROR", "${e.javaClass.simpleName}: ${e.message}", null) } catch (_: Throwable) {} }
                                }
                            }.start()
                        }
                        "getTrafficStats" -> {
                            // Runs synchronously on the main thread and passes the native result
                            // to Dart unchanged.
                            val stats = MihomoNative.getTraffic()
                            result.success(stats)
                        }
                        "isConnected" -> {
                            // Answers from the service's flag rather than isMihomoRunning, so the
                            // answer does not depend on which activity instance started the
                            // connection.
                            val connected = FluxVpnService.isVpnRunning
                            result.success(connected)
                        }
                        "getProxyIp" -> {
                            // fetchProxyIp catches failures per endpoint and returns null when
                            // none answers, so Dart receives either an address string or null.
                            Thread {
                                val ip = fetchProxyIp()
                                mainHandler.post { try { result.success(ip) } catch (_: Throwable) {} }
                            }.start()
                        }
                        else -> result.notImplemented()
                    }
                }
            }
            
            eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, STATUS_CHANNEL).apply {
                setStreamHandler(object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        vpnStatusSink = events
                        // Sends the current state immediately, so a new listener does not have to
                        // wait for the next change.
                        events?.success(FluxVpnService.isVpnRunning)
                    }
                    override fun onCancel(arguments: Any?) { vpnStatusSink = null }
                })
            }
            
            logEventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, LOG_CHANNEL).apply {
                setStreamHandler(object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        nativeLogSink = events
                        // Goes through emitNativeLog, so this first message also reaches logcat
                        // and is delivered on the main thread.
                        emitNativeLog("info", "native", "Native log channel connected")
                    }
                    override fun onCancel(arguments: Any?) { nativeLogSink = null }
                })
            }

            // installApk runs on the main thread. A true result means the installer screen was
            // launched, not that the package was installed.
            upgradeChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, UPGRADE_CHANNEL).apply {
                setMethodCallHandler { call, result ->
                    when (call.method) {
                        "installApk" -> {
                            val apkPath = call.argument<String>("path")
                            if (apkPath != null) {
                                try {
                                    installApk(apkPath)
                                    result.success(true)
                                } catch (e: Throwable) {
                                    result.error("INSTALL_ERROR", e.message, null)
                                }
                            } else {
                                result.error("INVALID_ARGUMENT", "APK path is null", null)
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
            }
            
            // Set only after all four channels exist, so a partial failure above leaves
            // registration open to a retry.
            channelsRegistered = true
            Log.d(TAG, "MethodChannel and EventChannels registered successfully")
            
        } catch (e: Throwable) {
            Log.e(TAG, "CRITICAL: Failed to register channels: ${e.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Returns "" on success or an error text. The config and a fresh latch are stored before the
     * permission request is posted, because the service may read the config and call
     * signalVpnStarted as soon as it starts. Example: the user denies permission, onActivityResult
     * signals false, await returns true with vpnStartSuccess false, and Dart gets "VPN service
     * failed to establish".
     */
    private fun connectMihomo(configJson: String): String {
        try {
            Log.d(TAG, "Connecting mihomo (c-shared TUN mode)...")
            
            // Initialize native library if not already done
            if (!isInitialized) {
                initMihomo()
            }
            
            // Checked again because initMihomo reports failure only through isInitialized and
            // initError.
            if (!isInitialized) {
                val reason = if (initError.isNotEmpty()) initError else "mihomo init failed (unknown reason)"
                return reason
            }
            
            // Stop any existing instance first
            if (isMihomoRunning) {
                disconnectMihomo()
            }
            
            emitNativeLog("info", TAG, "=== Starting mihomo core (c-shared TUN mode) ===")
            emitNativeLog("info", TAG, "Config length: ${configJson.length} chars")

            pendingMihomoConfig = configJson
            vpnStartSuccess = false
            vpnStartLatch = CountDownLatch(1)
            
            emitNativeLog("info", TAG, "Creating $appName VPN interface...")
            // The permission dialog and service start must run on the main thread, while this
            // worker waits below.
            mainHandler.post {
                requestVpnPermission()
            }

            // await returns true once signalVpnStarted counts down, and false after 30 seconds
            // without a signal.
            val started = vpnStartLatch!!.await(VPN_START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            vpnStartLatch = null

            if (!started) {
                Log.e(TAG, "VPN start timed out after ${VPN_START_TIMEOUT_SECONDS}s")
                pendingMihomoConfig = null
                // On both failure paths the stored config is cleared and the core is stopped, so a
                // late service start finds no config.
                MihomoNative.stop()
                return "VPN start timed out (${VPN_START_TIMEOUT_SECONDS}s)"
            }

            if (!vpnStartSuccess) {
                Log.e(TAG, "VPN service failed to start")
                pendingMihomoConfig = null
                MihomoNative.stop()
                return "VPN service failed to establish"
            }
            
            isMihomoRunning = true
            isCoreRunning = true
            Log.i(TAG, "$appName started successfully (c-shared TUN mode)")
            emitNativeLog("info", TAG, "=== $appName started successfully ===")

            // Diagnostics start after a one-second pause on their own thread, so Dart gets the
            // connect reply without waiting for them.
            Thread {
                Thread.sleep(1000)
                runConnectivityDiagnostics()
            }.start()
            
            return ""
            
        } catch (e: Throwable) {
            Log.e(TAG, "Error connecting mihomo: ${e.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
            pendingMihomoConfig = null
            MihomoNative.stop()
            // Counts down and clears the latch, so a late signalVpnStarted from the service finds
            // no latch to release.
            vpnStartLatch?.countDown()
            vpnStartLatch = null
            return "${e.javaClass.simpleName}: ${e.message}"
        }
    }
    
    private fun fetchProxyIp(): String? {
        val urls = listOf(
            "https://api.ipify.org",
            "https://icanhazip.com",
            "https://ifconfig.me/ip",
            "https://checkip.amazonaws.com"
        )
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 7891))
        for (urlStr in urls) {
            try {
                val conn = URL(urlStr).openConnection(proxy) as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "curl/7.88.1")
                if (conn.responseCode == 200) {
                    val ip = conn.inputStream.bufferedReader().readText().trim()
                    conn.disconnect()
                    if (ip.isNotEmpty() && ip.length <= 45 && !ip.contains('<')) {
                        Log.d(TAG, "Got proxy IP via SOCKS5 from $urlStr: $ip")
                        return ip
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.d(TAG, "Failed to get IP from $urlStr: ${e.message}")
            }
        }
        return null
    }

    /**
     * Results go only to the native log channel. Each check has its own try, so a failing
     * controller check still lets the tunnel test run.
     */
    private fun runConnectivityDiagnostics() {
        emitNativeLog("info", TAG, "=== Network connectivity diagnostics ===")

        try {
            emitNativeLog("info", TAG, "Checking $appName core (controller 9090)...")
            val url = URL("http://127.0.0.1:9090/version")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            // Only a 200 reply is reported; any other status from the controller is passed over
            // without a log line.
            if (conn.responseCode == 200) {
                val body = conn.inputStream.bufferedReader().readText()
                emitNativeLog("info", TAG, "$appName core OK: $body")
            }
            conn.disconnect()
        } catch (e: Exception) {
            emitNativeLog("error", TAG, "$appName core check FAILED: ${e.javaClass.simpleName}: ${e.message}")
        }

        try {
            emitNativeLog("info", TAG, "Testing VPN tunnel via SOCKS5 proxy...")
            val socksProxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 7891))
            val url = URL("https://www.gstatic.com/generate_204")
            val conn = url.openConnection(socksProxy) as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            val code = conn.responseCode
            conn.disconnect()
            // The test endpoint answers 204 when reachable, so any other code is logged as a
            // warning, not an error.
            if (code == 204) {
                emitNativeLog("info", TAG, "VPN tunnel OK (SOCKS5 → 204)")
            } else {
                emitNativeLog("warning", TAG, "VPN tunnel test: response code $code")
            }
        } catch (e: Exception) {
            emitNativeLog("error", TAG, "VPN tunnel test FAILED: ${e.javaClass.simpleName}: ${e.message}")
        }

        emitNativeLog("info", TAG, "=== Diagnostics complete ===")
    }

    /**
     * Clears the config first so a service start still in progress finds nothing to run, then
     * sends the stop intent and stops the core. The stop intent is asynchronous, so the core may
     * stop before the service does. Both running flags are cleared in finally, whatever fails.
     */
    private fun disconnectMihomo() {
        try {
            Log.d(TAG, "Stopping mihomo...")

            // Clear pending config first
            pendingMihomoConfig = null

            // Stop VPN service first
            stopVpnService()

            // Stop native core
            try {
                MihomoNative.stop()
                Log.d(TAG, "mihomo core stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping mihomo: ${e.message}")
            }

            Log.d(TAG, "Disconnection complete")
        } catch (e: Throwable) {
            Log.e(TAG, "Error disconnecting mihomo: ${e.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
        } finally {
            isMihomoRunning = false
            isCoreRunning = false
        }
    }



    /**
     * Returns one map per app, with keys packageName, appName and icon, sorted by lowercase label.
     * The icon is a Base64 PNG without line breaks, or "" if loading or encoding it failed.
     */
    private fun getInstalledApps(): List<Map<String, String>> {
        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        
        val launcherPackages = packageManager.queryIntentActivities(mainIntent, 0)
            .map { it.activityInfo.packageName }
            .toHashSet()
        
        val apps = packageManager.getInstalledApplications(0)
            .filter { app ->
                if (app.packageName == packageName) return@filter false
                // Kept if the app has a launcher activity, is not a system app, or is an updated
                // system app. A preinstalled background package without a launcher entry is
                // dropped, and this app's own package is always excluded.
                val isSystemApp = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdatedSystemApp = (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

                launcherPackages.contains(app.packageName) || !isSystemApp || isUpdatedSystemApp
            }
            .sortedBy { packageManager.getApplicationLabel(it).toString().lowercase() }
            .map { app ->
                var iconBase64 = ""
                try {
                    val iconDrawable = packageManager.getApplicationIcon(app)
                    val bitmap = drawableToBitmap(iconDrawable, 48) 
                    val outputStream = ByteArrayOutputStream()
                    // PNG is lossless, so Bitmap.compress ignores the quality value here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream) 
                    iconBase64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
                } catch (e: Exception) {
                    // keep the empty icon
                }

                mapOf(
                    "packageName" to app.packageName,
                    "appName" to packageManager.getApplicationLabel(app).toString(),
                    "icon" to iconBase64
                )
            }
        
        return apps
    }
    
    /**
     * Converts dp to pixels by truncation; at density 2.75, 48 dp gives 132, so the icon is
     * 132×132 pixels.
     */
    private fun drawableToBitmap(drawable: Drawable, sizeDp: Int): Bitmap {
        val density = resources.displayMetrics.density
        val sizePx = (sizeDp * density).toInt()
        
        // Drawables backed by a bitmap are scaled directly. Others, such as adaptive or vector
        // icons, are drawn onto a blank square ARGB bitmap of the same size.
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            if (bitmap != null) {
                return Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true)
            }
        }
        
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        
        return bitmap
    }

    /**
     * A missing file throws IllegalArgumentException, which the upgrade channel returns as
     * INSTALL_ERROR. getUriForFile also throws unless a FileProvider is declared with the
     * authority "<package>.fileprovider" and a path covering the file.
     */
    private fun installApk(apkPath: String) {
        val file = File(apkPath)
        if (!file.exists()) {
            throw IllegalArgumentException("APK file not found: $apkPath")
        }
        val uri = FileProvider.getUriForFile(
            this,
            "${applicationInfo.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer gets temporary read access to the content URI; NEW_TASK starts it as a
            // separate task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        Log.d(TAG, "Installing APK: $apkPath → $uri")
        startActivity(intent)
    }

    /**
     * Reports its outcome only through isInitialized and initError. If the native libraries did
     * not load, it stops before setting the home directory; otherwise mihomoHomeDir is set before
     * setup, so it stays set even when setup fails.
     */
    private fun initMihomo() {
        if (isInitialized) return
        
        try {
            if (!MihomoNative.isLoaded) {
                val error = MihomoNative.loadError
                initError = if (error.isNotEmpty()) "Native library load failed: $error"
                           else "Native libraries not loaded (libmihomo.so or libmihomo_jni.so missing)"
                Log.e(TAG, initError)
                return
            }
            
            val homeDir = filesDir.absolutePath
            mihomoHomeDir = homeDir
            Log.d(TAG, "Initializing mihomo, homeDir: $homeDir")

            // Copies are best-effort. Only geoip.dat and geosite.dat are checked afterwards, a
            // missing file is only logged, and setup runs regardless.
            copyAssetIfNeeded("geoip.dat", homeDir)
            copyAssetIfNeeded("geosite.dat", homeDir)
            copyAssetIfNeeded("country.mmdb", homeDir)

            val geoipFile = File(homeDir, "geoip.dat")
            val geositeFile = File(homeDir, "geosite.dat")
            if (!geoipFile.exists()) Log.e(TAG, "CRITICAL: geoip.dat not found after copy attempt!")
            else Log.d(TAG, "geoip.dat OK, size: ${geoipFile.length()}")
            if (!geositeFile.exists()) Log.e(TAG, "CRITICAL: geosite.dat not found after copy attempt!")
            else Log.d(TAG, "geosite.dat OK, size: ${geositeFile.length()}")
            
            // An empty string from setup means success; anything else is kept as the error
            // returned to Dart on connect.
            val error = MihomoNative.setup(homeDir)
            if (error.isNotEmpty()) {
                initError = "mihomo setup: $error"
                Log.e(TAG, initError)
                return
            }
            
            isInitialized = true
            initError = ""
            Log.d(TAG, "mihomo initialized successfully, homeDir: $homeDir")
        } catch (e: Throwable) {
            initError = "mihomo init exception: ${e.javaClass.simpleName}: ${e.message}"
            Log.e(TAG, initError, e)
        }
    }
    
    /**
     * An existing file is kept as is, even if the bundled asset differs. Two asset locations are
     * tried in order, and a failure to open or copy moves on to the next; if neither works, only a
     * warning is logged.
     */
    private fun copyAssetIfNeeded(fileName: String, destDir: String) {
        val file = File(destDir, fileName)
        if (file.exists()) {
            Log.d(TAG, "$fileName already exists")
            return
        }
        
        val assetPaths = listOf(
            fileName,
            "flutter_assets/assets/bin/$fileName"
        )
        
        for (assetPath in assetPaths) {
            try {
                assets.open(assetPath).use { input ->
                    java.io.FileOutputStream(file).use { output ->
                        input.copyTo(output)
                        Log.d(TAG, "Copied $fileName from $assetPath to $destDir")
                    }
                    // Because use is inline, this returns from copyAssetIfNeeded itself, skipping
                    // the remaining paths after the first successful copy.
                    return
                }
            } catch (e: Exception) {
                // try the next asset path
            }
        }
        
        Log.w(TAG, "Could not find $fileName in any asset path")
    }





    /**
     * VpnService.prepare returns null when permission is already held, so the service starts at
     * once. Otherwise the system dialog is shown, and onActivityResult continues the flow.
     */
    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            Log.d(TAG, "Requesting VPN permission")
            startActivityForResult(intent, REQUEST_VPN_PERMISSION)
        } else {
            Log.d(TAG, "VPN permission already granted")
            startVpnService()
        }
    }
    
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing is
     * requested.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Requesting notification permission")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_NOTIFICATION_PERMISSION
                )
            } else {
                Log.d(TAG, "Notification permission already granted")
            }
        }
    }
    
    private fun requestBatteryOptimizationExemption() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The request intent opens a system dialog; if no activity handles it, the exception is
        // caught and only logged.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Log.d(TAG, "Requesting battery optimization exemption")
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to request battery optimization exemption: ${e.message}")
            }
        } else {
            Log.d(TAG, "Battery optimization already disabled")
        }
    }
    
    /**
     * If the intent cannot be sent, signalVpnStarted(false) releases the waiting connect at once
     * instead of letting it run into the 30-second timeout.
     */
    private fun startVpnService() {
        try {
            val intent = Intent(this, FluxVpnService::class.java).apply {
                action = FluxVpnService.ACTION_START
            }
            startService(intent)
            Log.d(TAG, "VPN service start intent sent")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting VPN service: ${e.message}")
            e.printStackTrace()
            signalVpnStarted(false)
        }
    }
    
    /**
     * The stop request is another start intent carrying ACTION_STOP. Errors are only logged, and
     * disconnectMihomo goes on to stop the core.
     */
    private fun stopVpnService() {
        try {
            val intent = Intent(this, FluxVpnService::class.java).apply {
                action = FluxVpnService.ACTION_STOP
            }
            startService(intent)
            Log.d(TAG, "VPN service stop requested")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping VPN service: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * A denial signals failure right away, so the waiting connect returns "VPN service failed to
     * establish" without waiting for the timeout.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "VPN permission granted")
                startVpnService()
            } else {
                Log.e(TAG, "VPN permission denied")
                signalVpnStarted(false)
            }
        }
    }
    
    /**
     * installSplashScreen must be called before super.onCreate; the false condition lets the
     * splash close on the first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Dismiss the native splash screen immediately
        installSplashScreen().setKeepOnScreenCondition { false }

        // Black background while the Flutter engine initializes
        window.setBackgroundDrawableResource(android.R.color.black)

        super.onCreate(savedInstanceState)

        // Loads the native libraries; initMihomo later reads MihomoNative.isLoaded and loadError
        // to decide whether setup can run.
        MihomoNative.load(this)


        // Fallback for when configureFlutterEngine did not complete registration; the guard in
        // registerChannels prevents a second registration.
        val engine = flutterEngine
        if (engine != null && !channelsRegistered) {
            Log.w(TAG, "Channels not registered in configureFlutterEngine, registering in onCreate")
            registerChannels(engine)
        }

        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        Log.d(TAG, "MainActivity onCreate completed, channelsRegistered=$channelsRegistered")

        // Both requests run on every onCreate, including recreation, but each first checks the
        // current state and only asks when needed.
        requestNotificationPermission()
        requestBatteryOptimizationExemption()
    }
    
    /**
     * Neither the VPN service nor the native core is stopped here, so a connection outlives the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
    
    /**
     * Only the notification request code is handled, and its outcome is only logged.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Notification permission granted")
            } else {
                Log.w(TAG, "Notification permission denied")
            }
        }
    }
}
