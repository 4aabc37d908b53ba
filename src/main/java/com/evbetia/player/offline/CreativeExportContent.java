/*
 * Turns one parsed creative.xml document into what an offline import stores: the key and name from
 * the root element, a data block read by Gson, and the playerContent text with its optional
 * duration and every mediaRef key. The constructor does all the parsing up front.
 * generateContentFile writes those pieces back as one playerContent JSON object, and getDuration
 * picks the play length.
 */
package com.evbetia.player.offline;

import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.IOfflineSupport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CreativeExportContent {

    /**
     * Filled by Gson from the data element's JSON; a field stays null when its key is absent.
     */
    public static class Data {
        public final Date modifiedDate = null;
        public final Long duration = null;
        public final Boolean content = null;
    }

    public final String key;
    public final String name;
    public final List<String> mediaReferences;
    public final Data data;
    public final String playerContentJson;
    public final boolean hasContent;
    public final Long duration;

    public boolean hasContent() {
        return hasContent;
    }

    public CreativeExportContent(Document creativeDoc) {
        key = creativeDoc.getDocumentElement().getAttribute("key");
        name = creativeDoc.getDocumentElement().getAttribute("name");

        mediaReferences = new ArrayList<>();

        NodeList dataNodes = creativeDoc.getElementsByTagName("data");
        // Only the first data element is read, and the document must contain one; any date text in
        // it must follow the pattern given to Gson.
        String dataJson = dataNodes.item(0).getTextContent();
        data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.S").create().fromJson(dataJson, Data.class);

        Node contentNode = creativeDoc.getElementsByTagName("playerContent").item(0);
        // Content counts only when the element exists and the data block sets content to true.
        // Otherwise the duration is 0, no media references are collected and hasContent is false.
        if (contentNode == null || data.content == null || !data.content) {
            playerContentJson = StringUtils.EMPTY;
            duration = (long) 0;
            hasContent = false;
        } else {
            Node durationNode = contentNode.getAttributes().getNamedItem("duration");
            if (durationNode != null) {
                duration = Long.valueOf(durationNode.getTextContent());
            } else {
                duration = null;
            }

            String textContent = contentNode.getTextContent();
            hasContent = !StringUtils.isBlank(textContent);

            playerContentJson = textContent;

            NodeList mediaRefNodes = creativeDoc.getElementsByTagName("mediaRef");
            for (int i = 0; i < mediaRefNodes.getLength(); i++) {
                Node mediaRefNode = mediaRefNodes.item(i);
                String mediaRefKey = mediaRefNode.getAttributes().getNamedItem("key").getTextContent();
                mediaReferences.add(mediaRefKey);
            }
        }
    }

    public String generateContentFile() {
        // Builds the JSON by hand. The media list [a, b] becomes ["a","b"] and an empty list
        // becomes []. The content text is JSON-escaped so quotes and line breaks stay inside its
        // string. data.modifiedDate must be set.
        return String.format("{\"playerContent\":{\"key\":\"%s\",\"duration\":%d,\"modifiedDate\":%d,\"mediaReferences\":%s,\"content\":\"%s\"}}",
                key,
                getDuration(),
                data.modifiedDate.getTime(),
                mediaReferences.isEmpty() ? "[]" : "[\"" + StringUtils.join(mediaReferences, "\",\"") + "\"]",
                StringEscapeUtils.escapeJson(playerContentJson));
    }

    /**
     * Precedence example: with no duration in the data block and a duration attribute of 15000,
     * the result is 15000; with neither, the configured image play duration is used. In the
     * no-content case the field is already 0, so that setting is never reached there.
     */
    public long getDuration() {
        IAppContext context = AppContext.getInstance();
        if (data.duration != null) {
            return data.duration;
        } else if (duration != null) {
            return duration;
        } else {
            return IOfflineSupport.OfflineSettings.getImagePlayDuration(context);
        }
    }
}
