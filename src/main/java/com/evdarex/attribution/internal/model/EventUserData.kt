/*
 * The attribution data sent with an event: eight nullable strings and two nullable timestamps in
 * seconds, all defaulting to null, read and written by EventUserDataJsonAdapter under the keys
 * given in each @Json annotation.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventUserData(
  @Json(name = "deeplink_id") val deeplinkId: String? = null,
  @Json(name = "gclid") val gclid: String? = null,
  @Json(name = "utm_source") val utmSource: String? = null,
  @Json(name = "utm_medium") val utmMedium: String? = null,
  @Json(name = "utm_campaign") val utmCampaign: String? = null,
  @Json(name = "utm_term") val utmTerm: String? = null,
  @Json(name = "utm_content") val utmContent: String? = null,
  @Json(name = "raw_referrer") val rawReferrer: String? = null,
  @Json(name = "referrer_click_ts") val referrerClickTimestampSec: Long? = null,
  @Json(name = "app_install_ts") val appInstallTimestampSec: Long? = null
)
