/*
 * Turns camera event payloads, given as base64 text with or without a "base64," prefix, into
 * person detections read from FlatBuffers tables. decodePersonsFromBase64 strips, pads and decodes
 * the text, logs what peekODecoded makes of the same text, and then passes the bytes to the smart
 * decoder. The smart decoder tries the raw bytes, then the bytes after a 4-byte prefix, then
 * gunzipped data in both of those ways, and returns the first non-empty result.
 * decodePersonsFromBytes walks the perception person list and keeps only people whose body has a
 * bounding box. Decode errors are caught and become empty lists or null instead of exceptions.
 */
package com.evbetia.player.app.event.camera.sony.helpers

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.BoundingBox2d
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PerceptionResult
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.Person
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PersonAnalysisTop
import com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera.PersonBody
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

object AitriosDecoder {
    private const val TAG = "AitriosDecoder"

    const val GENDER = "gender"
    const val GENDER_STRING = "genderString"

    const val MALE = "male"
    const val FEMALE = "female"
    const val UNKNOWN = "unknown"

    /**
     * x and y are the top-left corner of the box, and w and h are derived from its edges. The
     * decoder always sets classId to 1, and gender holds the raw code.
     */
    data class PersonDetection(
        val classId: Int,
        val score: Float,
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        val gender: Int,
    ) {
        /**
         * Code 0, which is used when no gender is present, and any code other than 1 or 2 both
         * give UNKNOWN.
         */
        val genderString: String
            get() = when (gender) {
                1 -> MALE
                2 -> FEMALE
                else -> UNKNOWN
            }
    }

    /**
     * Every link in the chain may be null, so a person without a face, attribute or gender gets
     * code 0.
     */
    private fun extractGenderCode(person: Person): Int = person
        .face()
        ?.attribute()
        ?.gender()
        ?.type() ?: 0

    /**
     * Decode event payload string:
     * - "data:application/flatbuffers;base64,...."
     * - OR just base64 string
     */
    fun decodePersonsFromBase64(base64: String): List<PersonDetection> {
        if (base64.isBlank()) return emptyList()

        // Only the text after the first "base64," is kept, so
        // "data:application/flatbuffers;base64,AAAA" becomes "AAAA". Without that marker the whole
        // string is used.
        val b64 = normalizeBase64(base64
            .substringAfter("base64,", base64)
            .trim())

        // The standard alphabet is tried first. If it throws, for example on '-' or '_', the
        // URL-safe alphabet is tried before giving up.
        val bytes: ByteArray = try {
            Base64.getDecoder().decode(b64)
        } catch (e: Throwable) {
            try {
                Base64.getUrlDecoder().decode(b64)
            } catch (e2: Throwable) {
                AppContext.logger().warn(TAG, "Base64 decode failed", e2)
                return emptyList()
            }
        }

        // peekODecoded decodes the original string again on its own, and it may run the smart
        // decoder a second time. Its result is only logged.
        val schema: Any? = peekODecoded(base64)
        AppContext.logger().info(TAG, schema.toString())
        return decodePersonsFromBytesSmart(bytes)
    }

    /**
     * FlatBuffers decoder for Aitrios payloads.
     *
     * Structure: PersonAnalysisTop -> perception -> personList[]
     */
    fun decodePersonsFromBytes(bytes: ByteArray): List<PersonDetection> {
        val results = mutableListOf<PersonDetection>()
        if (bytes.isEmpty()) return results

        // FlatBuffers data is little-endian
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        // Bad bytes can throw while reading the root, and a missing perception table gives null.
        // Both cases return an empty list.
        val perception = try {
            PersonAnalysisTop.getRootAsPersonAnalysisTop(buffer).perception(PerceptionResult())
        } catch (e: Throwable) {
            AppContext.logger().warn(TAG, "FlatBuffers decode (new schema) error", e)

            return emptyList()
        } ?: return emptyList()

        // These three objects are reused for every person. Each accessor repoints them at the next
        // table, so values must be read within the same iteration.
        val person = Person()
        val body = PersonBody()
        val bbox = BoundingBox2d()

        // An error inside one person's body lookup only skips that person, but any other error in
        // the loop discards all results collected so far.
        try {
            for (i in 0 until perception.personListLength()) {
                val p = perception.personList(person, i) ?: continue
                // A throw while reading the body or its box makes b null, so that person is
                // skipped.
                val b = try {
                    // takeIf returns the body only when it has a bounding box. The bounding box
                    // is filled into bbox as a side effect.
                    p.body(body)?.takeIf { it.boundingBox(bbox) != null }
                } catch (e: Throwable) {
                    null
                }
                if (b != null) {
                    val left = bbox.left().toFloat()
                    val top = bbox.top().toFloat()
                    val right = bbox.right().toFloat()
                    val bottom = bbox.bottom().toFloat()

                    val x = left
                    val y = top
                    // Example: left 10, right 50, top 20 and bottom 100 give x 10, y 20, w 40 and
                    // h 80.
                    val w = right - left
                    val h = bottom - top

                    // If reading the score fails, the detection still gets score 0.
                    val score = safeFloat { b.boundingBoxScore() } ?: 0f

                    results.add(
                        PersonDetection(
                            classId = 1,
                            score = score,
                            x = x,
                            y = y,
                            w = w,
                            h = h,
                            gender = extractGenderCode(p),
                        ),
                    )
                }
            }
        } catch (e: Throwable) {
            AppContext.logger().warn(TAG, "FlatBuffers decode (new schema) error", e)
            return emptyList()
        }

        return results
    }

