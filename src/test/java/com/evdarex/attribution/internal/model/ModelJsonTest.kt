/*
 * Checks the Moshi adapters of four attribution models: each test reads JSON with unknown or
 * missing keys, compares the result with a built value, then writes it with nulls kept and reads
 * it back. RemoteConfig is also checked for its defaults and for a missing or null app_id.
 */
package com.evdarex.attribution.internal.model

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelJsonTest {
  private val moshi = Moshi.Builder().build()

  /** Reads [json], then writes the result with every key and reads that back (all keys present). */
  private fun <T : Any> roundTrip(type: Class<T>, json: String, keys: List<String>): T {
    val adapter = moshi.adapter(type)
    val value = adapter.fromJson(json)!!
    // serializeNulls writes null fields too; without it every null property would drop its key and
    // the contains check below would fail.
    val written = adapter.serializeNulls().toJson(value)
    keys.forEach { assertTrue("$it in $written", written.contains("\"$it\":")) }
    // For RemoteConfig this second read sees all five keys and takes the direct constructor, while
    // the first read took the default-argument one.
    assertEquals(value, adapter.fromJson(written))
    return value
  }

  @Test
  fun userData() {
    // cookies and query_params land in maps, and the unknown "other" array is skipped.
    val value = roundTrip(UserData::class.java,
        """{"cookies":{"c":"1"},"other":[1],"deeplink_id":"d","query_params":{"q":"2"},"app_id":"a"}""",
        listOf("deeplink_id", "app_id", "redirection_url", "timestamp", "method", "url",
            "query_params", "path_params", "cookies", "install_id", "event_type", "date_day",
            "expires_at", "gclid", "confidence_tier"))
    assertEquals(UserData(deeplinkId = "d", appId = "a", queryParams = mapOf("q" to "2"),
        cookies = mapOf("c" to "1")), value)
  }

  @Test
  fun eventUserData() {
    val value = roundTrip(EventUserData::class.java,
        """{"app_install_ts":1700000000,"unknown":{"x":1},"utm_source":"s","deeplink_id":"d"}""",
        listOf("deeplink_id", "gclid", "utm_source", "utm_medium", "utm_campaign", "utm_term",
            "utm_content", "raw_referrer", "referrer_click_ts", "app_install_ts"))
    assertEquals(EventUserData(deeplinkId = "d", utmSource = "s",
        appInstallTimestampSec = 1700000000L), value)
  }

  @Test
  fun parameterEncryptionConfig() {
    // The null inside plaintext_keys stays as a list element, and the unknown "x" is skipped.
    val value = roundTrip(ParameterEncryptionConfig::class.java,
        """{"plaintext_keys":["a",null],"x":true,"version":2,"key_id":"k"}""",
        listOf("version", "algorithm", "info", "key_id", "public_key", "plaintext_keys"))
    assertEquals(ParameterEncryptionConfig(version = 2, keyId = "k",
        plaintextKeys = listOf("a", null)), value)
  }

  @Test
  fun remoteConfig() {
    val value = roundTrip(RemoteConfig::class.java,
        """{"parameter_encryption":{"algorithm":"x"},"skip":"me","app_id":"app"}""",
        listOf("app_id", "enabled", "match_url", "install_retry_window_seconds",
            "parameter_encryption"))
    // enabled was absent, so its default true applies.
    assertEquals(RemoteConfig(appId = "app", enabled = true,
        parameterEncryption = ParameterEncryptionConfig(algorithm = "x")), value)
    // match_url and parameter_encryption are absent here, so the default-argument constructor
    // runs, while the given false overrides the default of enabled.
    assertEquals(RemoteConfig(appId = "b", enabled = false, installRetryWindowSeconds = 5),
        moshi.adapter(RemoteConfig::class.java)
            .fromJson("""{"install_retry_window_seconds":5,"enabled":false,"app_id":"b"}"""))
  }

  @Test
  fun remoteConfigRequiresAppId() {
    val adapter = moshi.adapter(RemoteConfig::class.java)
    // A missing app_id fails once the object ends, and an explicit null fails as soon as the value
    // is read; both messages name the key.
    val missing = assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"enabled":true}""") }
    assertTrue(missing.message!!.contains("app_id"))
    val nulled = assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"app_id":null}""") }
    assertTrue(nulled.message!!.contains("app_id"))
  }
}
