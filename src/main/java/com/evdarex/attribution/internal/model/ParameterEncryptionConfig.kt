/*
 * A JSON-mapped value type with six optional fields, all defaulting to null, read and written by
 * ParameterEncryptionConfigJsonAdapter under the keys given in each @Json annotation.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ParameterEncryptionConfig(
  @Json(name = "version") val version: Int? = null,
  @Json(name = "algorithm") val algorithm: String? = null,
  @Json(name = "info") val info: String? = null,
  @Json(name = "key_id") val keyId: String? = null,
  @Json(name = "public_key") val publicKey: String? = null,
  @Json(name = "plaintext_keys") val plaintextKeys: List<String?>? = null
)
