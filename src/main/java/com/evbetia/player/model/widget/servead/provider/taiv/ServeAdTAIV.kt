/*
 * Builds the ad request for a TAIV provider and reads a VAST reply into one ad entry.
 * getFetchSource appends provider config values and the ad rectangle's size to the configured
 * fetch URL as a query string. parseFetchResult parses the returned XML and walks from the ad root
 * through inline, creative, linear and media file. It throws when the body is blank, the root
 * element is not vast, or the media or impression URL is blank. The error URL is the only optional
 * value. On success it returns a one-element list.
 */
package com.evbetia.player.model.widget.servead.provider.taiv

import com.evbetia.player.model.base.MediaType
import com.evbetia.player.model.update.HttpSource
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData
import com.evbetia.player.model.widget.servead.provider.vast.ServeAdFetchVast20
import com.evbetia.player.ui.graphics.Rect
import com.evbetia.player.util.DOMUtil
import com.evbetia.player.util.Strings
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.apache.commons.lang3.StringUtils
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

internal class ServeAdTAIV: ServeAdFetchVast20() {

    override fun getFetchSource(providerData: ServeAdProviderData, adRect: Rect): HttpSource {
        // fetchParamsUrl must be set, because the !! operator throws here when it is null.
        val baseUrl: String = providerData.fetchParamsUrl!!
        val url: String = buildTaivUrl(baseUrl, providerData, adRect)
        return HttpSource(url, null)
    }

    private fun buildTaivUrl(baseUrl: String, providerData: ServeAdProviderData, adRect: Rect): String {
        val params: MutableList<String> = mutableListOf()
        // The five location and identity values are added only when present. The seven values
        // after them are always appended as their template renders them.
        params.addValidParam("publisherId", providerData.configParamsTaivPublisherId)
        params.addValidParam("deviceId", providerData.configParamsTaivDeviceId)
        params.addValidParam("lat", providerData.configParamsTaivLatitude)
        params.addValidParam("lon", providerData.configParamsTaivLongitude)
        params.addValidParam("ip", providerData.configParamsTaivIpAddress)
        params.add("width=${adRect.width()}")
        params.add("height=${adRect.height()}")
        params.add("deviceTypeId=${providerData.configParamsTaivDeviceTypeId}")
        params.add("venueTypeId=${providerData.configParamsTaivVenueTypeId}")
        params.add("audioEnabled=${providerData.configParamsTaivAudioEnabled}")
        params.add("podLength=${providerData.configParamsTaivPodLength}")
        params.add("test=${providerData.configParamsTaivTest}")
        val query: String = params.joinToString("&")
        // Joins with & when the base URL already holds a query, so a base ending in ?x=1 becomes
        // ?x=1&width=1920&height=1080 and so on. Otherwise it starts the query with ?.
        return baseUrl + (if (baseUrl.contains("?")) "&" else "?") + query
    }

    private fun isValidParam(value: String?): Boolean {
        return value != null && value != "null"
    }

    /**
     * Appends key=value unless the value is null or the literal text "null". The values are
     * inserted exactly as given.
     */
    private fun MutableList<String>.addValidParam(key: String, value: String?) {
        if (value != null && isValidParam(value)) {
            add("$key=$value")
        }
    }

    @Throws(Exception::class)
    override fun parseFetchResult(data: String, providerConf: ServeAdProviderData): List<ServeAdFetchEntry> {
        if (StringUtils.isBlank(data)) {
            throw Exception("not a VAST response (empty content received)")
        }
        val factory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        // A parser that rejects these features throws ParserConfigurationException. The catch
        // ignores it, so parsing goes on with the parser's defaults.
        try {
            // keep remote responses from pulling in external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (_: ParserConfigurationException) {
        }
        val docBuilder: DocumentBuilder = factory.newDocumentBuilder()
        val inputStream: InputStream = ByteArrayInputStream(data.toByteArray(Strings.UTF8))
        val responseDoc: Document = docBuilder.parse(inputStream)
        val vast: Node = responseDoc.documentElement
        // The root name is compared in lower case, so vast, VAST and Vast all pass. The error
        // message carries a shortened copy of the received body.
        if ("vast" != vast.nodeName.lowercase(Locale.getDefault())) {
            throw Exception("not a VAST response: '${Strings.ellipsis(data, 24)}'")
        }
        val adRoot: Element = getAdRoot(vast, providerConf.vendor.label)
        val inline: Element = DOMUtil.getByPath(adRoot, "inline")
        val creative: Element = DOMUtil.getByPath(inline, "creatives", "creative")
        val linear: Element = DOMUtil.getByPath("no linear content", creative, "linear")
        val mediaFile: Element = DOMUtil.getByPath("no media", linear, "MediaFiles", "MediaFile")
        val id: String = DOMUtil.getAttribute(adRoot, "id")
        val cid: String = DOMUtil.getAttribute(creative, "id")
        val mediaType: MediaType = getMediaType(DOMUtil.getAttribute(mediaFile, "type"))
        val mediaUrl: String = DOMUtil.getText(mediaFile)
        // A media file element with blank text is treated as having no media.
        if (StringUtils.isBlank(mediaUrl)) {
            throw Exception("no media url")
        }
        val impression: String = DOMUtil.getText(DOMUtil.getByPath(inline, "impression"))
        if (StringUtils.isBlank(impression)) {
            throw Exception("no impression url")
        }
        var error: String = ""
        // Any exception while finding or reading the error element leaves error as an empty string
        // instead of failing the parse.
        try {
            error = DOMUtil.getText(DOMUtil.getByPath(inline, "error"), false)
        } catch (_: Exception) {
            error = ""
        }
        // Non-numeric width or height text makes toInt throw NumberFormatException, which fails
        // the whole parse.
        val width: Int = DOMUtil.getAttribute(mediaFile, "width").toInt()
        val height: Int = DOMUtil.getAttribute(mediaFile, "height").toInt()
        val duration: Long = parseDuration(DOMUtil.getText(DOMUtil.getByPath(linear, "duration")))
        val result: ServeAdFetchEntry = ServeAdFetchEntry(
            id,
            cid,
            mediaType,
            mediaUrl,
            impression,
            error,
            width,
            height,
            duration
        )
        return listOf(result)
    }
}
