/*
 * Stand-in for Play services' advertising-id client, which asks the device's ad service: this
 * device's id is a random UUID made once per install, and limit ad tracking is off unless the
 * setting (the "limit_ad_tracking" key of the "advertising_id" preferences) turns it on.
 */
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
  private const val PREFERENCES = "advertising_id"

  fun getAdvertisingIdInfo(context: Context): Info {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    val id = preferences.getString("id", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
    return Info(id, preferences.getBoolean("limit_ad_tracking", false))
  }

  class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
