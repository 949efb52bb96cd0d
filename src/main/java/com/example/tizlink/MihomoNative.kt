package com.example.tizlink

import android.content.Context
import android.net.VpnService
import android.util.Log
import java.io.File

/**
 * JNI bridge to the Mihomo Go shared library.
 *
 *   - libmihomo.so = the Go library
 *   - libmihomo_jni.so = the JNI wrapper that registers the native methods below
 *
 * If the methods are not registered once the libraries are loaded,
 * nativeRegisterJni() is called as a fallback.
 */
object MihomoNative {
    private const val TAG = "AegisClient"

    /**
     * Becomes true only after a native call has succeeded, not merely after the libraries load.
     */
    private var loaded = false
    var loadError: String = ""
        private set // Full error description — empty if loaded successfully

    val isLoaded: Boolean get() = loaded

    // Native methods — registered by libmihomo_jni.so.
    private external fun nativeSetup(homeDir: String)
    private external fun nativeStartTun(tunFd: Int, configYaml: String): String?
    private external fun nativeStop()
    private external fun nativeIsRunning(): Boolean
    private external fun nativeGetTraffic(): String
    private external fun nativeSetLogLevel(level: String)
    private external fun nativeNotifyNetworkChange(interfaceName: String)
    private external fun nativeGetVersion(): String
    private external fun nativeRegisterVpnService(vpnService: VpnService)
    private external fun nativeRegisterJni()

    fun setup(homeDir: String): String {
        // The String-returning wrappers use an empty string for success and an error message for
        // failure, and never throw.
        if (!loaded) return "Native libraries not loaded: $loadError"
        return try {
            nativeSetup(homeDir)
            ""
        } catch (t: Throwable) {
            val msg = "setup failed: ${t.javaClass.simpleName}: ${t.message}"
            Log.e(TAG, msg, t)
            msg
        }
    }

    fun startTun(tunFd: Int, config: String): String {
        if (!loaded) return "Native libraries not loaded: $loadError"
        return try {
            // A null result from the native side counts as success and maps to an empty string.
            nativeStartTun(tunFd, config) ?: ""
        } catch (t: Throwable) {
            val msg = "startTun failed: ${t.javaClass.simpleName}: ${t.message}"
            Log.e(TAG, msg, t)
            msg
        }
    }

    fun stop() {
        // Does nothing when the libraries are not loaded, so it is safe to call even after a
        // failed load.
        if (!loaded) return
        try {
            nativeStop()
        } catch (t: Throwable) {
            Log.e(TAG, "stop failed: ${t.javaClass.simpleName}: ${t.message}", t)
        }
    }

    fun isRunning(): Boolean {
        if (!loaded) return false
        return try {
            nativeIsRunning()
        } catch (t: Throwable) {
            Log.e(TAG, "isRunning check failed: ${t.message}")
            false
        }
    }

    fun getTraffic(): String {
        // Returns zeroed counters instead of throwing when the libraries are absent or the call
        // fails.
        if (!loaded) return "{\"up\":0,\"down\":0}"
        return try {
            nativeGetTraffic()
        } catch (t: Throwable) {
            Log.e(TAG, "getTraffic failed: ${t.message}")
            "{\"up\":0,\"down\":0}"
        }
    }

    fun setLogLevel(level: String) {
        if (!loaded) return
        try {
            nativeSetLogLevel(level)
        } catch (t: Throwable) {
            Log.e(TAG, "setLogLevel failed: ${t.message}")
        }
    }

    fun notifyNetworkChange(interfaceName: String) {
        if (!loaded) return
        try {
            nativeNotifyNetworkChange(interfaceName)
        } catch (t: Throwable) {
            Log.e(TAG, "notifyNetworkChange failed: ${t.message}")
        }
    }

    fun getVersion(): String {
        // Errors here are swallowed without logging, and both failure cases read as "unknown".
        if (!loaded) return "unknown"
        return try {
            nativeGetVersion()
        } catch (t: Throwable) {
            "unknown"
        }
    }

    fun registerVpnService(service: VpnService): String {
        if (!loaded) return "Native libraries not loaded: $loadError"
        return try {
            nativeRegisterVpnService(service)
            ""
        } catch (t: Throwable) {
            val msg = "registerVpnService failed: ${t.javaClass.simpleName}: ${t.message}"
            Log.e(TAG, msg, t)
            msg
        }
    }

    /**
     * Load the native libraries and register the JNI functions with the JVM.
     *
     * Two registration layers:
     *   1. Loading libmihomo_jni.so is expected to register all nativeXxx
     *      external functions. This is the normal path.
     *   2. If that didn't apply (method not resolved → UnsatisfiedLinkError),
     *      nativeRegisterJni() is called to register them explicitly.
     */
    fun load(context: Context) {
        // Only a successful load short-circuits here. After a failure, loaded stays false, so
        // calling again retries every step.
        if (loaded) return
        try {
            // Step 1: Load the Go library
            System.loadLibrary("mihomo")
            Log.d(TAG, "libmihomo.so loaded OK")

            // Step 2: Load the JNI wrapper
            System.loadLibrary("mihomo_jni")
            Log.d(TAG, "libmihomo_jni.so loaded OK")

            // Step 3: Try calling a native method directly.
            // If the methods were registered, this succeeds;
            // otherwise we'll get UnsatisfiedLinkError.
            try {
                // The version call works as a probe: if the methods were not registered, it throws
                // UnsatisfiedLinkError.
                val ver = nativeGetVersion()
                Log.d(TAG, "Native methods verified OK (version=$ver)")
                loaded = true
            } catch (ule2: UnsatisfiedLinkError) {
                // Step 4: JNI methods weren't registered yet. Call nativeRegisterJni()
                // which registers them manually.
                Log.w(TAG, "RegisterNatives not applied, trying fallback: ${ule2.message}")

                // Any Throwable from the fallback or the second probe leaves loaded false and
                // records loadError.
                try {
                    nativeRegisterJni()
                    // Verify again — the method is now registered
                    val ver = nativeGetVersion()
                    Log.d(TAG, "Fallback registration OK (version=$ver)")
                    loaded = true
                } catch (t: Throwable) {
                    loadError = "Native method registration failed: ${t.javaClass.simpleName}: ${t.message}"
                    Log.e(TAG, loadError, t)
                }
            }
        } catch (ule: UnsatisfiedLinkError) {
            val nativeDir = context.applicationInfo.nativeLibraryDir
            // listFiles returns null when the directory is missing or unreadable, which gives
            // "(empty)". An existing empty directory gives an empty string instead.
            val files = File(nativeDir).listFiles()?.map { it.name }?.joinToString() ?: "(empty)"
            loadError = "${ule.message} [nativeLibDir=$nativeDir, files=$files]"
            Log.e(TAG, "Native library load failed: $loadError", ule)
        } catch (t: Throwable) {
            loadError = "${t.javaClass.simpleName}: ${t.message}"
            Log.e(TAG, "Native library load failed: $loadError", t)
        }
    }
}
