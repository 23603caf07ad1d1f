/*
 * Converts EventUserData to and from a JSON object with snake_case keys, holding eight nullable
 * strings and two nullable long timestamps. fromJson reads keys in any order and matches each
 * against options. Each match fills a local and clears one bit of a presence mask. It then builds
 * the object through the plain constructor, or through a cached reflective constructor that takes
 * the mask when keys were missing. toJson writes all ten keys in fixed order, and both directions
 * share the value adapters fetched from the Moshi instance at construction.
 */
package com.evdarex.attribution.internal.model

import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EventUserDataJsonAdapter(moshi: Moshi) : JsonAdapter<EventUserData>() {
  /**
   * A name's position in this list is the index selectName returns and also the bit number cleared
   * in mask0, so reordering or inserting a name must be matched in both the when branches and the
   * mask constants.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("deeplink_id",
      "gclid", "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "raw_referrer",
      "referrer_click_ts", "app_install_ts")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deeplinkId")

  /**
   * Uses the boxed Long type so that a JSON null can be read and written for the two timestamp
   * fields.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "referrerClickTimestampSec")

  @Volatile
  private var constructorRef: Constructor<EventUserData>? = null

  override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(").append("EventUserData").append(')') }

  override fun fromJson(reader: JsonReader): EventUserData {
    var deeplinkId: String? = null
    var gclid: String? = null
    var utmSource: String? = null
    var utmMedium: String? = null
    var utmCampaign: String? = null
    var utmTerm: String? = null
    var utmContent: String? = null
    var rawReferrer: String? = null
    var referrerClickTimestampSec: Long? = null
    var appInstallTimestampSec: Long? = null
    reader.beginObject()
    // All bits start set, and reading the key at option index i clears bit i. A key that is
    // present with a JSON null still clears its bit, so null is passed on rather than the default.
    var mask0 = -1
    while (reader.hasNext()) {
      when(reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be skipped too, or the next selectName would start on it instead of on
          // a name.
          reader.skipValue()
        }
        0 -> {
          deeplinkId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          gclid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          utmSource = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          utmMedium = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          utmCampaign = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          utmTerm = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          utmContent = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          rawReferrer = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          referrerClickTimestampSec = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          appInstallTimestampSec = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffc00 means bits 0 to 9 are all clear, so all ten keys appeared. For example, if only
    // gclid and app_install_ts are present, mask0 is 0xfffffdfd, which fails this test and takes
    // the reflective path.
    return if (mask0 == 0xfffffc00.toInt()) {
      EventUserData(
          deeplinkId = deeplinkId,
          gclid = gclid,
          utmSource = utmSource,
          utmMedium = utmMedium,
          utmCampaign = utmCampaign,
          utmTerm = utmTerm,
          utmContent = utmContent,
          rawReferrer = rawReferrer,
          referrerClickTimestampSec = referrerClickTimestampSec,
          appInstallTimestampSec = appInstallTimestampSec
      )
    } else {
      // Kotlin's default-argument constructor takes the ten values, then the mask, then a marker
      // passed as null. Each bit still set makes it use that parameter's default instead of the
      // null passed in.
      val localConstructor: Constructor<EventUserData> = this.constructorRef ?:
          EventUserData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Long::class.javaObjectType, Long::class.javaObjectType,
          Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java).also {
        this.constructorRef = it
      }
      localConstructor.newInstance(
          deeplinkId,
          gclid,
          utmSource,
          utmMedium,
          utmCampaign,
          utmTerm,
          utmContent,
          rawReferrer,
          referrerClickTimestampSec,
          appInstallTimestampSec,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: EventUserData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deeplink_id")
    nullableStringAdapter.toJson(writer, value_.deeplinkId)
    writer.name("gclid")
    nullableStringAdapter.toJson(writer, value_.gclid)
    writer.name("utm_source")
    nullableStringAdapter.toJson(writer, value_.utmSource)
    writer.name("utm_medium")
    nullableStringAdapter.toJson(writer, value_.utmMedium)
    writer.name("utm_campaign")
    nullableStringAdapter.toJson(writer, value_.utmCampaign)
    writer.name("utm_term")
    nullableStringAdapter.toJson(writer, value_.utmTerm)
    writer.name("utm_content")
    nullableStringAdapter.toJson(writer, value_.utmContent)
    writer.name("raw_referrer")
    nullableStringAdapter.toJson(writer, value_.rawReferrer)
    writer.name("referrer_click_ts")
    nullableLongAdapter.toJson(writer, value_.referrerClickTimestampSec)
    writer.name("app_install_ts")
    nullableLongAdapter.toJson(writer, value_.appInstallTimestampSec)
    writer.endObject()
  }
}
