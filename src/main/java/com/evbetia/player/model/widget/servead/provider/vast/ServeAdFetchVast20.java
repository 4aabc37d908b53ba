/*
 * Turns a VAST 2.0 XML reply into at most one ServeAdFetchEntry. getFetchSource checks the
 * configured fetch URL and wraps it with the provider's connection handler. parseFetchResult walks
 * Ad, InLine and Creatives to the first Creative holding a Linear, then takes that Linear's first
 * MediaFile with an image or video type and a non-blank URL. It also reads the impression URL, the
 * optional error URL and the duration. A missing required part raises an exception, while a VAST
 * root with no Ad child gives an empty list; findChild matches tag names ignoring case.
 */
package com.evbetia.player.model.widget.servead.provider.vast;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.DOMUtil;
import com.evbetia.player.util.Strings;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * VAST 2.0: the fetch URL is taken as configured, and the reply's first inline linear ad with an
 * image or video media file is played.
 */
public class ServeAdFetchVast20 implements ServeAdFetchProvider {

    @Override
    public HttpSource getFetchSource(ServeAdProviderData data, Rect adWindow) throws Exception {
        // The vendor label plus " vast" names the ad in the exception thrown when the URL is
        // missing or not http(s).
        String url = ServeAdFetchProvider.Util.validateUrl(data.getFetchParamsUrl(), data.getVendorLabel() + " vast");
        return new HttpSource(url, new AdsHttpConnectionHandler(data));
    }

    @Override
    public List<ServeAdFetchEntry> parseFetchResult(String data, ServeAdProviderData providerConf) throws Exception {
        // A blank body is an error here; only a parsed VAST root without an Ad child counts as "no
        // ad now".
        if (StringUtils.isBlank(data)) {
            throw new Exception("not a VAST response (empty content received)");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // keep remote responses from pulling in external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // If the factory does not know a feature, the ParserConfigurationException is ignored
            // and parsing continues with the factory's defaults.
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        Document responseDoc = docBuilder.parse(new ByteArrayInputStream(data.getBytes(Strings.UTF8)));
        Element vast = responseDoc.getDocumentElement();
        // The root name is lower-cased first, so "VAST" and "Vast" both pass; the message shows
        // the reply shortened by Strings.ellipsis.
        if (!"vast".equals(vast.getNodeName().toLowerCase(Locale.getDefault()))) {
            throw new Exception("not a VAST response: '" + Strings.ellipsis(data, 24) + "'");
        }
        // A VAST reply without an ad means there is no ad to play now.
        if (findChild(vast, "ad") == null) {
            return Collections.emptyList();
        }
        Element adRoot = getAdRoot(vast, providerConf.getVendorLabel());
        Element inline = DOMUtil.getByPath("no inline ad", adRoot, "inline");
        Element creatives = DOMUtil.getByPath("no creatives", inline, "creatives");
        Element creative = null;
        Element linear = null;
        // Stops at the first Creative that has a Linear child, skipping creatives without one
        // before it; creative is kept so its id can go into the entry.
        for (Node n = creatives.getFirstChild(); n != null && linear == null; n = n.getNextSibling()) {
            if (n instanceof Element && "creative".equalsIgnoreCase(((Element) n).getTagName())) {
                Element l = findChild((Element) n, "linear");
                if (l != null) {
                    creative = (Element) n;
                    linear = l;
                }
            }
        }
        if (linear == null) {
            throw new Exception("no linear content");
        }
        Element mediaFiles = DOMUtil.getByPath("no media", linear, "MediaFiles");
        Element mediaFile = null;
        MediaType mediaType = null;
        // Each MediaFile's type attribute is mapped by MediaType.getMimeMediaType, and the first
        // that is an image or video with non-blank text (its URL) wins, so a video/mp4 file listed
        // after an unsupported type is still picked.
        for (Node n = mediaFiles.getFirstChild(); n != null && mediaFile == null; n = n.getNextSibling()) {
            if (n instanceof Element && "mediafile".equalsIgnoreCase(((Element) n).getTagName())) {
                MediaType type = MediaType.getMimeMediaType(DOMUtil.getAttribute((Element) n, "type"));
                if (type.isImageOrVideo() && StringUtils.isNotBlank(DOMUtil.getText((Element) n))) {
                    mediaFile = (Element) n;
                    mediaType = type;
                }
            }
        }
        if (mediaFile == null) {
            throw new Exception("no image or video media");
        }
        // The impression URL is required; an Impression element that is present but empty fails
        // too.
        String impression = DOMUtil.getText(DOMUtil.getByPath("no impression url", inline, "impression"));
        if (StringUtils.isBlank(impression)) {
            throw new Exception("no impression url");
        }
        Element errorElement = findChild(inline, "error");
        // The error URL is optional; without an Error element the entry gets an empty string, not
        // null.
        String error = errorElement != null ? DOMUtil.getText(errorElement) : "";
        long duration = parseDuration(DOMUtil.getText(DOMUtil.getByPath("no duration", linear, "duration")));
        // Width and height come from the chosen MediaFile's attributes; missing or non-numeric
        // values become 0 through parseInt.
        return Collections.singletonList(new ServeAdFetchEntry(
                DOMUtil.getAttribute(adRoot, "id"),
                DOMUtil.getAttribute(creative, "id"),
                mediaType,
                DOMUtil.getText(mediaFile),
                impression,
                error,
                parseInt(DOMUtil.getAttribute(mediaFile, "width")),
                parseInt(DOMUtil.getAttribute(mediaFile, "height")),
                duration));
    }

    /**
     * The first Ad element of the reply.
     */
    protected Element getAdRoot(Node vast, String vendorLabel) throws Exception {
        // A non-Element node is treated like a missing Ad child.
        Element ad = vast instanceof Element ? findChild((Element) vast, "ad") : null;
        if (ad == null) {
            throw new Exception("no ad in VAST response of " + vendorLabel);
        }
        return ad;
    }

    /**
     * The media type of a MediaFile mime type; only images and videos can be played.
     */
    protected MediaType getMediaType(String mimeType) throws Exception {
        // Any type that is not an image or video throws, naming the mime type in the message.
        MediaType type = MediaType.getMimeMediaType(mimeType);
        if (!type.isImageOrVideo()) {
            throw new Exception("unsupported media type " + mimeType);
        }
        return type;
    }

    /**
     * VAST duration "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds, e.g. "00:00:15.5" gives 15500.
     */
    protected long parseDuration(String duration) {
        if (duration == null) {
            throw new IllegalArgumentException("no duration");
        }
        // Exactly three colon-separated parts are required, so "15" or "00:15" throw
        // IllegalArgumentException; non-numeric parts throw NumberFormatException from the parse
        // calls.
        String[] parts = duration.trim().split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("invalid duration '" + duration + "'");
        }
        long hours = Long.parseLong(parts[0]);
        long minutes = Long.parseLong(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        // Hours and minutes convert exactly and seconds are rounded: "01:02:03.25" gives (3600 +
        // 120) * 1000 + 3250 = 3723250.
        return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000);
    }

    private static int parseInt(String value) {
        try {
            // Blank, absent or malformed numbers give 0 instead of failing the whole ad.
            return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the first direct child element whose tag matches ignoring case, or null; deeper
     * descendants are not searched.
     */
    private static Element findChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equalsIgnoreCase(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
