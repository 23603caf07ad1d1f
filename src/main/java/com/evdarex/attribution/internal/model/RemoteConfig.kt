/*
 * A JSON-mapped config value in which app_id is required and enabled defaults to true. The match
 * URL, retry window in seconds and nested ParameterEncryptionConfig are optional and default to
 * null.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteConfig(
  @Json(name = "app_id") val appId: String,
  @Json(name = "enabled") val enabled: Boolean = true,
  @Json(name = "match_url") val matchUrl: String? = null,
  @Json(name = "install_retry_window_seconds") val installRetryWindowSeconds: Int? = null,
  @Json(name = "parameter_encryption") val parameterEncryption: ParameterEncryptionConfig? =
      null
)
