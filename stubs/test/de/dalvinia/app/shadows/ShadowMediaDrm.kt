/*
 * Stand-in for the device's Widevine DRM module, which Robolectric (standing for the device) does
 * not have: a shadow of android.media.MediaDrm, registered for every Robolectric run in
 * robolectric.properties. The "deviceUniqueId" property is this device's id: random bytes made once
 * for the device and the same on every later call.
 */
package de.dalvinia.app.shadows

import android.media.MediaDrm
import java.security.SecureRandom
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaDrm::class)
class ShadowMediaDrm {

  @Implementation
  fun getPropertyByteArray(propertyName: String): ByteArray? =
      if (propertyName == "deviceUniqueId") deviceUniqueId.copyOf() else null

  companion object {
    private val deviceUniqueId = ByteArray(32).also { SecureRandom().nextBytes(it) }
  }
}
