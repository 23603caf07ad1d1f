package de.dalvinia.app

import android.media.MediaDrm
import android.util.Base64
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DalviniaAppModuleTest {

  /** Records what the module answers, as the JavaScript side would receive it. */
  private class RecordingPromise : Promise {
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

  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private val module: DalviniaAppModule
    get() = (activity.application as MainApplication).reactHost.currentReactContext!!
        .getNativeModule("DalviniaApp") as DalviniaAppModule

  private fun call(method: DalviniaAppModule.(Promise) -> Unit): RecordingPromise =
      RecordingPromise().also { module.method(it) }

  @Test
  fun mediaDrmDeviceUniqueIdIsTheWidevineIdInBase64() {
    val first = call { getMediaDrmDeviceUniqueId(it) }
    val second = call { getMediaDrmDeviceUniqueId(it) }

    val widevine = MediaDrm(UUID.fromString("EDEF8BA9-79D6-4ACE-A3C8-27DCD51D21ED"))
    val deviceId = widevine.getPropertyByteArray("deviceUniqueId")
    assertEquals(Base64.encodeToString(deviceId, Base64.NO_WRAP), first.resolved)
    assertEquals(first.resolved, second.resolved)
  }
}
