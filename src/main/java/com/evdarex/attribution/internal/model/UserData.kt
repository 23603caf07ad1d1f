/*
 * Holds one record of link and install data as fifteen nullable properties, each defaulting to
 * null, stored under the snake_case keys that UserDataJsonAdapter reads and writes.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * UserDataJsonAdapter matches keys and mask bits to these parameters by position, so reordering,
 * adding or removing a property means changing that adapter too.
 */
@JsonClass(generateAdapter = true)
data class UserData(
    @Json(name = "deeplink_id")
    val deeplinkId: String? = null,

    @Json(name = "app_id")
    val appId: String? = null,

    @Json(name = "redirection_url")
    val redirectionUrl: String? = null,

    @Json(name = "timestamp")
    val timestamp: String? = null,

    @Json(name = "method")
    val method: String? = null,

    @Json(name = "url")
    val url: String? = null,

    @Json(name = "query_params")
    val queryParams: Map<String, String>? = null,

    @Json(name = "path_params")
    val pathParams: Map<String, String>? = null,

    @Json(name = "cookies")
    val cookies: Map<String, String>? = null,

    @Json(name = "install_id")
    val installId: String? = null,

    @Json(name = "event_type")
    val eventType: String? = null,

    @Json(name = "date_day")
    val dateDay: String? = null,

    @Json(name = "expires_at")
    val expiresAt: String? = null,

    @Json(name = "gclid")
    val gclid: String? = null,

    @Json(name = "confidence_tier")
    val confidenceTier: String? = null,
)
