/*
 * Converts ParameterEncryptionConfig to and from JSON using the same scheme as
 * EventUserDataJsonAdapter. fromJson matches each key against options, stores the value in a local
 * and clears the matching bit of mask0. If all six keys were seen it builds the object directly,
 * and otherwise through a cached reflective constructor. toJson always writes all six keys in
 * declaration order, and the Int, String and List-of-String adapters are obtained from Moshi once,
 * at construction.
 */
package com.evdarex.attribution.internal.model

import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ParameterEncryptionConfigJsonAdapter(moshi: Moshi) :
    JsonAdapter<ParameterEncryptionConfig>() {
  /**
   * Name index i selects when branch i and bit i of mask0, so the three must stay aligned.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("version",
      "algorithm", "info", "key_id", "public_key", "plaintext_keys")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "version")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "algorithm")

  /**
   * Built from a parameterized List<String> type so that the element type survives erasure; the
   * list and its elements may both be null.
   */
  private val nullableListOfNullableStringAdapter: JsonAdapter<List<String?>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "plaintextKeys")

  @Volatile
  private var constructorRef: Constructor<ParameterEncryptionConfig>? = null

  override fun toString(): String = buildString(47) { append("GeneratedJsonAdapter(").append("ParameterEncryptionConfig").append(')') }

  override fun fromJson(reader: JsonReader): ParameterEncryptionConfig {
    var version: Int? = null
    var algorithm: String? = null
    var info: String? = null
    var keyId: String? = null
    var publicKey: String? = null
    var plaintextKeys: List<String?>? = null
    reader.beginObject()
    // Starts with every bit set, and only the low six bits are ever cleared.
    var mask0 = -1
    while (reader.hasNext()) {
      when(reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          version = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          algorithm = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          info = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          keyId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          publicKey = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          plaintextKeys = nullableListOfNullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffffc0 has bits 0 to 5 clear, which happens only when all six keys were read. For
    // example, JSON with just version and public_key leaves mask0 at 0xffffffee, so the
    // constructor path runs and the other four fields take their defaults.
    return if (mask0 == 0xffffffc0.toInt()) {
      ParameterEncryptionConfig(
          version = version,
          algorithm = algorithm,
          info = info,
          keyId = keyId,
          publicKey = publicKey,
          plaintextKeys = plaintextKeys
      )
    } else {
      // This is the default-argument constructor, taking six values, then the Int mask, then a
      // DefaultConstructorMarker passed as null. It is looked up once and kept in constructorRef.
      val localConstructor: Constructor<ParameterEncryptionConfig> = this.constructorRef ?:
          ParameterEncryptionConfig::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          List::class.java, Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java).also {
        this.constructorRef = it
      }
      localConstructor.newInstance(
          version,
          algorithm,
          info,
          keyId,
          publicKey,
          plaintextKeys,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ParameterEncryptionConfig?) {
    // A null config cannot be written directly; the exception message names nullSafe as the way to
    // allow it.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("version")
    nullableIntAdapter.toJson(writer, value_.version)
    writer.name("algorithm")
    nullableStringAdapter.toJson(writer, value_.algorithm)
    writer.name("info")
    nullableStringAdapter.toJson(writer, value_.info)
    writer.name("key_id")
    nullableStringAdapter.toJson(writer, value_.keyId)
    writer.name("public_key")
    nullableStringAdapter.toJson(writer, value_.publicKey)
    writer.name("plaintext_keys")
    nullableListOfNullableStringAdapter.toJson(writer, value_.plaintextKeys)
    writer.endObject()
  }
}
