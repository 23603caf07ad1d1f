/*
 * Implements a React Native native module that JavaScript reaches under the name "DalviniaApp". It
 * bundles device queries (advertising ID, memory, frame rate, VPN, DRM device ID), share intents
 * to other apps, settings shortcuts, preference storage, locale switching and app reload. Most
 * methods settle a JS Promise: they resolve with a value or reject with the caught exception, and
 * the string constants in the companion object serve as resolve values and rejection codes. The
 * launch timestamp is held statically in the companion object, so the application must call
 * setMainApplicationInitializedAt before JS can read a meaningful value.
 */
package de.dalvinia.app

import android.app.Activity
import android.app.ActivityManager
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.Choreographer
import android.view.Choreographer.FrameCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.core.os.LocaleListCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.UUID

/**
 * Exposed to JS as "DalviniaApp"; getName must match the name the JS side looks up.
 */
class DalviniaAppModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "DalviniaApp"
    }

    /**
     * The map is built when React Native asks for the module's constants. HAS_PLAY_SERVICES is
     * true only when Play Services reports SUCCESS; any other status counts as unavailable.
     * __PROFILING__ is false because the two literals compared differ. ERROR_NOT_AVAILABLE maps to
     * itself so JS can compare rejection codes against it.
     */
    override fun getConstants(): Map<String, Any>? {
        val constants: MutableMap<String, Any> = HashMap()
        constants["__PROFILING__"] = "null" == "true"
        constants[ERROR_NOT_AVAILABLE] = ERROR_NOT_AVAILABLE
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(reactContext)
        val hasPlayServices = result == ConnectionResult.SUCCESS
        constants["HAS_PLAY_SERVICES"] = hasPlayServices
        return constants
    }

    /**
     * Resolves with an empty string when the user has limited ad tracking; otherwise it resolves
     * with the advertising ID. Any failure, including a missing Play Services client, rejects the
     * promise.
     */
    @ReactMethod
    fun getIDFA(promise: Promise) {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(reactApplicationContext)
            val id = if (info.isLimitAdTrackingEnabled) "" else info.id
            promise.resolve(id)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Opens a chooser over an ACTION_SEND intent restricted to one package, with no content
     * attached. A missing current activity makes the !! throw, and the catch turns that into a
     * rejection.
     */
    @ReactMethod
    fun openSnapchat(promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        intent.setPackage("com.snapchat.android")
        try {
            activity!!.startActivity(Intent.createChooser(intent, "Open Snapchat"))
            promise.resolve(SUCCESS)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun shareToWhatsApp(config: ReadableMap, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        val stickerAssetPath =
            if (config.hasKey("stickerAssetPath")) config.getString("stickerAssetPath") else null
        val message =
            if (config.hasKey("message")) config.getString("message") else null
        val packageName = reactApplicationContext.packageName
        val fileProviderAuthority = "$packageName.fileprovider"

        val intent = Intent(Intent.ACTION_SEND)
        intent.setPackage("com.whatsapp")
        // A sticker path takes precedence over a message. If neither key is present, the intent
        // carries no type or extras.
        if (stickerAssetPath != null) {
            val mediaFile = File(stickerAssetPath)
            // The authority must match a FileProvider declared in the manifest, and getUriForFile
            // throws when the file lies outside that provider's configured paths. The throw
            // rejects the promise and ends the method early.
            val mediaUri = try {
                FileProvider.getUriForFile(activity!!, fileProviderAuthority, mediaFile)
            } catch (e: Exception) {
                promise.reject(e)
                return
            }
            intent.type = MEDIA_TYPE_IMAGE
            intent.putExtra(Intent.EXTRA_STREAM, mediaUri)
            // Without this flag, the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else if (message != null) {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, message)
        }

        // ActivityNotFoundException is caught first so that a missing target app rejects with the
        // ERROR_NOT_AVAILABLE code JS can check. Other failures reject with the raw exception.
        try {
            activity!!.startActivity(intent)
            promise.resolve(SUCCESS)
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "WhatsApp not available")
            promise.reject(ERROR_NOT_AVAILABLE, "WhatsApp is not available", e)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * appId and stickerAssetPath are mandatory and reject with ERROR_PARAM_MISSING;
     * attributionLink may be null and is still put into the intent. The promise resolves with
     * success whether or not any activity handles the stories intent.
     */
    @ReactMethod
    fun shareToFacebookStories(config: ReadableMap, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        val stickerAssetPath =
            if (config.hasKey("stickerAssetPath")) config.getString("stickerAssetPath") else null
        val attributionLink =
            if (config.hasKey("attributionLink")) config.getString("attributionLink") else null
        val appId =
            if (config.hasKey("appId")) config.getString("appId") else null
        val packageName = reactApplicationContext.packageName
        val fileProviderAuthority = "$packageName.fileprovider"

        if (appId == null) {
            promise.reject(
                ERROR_PARAM_MISSING,
                "Error on Facebook story share: Param appId is required",
                Error("Param appId must be set. Check the Facebook portal to get the app id.")
            )
            return
        }

        if (stickerAssetPath == null) {
            promise.reject(
                ERROR_PARAM_MISSING,
                "Error on Facebook story share: Param stickerAssetPath is required",
                Error("Param stickerAssetPath must be set. Provide a local path to an image.")
            )
            return
        }

        val imageFile = File(stickerAssetPath)
        val imageUri = try {
            FileProvider.getUriForFile(activity!!, fileProviderAuthority, imageFile)
        } catch (e: Exception) {
            promise.reject(e)
            return
        }
        val storiesIntent = Intent("com.facebook.stories.ADD_TO_STORY")
        storiesIntent.type = MEDIA_TYPE_IMAGE
        storiesIntent.putExtra("com.facebook.platform.extra.APPLICATION_ID", appId)
        storiesIntent.putExtra("interactive_asset_uri", imageUri)
        storiesIntent.putExtra("content_url", attributionLink)
        storiesIntent.putExtra("top_background_color", "#906df4")
        storiesIntent.putExtra("bottom_background_color", "#837DF4")

        // Let the Facebook app read the shared image
        activity.grantUriPermission(
            "com.facebook.katana",
            imageUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        // Assigning flags replaces any earlier flags on this intent, leaving only read permission.
        // The explicit grant above covers the named package whichever way the URI is opened.
        storiesIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // Checking resolution first means startActivityForResult is skipped, rather than throwing,
        // when no installed app handles the action.
        val resInfo =
            activity.packageManager?.resolveActivity(storiesIntent, 0)
        if (resInfo != null) {
            activity.startActivityForResult(storiesIntent, 0)
        }
        promise.resolve(SUCCESS)
    }

    /**
     * Reads the consent string from the default shared preferences, where setTCString writes it;
     * resolves null when it was never set.
     */
    @ReactMethod
    fun getTCString(promise: Promise) {
        try {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(reactContext)
            promise.resolve(sharedPrefs.getString("IABTCF_TCString", null))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * commit writes synchronously, so the value is on disk before the promise resolves. A null
     * tcString is stored with putString.
     */
    @ReactMethod
    fun setTCString(tcString: String?, promise: Promise) {
        try {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(reactContext)
            val editor = sharedPrefs.edit()
            editor.putString("IABTCF_TCString", tcString)
            editor.commit()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Resolves 0 until the companion setter has been called. Converting with toInt keeps only the
     * low 32 bits of the Long.
     */
    @ReactMethod
    fun getMainApplicationInitializedAt(promise: Promise) {
        try {
            promise.resolve(MAIN_APPLICATION_INITIALIZED_AT.toInt())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getUptime(promise: Promise) {
        try {
            promise.resolve(SystemClock.uptimeMillis().toInt())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun log(message: String) {
        Log.d(TAG, message)
    }

    @ReactMethod
    fun getAdInfo(promise: Promise) {
        try {
            val adInfoObject = Arguments.createMap()
            val info = AdvertisingIdClient.getAdvertisingIdInfo(reactContext)
            adInfoObject.putString("adId", info.id)
            adInfoObject.putBoolean("isLimitTrackingEnabled", info.isLimitAdTrackingEnabled)
            promise.resolve(adInfoObject)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Maps a setting name from JS to a Settings action; any unknown name falls back to the main
     * settings screen. Only the app-details and battery-optimization actions receive this app's
     * package URI.
     */
    @ReactMethod
    fun openSettings(type_setting: String) {
        val intent = Intent()
        val uri = Uri.fromParts("package", reactContext.packageName, null)
        when (type_setting) {
            "ACTION_DATE_SETTINGS" -> {
                intent.action = Settings.ACTION_DATE_SETTINGS
            }

            "ACTION_LOCALE_SETTINGS" -> {
                intent.action = Settings.ACTION_LOCALE_SETTINGS
            }

            "ACTION_DISPLAY_SETTINGS" -> {
                intent.action = Settings.ACTION_DISPLAY_SETTINGS
            }

            "ACTION_INPUT_METHOD_SETTINGS" -> {
                intent.action = Settings.ACTION_INPUT_METHOD_SETTINGS
            }

            "ACTION_SETTINGS" -> {
                intent.action = Settings.ACTION_SETTINGS
            }

            "ACTION_WIFI_SETTINGS" -> {
                intent.action = Settings.ACTION_WIFI_SETTINGS
            }

            "ACTION_INTERNAL_STORAGE_SETTINGS" -> {
                intent.action = Settings.ACTION_INTERNAL_STORAGE_SETTINGS
            }

            "ACTION_APN_SETTINGS" -> {
                intent.action = Settings.ACTION_APN_SETTINGS
            }
            "ACTION_APPLICATION_DETAILS_SETTINGS" -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = uri
            }

            "ACTION_BLUETOOTH_SETTINGS" -> {
                intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
            }

            "ACTION_MEMORY_CARD_SETTINGS" -> {
                intent.action = Settings.ACTION_MEMORY_CARD_SETTINGS
            }

            "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" -> {
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = uri
            }

            "ACTION_SECURITY_SETTINGS" -> {
                intent.action = Settings.ACTION_SECURITY_SETTINGS
            }

            "ACTION_LOCATION_SOURCE_SETTINGS" -> {
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            }

            "ACTION_WIRELESS_SETTINGS" -> {
                intent.action = Settings.ACTION_WIRELESS_SETTINGS
            }

            else -> {
                intent.action = Settings.ACTION_SETTINGS
            }
        }

        // The activity is started from the application context rather than an activity, which
        // requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactContext.startActivity(intent)
    }

    /**
     * Both figures are whole megabytes, and used is derived as total minus available.
     */
    @ReactMethod
    fun getMemoryUsageInMb(promise: Promise) {
        val activityManager =
            reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Integer division truncates, e.g. availMem 3,221,225,472 bytes gives 3072 and totalMem
        // 8,589,934,592 gives 8192, so used is 5120.
        val availableMemoryInMB = memoryInfo.availMem / 1024 / 1024
        val totalMemoryInMB = memoryInfo.totalMem / 1024 / 1024

        val usedMemoryInMB = totalMemoryInMB - availableMemoryInMB

        val memUsage = Arguments.createMap()
        memUsage.putDouble("total", totalMemoryInMB.toDouble())
        memUsage.putDouble("used", usedMemoryInMB.toDouble())
        promise.resolve(memUsage)
    }

    /**
     * Measures the UI frame rate by counting Choreographer callbacks until ten have arrived, then
     * resolves with {fps}. If ten frames do not arrive within 3.5 s, the timeout rejects with
     * TIMED_OUT.
     */
    @ReactMethod
    fun getUiFps(promise: Promise) {
        // The no-argument Handler binds to the calling thread's Looper, so the timeout runs on
        // that thread.
        val handler = Handler()
        var framesRecorded = 0

        val timeoutRunnable = Runnable {
            promise.reject(
                "TIMED_OUT",
                "Failed to calculate FPS within timeout."
            )
        }

        handler.postDelayed(timeoutRunnable, 3500)

        val frameCallback = object : FrameCallback {
            var startTime: Long = -1

            override fun doFrame(frameTimeNanos: Long) {
                // The first callback's frame time is the reference point, and later frames are
                // measured against it.
                if (startTime == -1L) {
                    startTime = frameTimeNanos
                }

                framesRecorded++
                val measureForFrames = 10
                if (framesRecorded == measureForFrames) {
                    Choreographer.getInstance().removeFrameCallback(this)
                    handler.removeCallbacks(timeoutRunnable)

                    // elapsed time in whole milliseconds
                    val deltaTime = (frameTimeNanos - startTime) / 1_000_000
                    // deltaTime is whole milliseconds, converted to seconds here, e.g. deltaTime
                    // 200 gives 10 / 0.2 = 50 fps.
                    val fps = measureForFrames / (deltaTime / 1_000f)
                    val result = Arguments.createMap()
                    result.putDouble("fps", fps.toDouble())
                    promise.resolve(result)
                } else {
                    Choreographer.getInstance().postFrameCallback(this)
                }
            }
        }

        Choreographer.getInstance().postFrameCallback(frameCallback)
    }


    /**
     * Reports whether the active network has a VPN transport. When there is no active network or
     * no capabilities, the result is false.
     */
    @ReactMethod
    fun isVpnConnected(promise: Promise) {
        try {
            val connectivityManager = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val isVpnConnected = connectivityManager.getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
            promise.resolve(isVpnConnected)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Reads the DRM plugin's deviceUniqueId byte array and resolves it as single-line Base64.
     */
    @ReactMethod
    fun getMediaDrmDeviceUniqueId(promise: Promise) {
        val WIDEVINE_UUID = UUID.fromString("EDEF8BA9-79D6-4ACE-A3C8-27DCD51D21ED")
        try {
            val drm = MediaDrm(WIDEVINE_UUID)
            // release sits in finally so the MediaDrm instance is freed even when the property
            // read throws.
            val deviceId = try {
                drm.getPropertyByteArray("deviceUniqueId")
            } finally {
                @Suppress("DEPRECATION")
                drm.release()
            }
            val deviceIdAsString = Base64.encodeToString(deviceId, Base64.NO_WRAP)
            promise.resolve(deviceIdAsString)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Writes to the private "user_prefs" file with apply, which returns before the disk write
     * finishes. dataChanged then asks the platform backup service to schedule a backup of the
     * changed data.
     */
    @ReactMethod
    fun setPersistedPreference(key: String?, value: String?, promise: Promise) {
        try {
            val sharedPreferences = reactApplicationContext.getSharedPreferences(
                "user_prefs",
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putString(key, value)
            editor.apply()

            val backupManager = BackupManager(reactApplicationContext)
            backupManager.dataChanged()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getPersistedPreference(key: String?, promise: Promise) {
        try {
            val sharedPreferences = reactApplicationContext.getSharedPreferences(
                "user_prefs", Context.MODE_PRIVATE
            )
            val value = sharedPreferences.getString(key, null)
            promise.resolve(value)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Keeps a tag that already has a region and otherwise borrows the device's default region,
     * e.g. "en-GB" stays "en-GB", while "de" on a device whose default country is AT becomes
     * "de-AT".
     */
    private fun getLanguageTag(value: String): String {
        var locale = Locale.forLanguageTag(value)
        if (locale.country != "") {
            return locale.toLanguageTag()
        }

        locale = Locale(locale.language, Locale.getDefault().country)
        return locale.toLanguageTag()
    }

    private val preferences: SharedPreferences
        get() = reactApplicationContext.getSharedPreferences("LocalizationSettings", Context.MODE_PRIVATE)

    /**
     * Each access calls edit() and so returns a new editor; callers must keep one reference so
     * that their puts and apply go to the same editor.
     */
    private val editor: SharedPreferences.Editor
        get() = preferences.edit()

    /**
     * On API 33 and later the locale is applied through AppCompat's per-app locales. Earlier
     * versions only store the previous default language and the new tag in the
     * "LocalizationSettings" preferences.
     */
    @ReactMethod
    fun setLanguage(language: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val languageTag = getLanguageTag(language)
            val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(languageTag)
            AppCompatDelegate.setApplicationLocales(appLocale)
            return
        } else {
            val editor = editor
            editor.putString("languageFrom", Locale.getDefault().language)
            editor.putString("language",getLanguageTag(language))
            editor.apply()
        }
    }

    /**
     * Posts to the main looper and reloads the React host with the given reason. It does nothing
     * when there is no current activity or the application returns no host.
     */
    @ReactMethod
    fun restart(reason: String) {
        val mainHandler = Handler(reactContext.mainLooper)
        mainHandler.post({
            val currentActivity: Activity? = reactApplicationContext.currentActivity
            if (currentActivity != null) {
                val reactHost: ReactHost? = (currentActivity.application as ReactApplication).reactHost
                if (reactHost != null) {
                    reactHost.reload(reason)
                }
            }
        })
    }

    /**
     * Acts only when the current activity is MainActivity. The change runs on the UI thread
     * because it touches views, and it passes isPrimary as false so only isDark picks the color.
     */
    @ReactMethod
    fun resetActivityBackground(isDark: Boolean) {
        val activity: Activity? = reactContext.currentActivity
        if (activity is MainActivity) {
          activity.runOnUiThread { activity.setActivityBackgroundColor(false, isDark) }
        }
    }

    companion object {
        private const val ERROR_NOT_AVAILABLE = "ERROR_NOT_AVAILABLE"
        private const val ERROR_PARAM_MISSING = "ERROR_PARAM_MISSING"
        private const val SUCCESS = "success"
        private const val MEDIA_TYPE_IMAGE = "image/*"
        private const val TAG = "NativeDalviniaApp"
        /**
         * Process-wide value that every module instance shares; it is written only through
         * setMainApplicationInitializedAt.
         */
        private var MAIN_APPLICATION_INITIALIZED_AT: Long = 0

        fun setMainApplicationInitializedAt(initializeTimestamp: Long) {
            MAIN_APPLICATION_INITIALIZED_AT = initializeTimestamp
        }
    }
}
