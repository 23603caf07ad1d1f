/*
 * Holds one record of link and install data as fifteen nullable properties, each defaulting to
 * null, stored under the snake_case keys that UserDataJsonAdapter reads and writes.
 */
package com.evdarex.attribution.internal.model

import unnamed.f56
import unnamed.m56

/**
 * UserDataJsonAdapter matches keys and mask bits to these parameters by position, so reordering,
 * adding or removing a property means changing that adapter too.
 */
@m56(generateAdapter = true)
data class UserData(
    @f56(name = "deeplink_id")
    val deeplinkId: String? = null,

    @f56(name = "app_id")
    val appId: String? = null,

    @f56(name = "redirection_url")
    val redirectionUrl: String? = null,

    @f56(name = "timestamp")
    val timestamp: String? = null,

    @f56(name = "method")
    val method: String? = null,

    @f56(name = "url")
    val url: String? = null,

    @f56(name = "query_params")
    val queryParams: Map<String, String>? = null,

    @f56(name = "path_params")
    val pathParams: Map<String, String>? = null,

    @f56(name = "cookies")
    val cookies: Map<String, String>? = null,

    @f56(name = "install_id")
    val installId: String? = null,

    @f56(name = "event_type")
    val eventType: String? = null,

    @f56(name = "date_day")
    val dateDay: String? = null,

    @f56(name = "expires_at")
    val expiresAt: String? = null,

    @f56(name = "gclid")
    val gclid: String? = null,

    @f56(name = "confidence_tier")
    val confidenceTier: String? = null,
)
