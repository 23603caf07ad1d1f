/*
 * Drives DalviniaAppModule as the JavaScript side would: a MainActivity is built and resumed, the
 * module is fetched by name from the host's current context, and each call hands it a
 * RecordingPromise whose fields are checked afterwards. Device state comes from Robolectric
 * shadows, the MediaDrm shadow, the advertising-id client and shared preferences, so each test
 * sets up state, calls the module and asserts on started intents, preferences or resolved values.
 */
package de.dalvinia.app

import android.app.ActivityManager
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DalviniaAppModuleTest {

  /** Records what the module answers, as the JavaScript side would receive it. */
  private class RecordingPromise : Promise {
    /**
     * Only the last answer is kept; a two-argument reject sets the code and leaves rejected null.
     */
    var resolved: Any? = null
    var rejectedCode: String? = null
    var rejected: Throwable? = null
    override fun resolve(value: Any?) { resolved = value }
    override fun reject(throwable: Throwable) { rejected = throwable }
    override fun reject(code: String, message: String?) { rejectedCode = code }
    override fun reject(code: String, message: String?, throwable: Throwable?) {
      rejectedCode = code
      rejected = throwable
    }
  }

  /**
   * setup takes the activity through create, start and resume, so the host is started and its
   * context holds this activity as current.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * Looked up on each access, so after a reload the test reaches the module of the new context.
   */
  private val module: DalviniaAppModule
    get() = (activity.application as MainApplication).reactHost.currentReactContext!!
        .getNativeModule("DalviniaApp") as DalviniaAppModule

  /**
   * Returns the promise right after the call, so it shows only answers given synchronously;
   * getUiFps needs the looper advanced first.
   */
  private fun call(method: DalviniaAppModule.(Promise) -> Unit): RecordingPromise =
      RecordingPromise().also { module.method(it) }

  @Test
  fun mediaDrmDeviceUniqueIdIsTheWidevineIdInBase64() {
    val first = call { getMediaDrmDeviceUniqueId(it) }
    val second = call { getMediaDrmDeviceUniqueId(it) }

    // The shadow returns copies of one random array per run, so this separate MediaDrm sees the
    // same bytes the module encoded.
    val widevine = MediaDrm(UUID.fromString("EDEF8BA9-79D6-4ACE-A3C8-27DCD51D21ED"))
    val deviceId = widevine.getPropertyByteArray("deviceUniqueId")
    assertEquals(Base64.encodeToString(deviceId, Base64.NO_WRAP), first.resolved)
    assertEquals(first.resolved, second.resolved)
  }

  private val application get() = activity.application

  private fun config(vararg entries: Pair<String, String>): ReadableMap =
      Arguments.createMap().apply { entries.forEach { (key, value) -> putString(key, value) } }

  /**
   * Runs whatever is queued on the main looper, so any work the module posted there is done before
   * asserting.
   */
  private fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun backAtTheRootMovesTheTaskToTheBackWithoutFinishing() {
    @Suppress("DEPRECATION")
    activity.onBackPressed()

    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun resetActivityBackgroundPaintsWindowContentAndRootDarkOrLight() {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // Decor view, content frame and its first child, the FrameLayout that ReactActivity sets as
    // content view.
    fun colors() = listOf(activity.window.decorView.background, content.background, content.getChildAt(0).background)
        .map { (it as ColorDrawable).color }

    module.resetActivityBackground(true)
    idleMainLooper()
    assertEquals(List(3) { Color.parseColor("#1B2330") }, colors())

    module.resetActivityBackground(false)
    idleMainLooper()
    assertEquals(List(3) { Color.WHITE }, colors())
  }

  @Test
  fun restartReloadsTheHostWithNewModules() {
    val before = module

    // The host's reload builds a new context whose modules DalviniaAppPackage creates anew.
    before.restart("test")
    idleMainLooper()

    assertNotSame(before, module)
  }

  @Test
  fun constantsOfTheModuleFoundByName() {
    // An exact map, so any added or renamed constant fails this test.
    assertEquals(
        mapOf("HAS_PLAY_SERVICES" to false, "ERROR_NOT_AVAILABLE" to "ERROR_NOT_AVAILABLE", "__PROFILING__" to false),
        module.getConstants())
  }

  @Test
  fun advertisingIdIsWithheldWhenAdTrackingIsLimited() {
    val id = call { getIDFA(it) }.resolved as String
    assertTrue(id.isNotEmpty())
    assertEquals(mapOf("adId" to id, "isLimitTrackingEnabled" to false), call { getAdInfo(it) }.resolved)

    // commit writes synchronously, so the very next call reads the limit flag.
    application.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).edit()
        .putBoolean("limit_ad_tracking", true).commit()

    // With tracking limited getIDFA resolves an empty string, while getAdInfo still reports the
    // same id, now with the flag true.
    assertEquals("", call { getIDFA(it) }.resolved)
    assertEquals(mapOf("adId" to id, "isLimitTrackingEnabled" to true), call { getAdInfo(it) }.resolved)
  }

  @Test
  fun openSnapchatStartsAChooserForSnapchat() {
    assertEquals("success", call { openSnapchat(it) }.resolved)

    // The chooser wraps the real intent, which is pinned to the Snapchat package.
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    assertEquals("com.snapchat.android", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)
  }

  @Test
  fun shareToWhatsAppSendsTheStickerThroughTheFileProviderOrTheMessage() {
    // A sticker inside cacheDir is shared as a content URI of the app's file provider under the
    // cache path.
    assertEquals("success", call { shareToWhatsApp(config("stickerAssetPath" to File(activity.cacheDir, "sticker.png").path, "message" to "hi"), it) }.resolved)
    val stickerIntent = shadowOf(activity).nextStartedActivity
    assertEquals("com.whatsapp", stickerIntent.`package`)
    @Suppress("DEPRECATION")
    assertEquals(Uri.parse("content://de.dalvinia.app.fileprovider/cache/sticker.png"),
        stickerIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    // A path outside the cache directory is rejected with a throwable instead of being shared.
    assertNotNull(call { shareToWhatsApp(config("stickerAssetPath" to "/outside/sticker.png"), it) }.rejected)

    call { shareToWhatsApp(config("message" to "hi"), it) }
    assertEquals("hi", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

    // From here Robolectric starts only activities that resolve, and with no WhatsApp installed
    // the module rejects with ERROR_NOT_AVAILABLE.
    shadowOf(application).checkActivities(true)
    assertEquals("ERROR_NOT_AVAILABLE", call { shareToWhatsApp(config("message" to "hi"), it) }.rejectedCode)
  }

  @Test
  fun shareToFacebookStoriesNeedsTheAppIdThenTheSticker() {
    // appId is checked before the sticker: this config has a sticker path yet is rejected for
    // appId.
    val noAppId = call { shareToFacebookStories(config("stickerAssetPath" to "sticker.png"), it) }
    assertEquals("ERROR_PARAM_MISSING", noAppId.rejectedCode)
    assertTrue(noAppId.rejected!!.message!!.contains("appId"))

    val noSticker = call { shareToFacebookStories(config("appId" to "123"), it) }
    assertEquals("ERROR_PARAM_MISSING", noSticker.rejectedCode)
    assertTrue(noSticker.rejected!!.message!!.contains("stickerAssetPath"))

    (activity.application as MainApplication).reactHost.onHostDestroy(activity)
    // onHostDestroy above cleared the context's current activity, so even complete parameters are
    // rejected.
    assertNotNull(call { shareToFacebookStories(config("appId" to "123", "stickerAssetPath" to File(activity.cacheDir, "sticker.png").path), it) }.rejected)
  }

  @Test
  fun tcStringIsKeptInTheDefaultPreferencesAndNullRemovesIt() {
    call { setTCString("CP-consent", it) }
    assertEquals("CP-consent", PreferenceManager.getDefaultSharedPreferences(application).getString("IABTCF_TCString", null))
    assertEquals("CP-consent", call { getTCString(it) }.resolved)

    // Passing null removes the entry, so getTCString resolves null rather than an empty string.
    call { setTCString(null, it) }
    assertNull(call { getTCString(it) }.resolved)
  }

  @Test
  fun initializedAtIsUptimeOfTheStartAndLogGoesToTheModuleTag() {
    // MainApplication.onCreate stored the uptime at start, and both values come back as Int, so
    // the start must lie between 1 and the current uptime.
    val initializedAt = call { getMainApplicationInitializedAt(it) }.resolved as Int
    val uptime = call { getUptime(it) }.resolved as Int
    assertTrue(initializedAt in 1..uptime)
    assertTrue(uptime <= SystemClock.uptimeMillis())

    module.log("hello")
    assertEquals(listOf("hello"), ShadowLog.getLogsForTag("NativeDalviniaApp").map { it.msg })
  }

  @Test
  fun openSettingsStartsTheNamedScreenInANewTask() {
    module.openSettings("ACTION_APPLICATION_DETAILS_SETTINGS")
    // The start is recorded on the application, not the activity, and the details screen carries
    // this package as a package: URI.
    val details = shadowOf(application).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
    assertEquals(Uri.parse("package:de.dalvinia.app"), details.data)
    assertTrue(details.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    module.openSettings("ACTION_WIFI_SETTINGS")
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(application).nextStartedActivity.action)

    module.openSettings("UNKNOWN")
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(application).nextStartedActivity.action)
  }

  @Test
  fun memoryUsageInMbFromTheDevicesMemoryInfo() {
    val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      // 3 GiB total and 1 GiB free: 3 × 1024 = 3072 MB total, and used is total minus available,
      // 3072 − 1024 = 2048 MB, both as Double.
      totalMem = 3L shl 30
      availMem = 1L shl 30
    })

    assertEquals(mapOf("total" to 3072.0, "used" to 2048.0), call { getMemoryUsageInMb(it) }.resolved)
  }

  @Test
  fun uiFpsIsMeasuredOverTenChoreographerFrames() {
    val promise = call { getUiFps(it) }
    // Advancing twenty frame delays gives the module its ten frames with room to spare.
    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay().multipliedBy(20))

    val frameMillis = ShadowChoreographer.getFrameDelay().toMillis()
    // Ten frames span nine intervals: at 16 ms a frame, 9 × 16 = 144 ms and 10 / 0.144 s ≈ 69.4
    // fps; the expected value uses the shadow's real delay.
    assertEquals(mapOf("fps" to (10 / (9 * frameMillis / 1000f)).toDouble()), promise.resolved)
    assertNull(promise.rejectedCode)
  }

  @Test
  fun vpnIsConnectedWhenTheActiveNetworkHasTheVpnTransport() {
    assertEquals(false, call { isVpnConnected(it) }.resolved)

    val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val vpn = ShadowNetworkCapabilities.newInstance()
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    // Only the active network's capabilities are replaced, giving it the VPN transport.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, vpn)

    assertEquals(true, call { isVpnConnected(it) }.resolved)
  }

  @Test
  fun persistedPreferenceIsStoredAndABackupRequested() {
    assertEquals(true, call { setPersistedPreference("theme", "dark", it) }.resolved)

    assertEquals("dark", call { getPersistedPreference("theme", it) }.resolved)
    // The shadow records the BackupManager.dataChanged request made on store.
    assertTrue(shadowOf(BackupManager(application)).isDataChanged)
  }

  @Test
  fun setLanguageUsesAppLocalesFromApi33AndPreferencesBelow() {
    module.setLanguage("de")
    // On this path the tag comes from AppCompat's application locales, with the default locale's
    // country appended to the language.
    assertEquals("de-" + Locale.getDefault().country, AppCompatDelegate.getApplicationLocales().toLanguageTags())

    // Setting SDK_INT to S_V2, below 33, sends the call down the preferences path; finally puts
    // back 35 so later tests see the usual level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
    try {
      module.setLanguage("en-GB")
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    val preferences = application.getSharedPreferences("LocalizationSettings", Context.MODE_PRIVATE)
    assertEquals("en-GB", preferences.getString("language", null))
    assertEquals(Locale.getDefault().language, preferences.getString("languageFrom", null))
  }
}