    /**
     * Smart decoder: tries common payload shapes used by "data:application/flatbuffers;base64,...".
     *
     * Strategy (in order):
     * 1) Direct FlatBuffers on bytes
     * 2) If bytes length >= 8, attempt skipping first 4 bytes (size prefix: size(u32) + fbBytes)
     * 3) If gzipped bytes, decompress then attempt both (1) and (2)
     */
    private fun decodePersonsFromBytesSmart(bytes: ByteArray): List<PersonDetection> {
        // 1) direct
        run {
            val persons = decodePersonsFromBytes(bytes)
            if (persons.isNotEmpty()) return persons
        }

        // 2) skip 4-byte size prefix
        if (bytes.size >= 8) {
            // At least 8 bytes are required so that 4 remain after the prefix. The prefix value
            // itself is not checked.
            val skipped = bytes.copyOfRange(4, bytes.size)
            val persons = decodePersonsFromBytes(skipped)
            if (persons.isNotEmpty()) return persons
        }

        // 3) gzip decompress if binary header indicates gzip
        if (bytes.size >= 2 && (bytes[0].toInt() and 0xFF) == 0x1F && (bytes[1].toInt() and 0xFF) == 0x8B) {
            // The returns inside use leave the whole function and close the stream. If
            // decompression fails, the failure is logged and the code falls through to the empty
            // result.
            try {
                GZIPInputStream(bytes.inputStream()).use { gis ->
                    val unz = gis.readBytes()
                    run {
                        val persons = decodePersonsFromBytes(unz)
                        if (persons.isNotEmpty()) return persons
                    }
                    if (unz.size >= 8) {
                        val persons = decodePersonsFromBytes(unz.copyOfRange(4, unz.size))
                        if (persons.isNotEmpty()) return persons
                    }
                }
            } catch (e: Throwable) {
                AppContext.logger().warn(TAG, "GZIP decompress failed", e)
            }
        }

        AppContext.logger().debug(TAG, "All FlatBuffers decode strategies returned 0 persons")
        return emptyList()
    }

    /**
     * Any throwable from the block becomes null, which callers replace with a default.
     */
    private fun safeFloat(block: () -> Float): Float? = try {
        block()
    } catch (_: Throwable) {
        null
    }

    // -------------------- Helpers --------------------

    private fun normalizeBase64(input: String): String {
        // Only newline, carriage return and space are removed.
        val cleaned = input.replace("\n", "").replace("\r", "").replace(" ", "")
        // Example: a length of 10 gives mod 2, so "==" is appended to reach 12.
        val mod = cleaned.length % 4
        return if (mod == 0) cleaned else cleaned + "=".repeat(4 - mod)
    }

    /**
     * Uses the same prefix stripping and two-alphabet decoding as decodePersonsFromBase64, but
     * returns null without logging for blank or undecodable text.
     */
    fun peekODecoded(base64: String): Any? {
        if (base64.isBlank()) return null
        val b64 = normalizeBase64(base64
            .substringAfter("base64,", base64)
            .trim())
        val bytes: ByteArray = try {
            Base64.getDecoder().decode(b64)
        } catch (_: Throwable) {
            try {
                Base64.getUrlDecoder().decode(b64)
            } catch (_: Throwable) {
                return null
            }
        }

        // Try gzip decompress if it looks like gzip (0x1f 0x8b)
        val data: ByteArray = if (bytes.size >= 2 && (bytes[0].toInt() and 0xFF) == 0x1F && (bytes[1].toInt() and 0xFF) == 0x8B) {
            // If gunzip fails, the undecompressed bytes are used.
            try {
                GZIPInputStream(bytes.inputStream())
                    .use { it.readBytes() }
            } catch (_: Throwable) {
                bytes
            }
        } else {
            bytes
        }

        // If it looks like UTF-8 JSON, return JSON-related object
        val asString = try {
            String(data, Charsets.UTF_8).trim()
        } catch (_: Throwable) {
            null
        }

        // Text starting with '{' becomes a JSONObject, and text starting with '[' is wrapped under
        // "_root_array". If parsing fails, the code falls through to the FlatBuffers attempt.
        if (!asString.isNullOrEmpty()) {
            // JSON object
            if (asString.first() == '{') {
                try { return JSONObject(asString) } catch (_: Throwable) { }
            }
            // JSON array
            else if (asString.first() == '[') {
                try { return JSONObject().put("_root_array", JSONArray(asString)) } catch (_: Throwable) { }
            }
        }

        // Otherwise try FlatBuffers schema decode and return simplified schema/payload
        val persons = decodePersonsFromBytesSmart(bytes)
        // The smart decoder is given the original bytes, not data, because it does its own gzip
        // detection.
        if (persons.isNotEmpty()) {
            val arr = JSONArray()
            persons.forEach { p ->
                val o = JSONObject()
                o.put(GENDER, p.gender)
                o.put(GENDER_STRING, p.genderString)
                arr.put(o)
            }
            // Only the gender fields are kept, for example
            // {"_schema":"flatbuffers","persons":[{"gender":1,"genderString":"male"}]}.
            return JSONObject().put("_schema", "flatbuffers").put("persons", arr)
        }

        // Reached when the data is neither parseable JSON nor holds any detected person.
        return null
    }
}
