/*
 * Converts UserData to and from a JSON object keyed by fifteen snake_case names. fromJson accepts
 * keys in any order. It sends each key by its position in options to one of two shared nullable
 * adapters and clears that field's bit in mask0. When all fifteen keys were read, the plain
 * constructor builds the result. Otherwise a constructor that takes the mask is looked up once,
 * kept in constructorRef, and fills the unread fields with their defaults. toJson writes the
 * fields in one fixed order.
 */
package com.evdarex.attribution.internal.model

import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * moshi is used only while the fields below are set up, to get the two value adapters, and is not
 * kept.
 */
class UserDataJsonAdapter(moshi: Moshi) : JsonAdapter<UserData>() {
    /**
     * The when branches in fromJson use each name's position here as its case number and bit
     * number, so this order, the branches and the masks must change together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "deeplink_id",
            "app_id",
            "redirection_url",
            "timestamp",
            "method",
            "url",
            "query_params",
            "path_params",
            "cookies",
            "install_id",
            "event_type",
            "date_day",
            "expires_at",
            "gclid",
            "confidence_tier",
        )

    /**
     * Shared by all twelve String properties, for both reading and writing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "deeplinkId")

    /**
     * Built for Map<String, String> and shared by queryParams, pathParams and cookies.
     */
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java,
            ),
            emptySet(),
            "queryParams",
        )

    @Volatile
    private var constructorRef: Constructor<UserData>? = null

    override fun fromJson(reader: JsonReader): UserData {
        // Each local starts at null, which is also every property's default, so an absent key and
        // a key with an explicit null give the same value; only mask0 tells them apart.
        var deeplinkId: String? = null
        var appId: String? = null
        var redirectionUrl: String? = null
        var timestamp: String? = null
        var method: String? = null
        var url: String? = null
        var queryParams: Map<String, String>? = null
        var pathParams: Map<String, String>? = null
        var cookies: Map<String, String>? = null
        var installId: String? = null
        var eventType: String? = null
        var dateDay: String? = null
        var expiresAt: String? = null
        var gclid: String? = null
        var confidenceTier: String? = null
        // All 32 bits start set, and reading field i clears bit i, so after the loop any set bit
        // among bits 0 to 14 marks a key that never appeared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value; its bit is already clear, so the mask
            // is unchanged.
            when (reader.selectName(options)) {
                -1 -> {
                    // -1 means the key is none of the fifteen names; its value is skipped and
                    // reading goes on, so unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    deeplinkId = nullableStringAdapter.fromJson(reader)
                    // 0xfffffffe clears bit 0; each later branch clears the next bit, up to bit 14
                    // (0xffffbfff) for confidence_tier.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    appId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    redirectionUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    timestamp = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    method = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    // A JSON null still clears the bit, so the field is taken as read rather than
                    // left to its default.
                    queryParams = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    pathParams = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    cookies = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    installId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    eventType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    dateDay = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    expiresAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    gclid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    confidenceTier = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffff8000 is -1 with bits 0 to 14 cleared, which happens only when all fifteen keys
        // were seen. For example, an object with only app_id leaves mask0 at 0xfffffffd, so the
        // else branch runs.
        if (mask0 == 0xffff8000.toInt()) {
            // With every value read, no default is needed and the ordinary constructor is called
            // directly.
            return UserData(
                deeplinkId,
                appId,
                redirectionUrl,
                timestamp,
                method,
                url,
                queryParams,
                pathParams,
                cookies,
                installId,
                eventType,
                dateDay,
                expiresAt,
                gclid,
                confidenceTier,
            )
        } else {
            // This looks up the constructor Kotlin generates for default arguments: the fifteen
            // properties, then an Int mask, then one more trailing parameter. Its lookup result is
            // cached for later reads.
            val localConstructor: Constructor<UserData> =
                this.constructorRef
                    ?: UserData::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Map::class.java,
                        Map::class.java,
                        Map::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Integer.TYPE,
                        DefaultConstructorMarker::class.java,
                    ).also { this.constructorRef = it }
            // mask0 goes in as the Int, and its set bits tell the constructor to ignore the passed
            // value for those parameters and use the declared default instead. Here every default
            // is null.
            return localConstructor.newInstance(
                deeplinkId,
                appId,
                redirectionUrl,
                timestamp,
                method,
                url,
                queryParams,
                pathParams,
                cookies,
                installId,
                eventType,
                dateDay,
                expiresAt,
                gclid,
                confidenceTier,
                mask0,
                null,
            )
        }
    }

    /**
     * Writes all fifteen names in the same order as options. Null values are handed to the
     * adapters rather than causing the name to be skipped.
     */
    override fun toJson(writer: JsonWriter, value_: UserData?) {
        // A null record throws with the message and nothing is written to writer.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // writer.beginObject() opens what writer.endObject() closes at the end; each writer.name
        // supplies the name for the value written right after it.
        writer.beginObject()
        writer.name("deeplink_id")
        nullableStringAdapter.toJson(writer, value_.deeplinkId)
        writer.name("app_id")
        nullableStringAdapter.toJson(writer, value_.appId)
        writer.name("redirection_url")
        nullableStringAdapter.toJson(writer, value_.redirectionUrl)
        writer.name("timestamp")
        nullableStringAdapter.toJson(writer, value_.timestamp)
        writer.name("method")
        nullableStringAdapter.toJson(writer, value_.method)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("query_params")
        // The three map properties go through the shared map adapter, and all the others go
        // through the string adapter.
        nullableMapOfStringStringAdapter.toJson(writer, value_.queryParams)
        writer.name("path_params")
        nullableMapOfStringStringAdapter.toJson(writer, value_.pathParams)
        writer.name("cookies")
        nullableMapOfStringStringAdapter.toJson(writer, value_.cookies)
        writer.name("install_id")
        nullableStringAdapter.toJson(writer, value_.installId)
        writer.name("event_type")
        nullableStringAdapter.toJson(writer, value_.eventType)
        writer.name("date_day")
        nullableStringAdapter.toJson(writer, value_.dateDay)
        writer.name("expires_at")
        nullableStringAdapter.toJson(writer, value_.expiresAt)
        writer.name("gclid")
        nullableStringAdapter.toJson(writer, value_.gclid)
        writer.name("confidence_tier")
        nullableStringAdapter.toJson(writer, value_.confidenceTier)
        // Must stay paired with the writer.beginObject() call above.
        writer.endObject()
    }

    /**
     * The capacity of 30 fits the result exactly: 20 characters for "GeneratedJsonAdapter" plus 10
     * for "(UserData)".
     */
    override fun toString(): String = StringBuilder(30).append("GeneratedJsonAdapter").append("(UserData)").toString()
}
