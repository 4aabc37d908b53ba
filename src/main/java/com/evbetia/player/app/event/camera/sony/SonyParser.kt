/*
 * Turns a JSON inference payload into gender counts. parse() reads the whole stream as UTF-8 text,
 * extractPersons() decodes the encoded output of the first inference entry into detections, and
 * parse() tallies them into the presence counts. Any failure along the way yields an all-zero
 * status instead of an exception.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.camera.IAudienceRresultParser
import com.evbetia.player.app.event.camera.sony.helpers.AitriosDecoder
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.ParserConfigurationException

private const val TAG = "SonyParser"

class SonyParser : IAudienceRresultParser {
    /**
     * Set by each decode attempt that is reached; left unchanged when extraction stops earlier on
     * empty or malformed input.
     */
    var persons: List<AitriosDecoder.PersonDetection>? = null

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    override fun parse(input: InputStream): SonyCameraStatus {
        val raw = input.readBytes().toString(Charsets.UTF_8)
        val status = SonyCameraStatus()
        try {
            val personsLocal: List<Person>? = extractPersons(raw)

            // Only exact lowercase "male" and "female" are counted and other values are ignored;
            // the viewer counts always stay zero here.
            if ((personsLocal?.size ?: 0) > 0) {
                var men = 0
                var women = 0
                personsLocal?.forEach { p ->
                    when (p.genderString) {
                        "male" -> men++
                        "female" -> women++
                    }
                }
                status.presenceAdultMales = men
                status.presenceAdultFemales = women
            }
        } catch (_: Throwable) {
        }
        return status
    }

    private fun extractPersons(jsonText: String?): List<Person>? {
        if (jsonText == null) return null
        val root = jsonText.trim()
        if (root.isEmpty()) return null
        return try {
            val obj = JSONObject(root)
            // Only the first element of Inferences is read, and later ones are ignored.
            val arr = obj.optJSONArray("Inferences") ?: return null
            if (arr.length() == 0) return null
            val first = arr.optJSONObject(0) ?: return null
            // "O" carries the base64-encoded detection output of the first inference
            val base64 = first.optString("O", null) ?: return null
            if (base64.isEmpty()) return null
            try {
                val decoded = AitriosDecoder.decodePersonsFromBase64(base64)
                persons = decoded
                decoded?.map { Person(it.gender) }
            } catch (e: Throwable) {
                AppContext.logger().error(TAG, e.message)
                null
            }
        } catch (e: Throwable) {
            AppContext.logger().error(TAG, e.message)
            null
        }
    }
}
