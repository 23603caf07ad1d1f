/*
 * Converts RemoteConfig to and from JSON using the same scheme as
 * ParameterEncryptionConfigJsonAdapter. app_id has no default, so a null value fails as soon as it
 * is read and a missing key fails before the object is built, both naming the key. The other four
 * fields clear bits 1 to 4 of mask0 when read, and take their defaults otherwise.
 */
package com.evdarex.attribution.internal.model

import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteConfigJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteConfig>() {
  /**
   * Name index i selects branch i and, for i from 1, bit i of mask0.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("app_id", "enabled",
      "match_url", "install_retry_window_seconds", "parameter_encryption")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "enabled")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "matchUrl")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "installRetryWindowSeconds")

  private val nullableParameterEncryptionConfigAdapter: JsonAdapter<ParameterEncryptionConfig?> =
      moshi.adapter(ParameterEncryptionConfig::class.java, emptySet(), "parameterEncryption")

  @Volatile
  private var constructorRef: Constructor<RemoteConfig>? = null

  override fun toString(): String = buildString(34) { append("GeneratedJsonAdapter(").append("RemoteConfig").append(')') }

  override fun fromJson(reader: JsonReader): RemoteConfig {
    var appId: String? = null
    // Unused unless read: the default constructor then puts true in its place.
    var enabled: Boolean? = false
    var matchUrl: String? = null
    var installRetryWindowSeconds: Int? = null
    var parameterEncryption: ParameterEncryptionConfig? = null
    reader.beginObject()
    var mask0 = -1
    while (reader.hasNext()) {
      when(reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId",
            "app_id", reader)
        1 -> {
          enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
              "enabled", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          matchUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          installRetryWindowSeconds = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          parameterEncryption = nullableParameterEncryptionConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffffe1 has bits 1 to 4 clear, which happens only when all four optional keys were read.
    return if (mask0 == 0xffffffe1.toInt()) {
      RemoteConfig(
          appId = appId ?: throw Util.missingProperty("appId", "app_id", reader),
          enabled = enabled as Boolean,
          matchUrl = matchUrl,
          installRetryWindowSeconds = installRetryWindowSeconds,
          parameterEncryption = parameterEncryption
      )
    } else {
      // The default-argument constructor: five values, the Int mask, then a null
      // DefaultConstructorMarker. It is looked up once and kept in constructorRef.
      val localConstructor: Constructor<RemoteConfig> = this.constructorRef ?:
          RemoteConfig::class.java.getDeclaredConstructor(String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaObjectType,
          ParameterEncryptionConfig::class.java, Int::class.javaPrimitiveType,
          DefaultConstructorMarker::class.java).also {
        this.constructorRef = it
      }
      localConstructor.newInstance(
          appId ?: throw Util.missingProperty("appId", "app_id", reader),
          enabled,
          matchUrl,
          installRetryWindowSeconds,
          parameterEncryption,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: RemoteConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("app_id")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("match_url")
    nullableStringAdapter.toJson(writer, value_.matchUrl)
    writer.name("install_retry_window_seconds")
    nullableIntAdapter.toJson(writer, value_.installRetryWindowSeconds)
    writer.name("parameter_encryption")
    nullableParameterEncryptionConfigAdapter.toJson(writer, value_.parameterEncryption)
    writer.endObject()
  }
}
