/*
 * SAX content handler that builds an RssFeed of RssItems from RSS item or Atom entry elements.
 * startElement collects image and video urls from Media RSS content and enclosure tags, clears the
 * text buffer, and opens a new item. It stops the parse with RssParseEndException once maxElements
 * items exist. characters accumulates text, and endElement routes the trimmed text by lower-cased
 * tag name. Before the first item starts it goes to feed fields; after that it goes through the
 * itemSetters table to the current item. Date tags are parsed with the shared RssDateParser.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.MediaType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
    
    private static final String MRSS_NAMESPACE_HTTP = "http://search.yahoo.com/mrss/";
    private static final String MRSS_NAMESPACE_HTTPS = "https://search.yahoo.com/mrss/";

	private RssFeed rssFeed;
	private RssItem rssItem;
    private StringBuilder stringBuilder = new StringBuilder();
    int maxElements;
    int itemCount = 0;
    RssDateParser dateParser;
    
    Map<String, Long> setterTimes = new HashMap<>();
    
    public static interface ItemFieldSetter {
        void set(RssItem item, String value);
    }
    
    /**
     * Marker only: its set method throws, and endElement compares against it by identity so it can
     * parse the value as a date instead of calling it.
     */
    static private ItemFieldSetter itemDateSetter = new ItemFieldSetter() {
        @Override
        public void set(RssItem item, String value) {
            throw new NotImplementedException("");
        }
    };

    static private ItemFieldSetter itemTitleSetter = new ItemFieldSetter() {
        @Override
        public void set(RssItem item, String value) {
            item.setTitle(value);
        }
    };

    static private ItemFieldSetter itemContentSetter = new ItemFieldSetter() {
        @Override
        public void set(RssItem item, String value) {
            item.setContent(value);
        }
    };
    
    static private ItemFieldSetter itemIdSetter = new ItemFieldSetter() {
        @Override
        public void set(RssItem item, String value) {
            item.setId(value);
        }
    };
    
    /**
     * Keys are unprefixed lower-case names, matched against the lower-cased qName in endElement.
     * 'id' and 'guid' share a setter, as do 'content' and 'description', so when both appear in
     * one item the setter is called for each, in document order.
     */
    static private Map<String, ItemFieldSetter> itemSetters = new HashMap<String, RssHandler.ItemFieldSetter>();
    static {
        itemSetters.put("id", itemIdSetter);
        itemSetters.put("guid", itemIdSetter);
        itemSetters.put("title", itemTitleSetter);
        itemSetters.put("content", itemContentSetter);
        itemSetters.put("description", itemContentSetter);
        itemSetters.put("pubdate", itemDateSetter);
        itemSetters.put("updated", itemDateSetter);
    }

	
	public RssHandler(int maxElements, RssDateParser dateParser) {
        super();
        this.maxElements = maxElements;
        this.dateParser = dateParser;
    }

    @Override
	public void startDocument() {
		AppContext.logger().trace(this, "RSS startDocument");
		this.rssFeed = new RssFeed();
	}

	public RssFeed getResult() {
		return this.rssFeed;
	}

    @Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        
        // uri and localName are filled in because RssReader makes the parser namespace aware.
        if (isMrssNamespace(uri) && localName.equals("content")) {
            String imageUrl = getImageUrl(attributes);
            // Only the first qualifying url per item is kept; tags before the first item are
            // ignored because rssItem is still null.
            if (rssItem != null && rssItem.getImageUrl() == null && imageUrl != null)
                rssItem.setImageUrl(imageUrl);
            String videoUrl = getVideoUrl(attributes);
            if (rssItem != null && rssItem.getVideoUrl() == null && videoUrl != null)
                rssItem.setVideoUrl(videoUrl);
        }
        
        // Enclosures only contribute video urls, never images.
        if (localName.equals("enclosure")) {
            String videoUrl = getVideoUrl(attributes);
            if (rssItem != null && rssItem.getVideoUrl() == null && videoUrl != null)
                rssItem.setVideoUrl(videoUrl);
        }

        // Clearing here means the buffer holds only text since the most recent start tag; for an
        // element with children, only text after its last child's start tag remains.
        stringBuilder.setLength(0);
		// Matched case-sensitively on the qualified name, unlike endElement, so 'Item' does not
		// start an item.
		if ((qName.equals("item") || qName.equals("entry")) && rssFeed != null) {
		    // With maxElements 3, the fourth item start ends the parse and the feed keeps three
		    // items; with 0 no item is kept. RssReader catches the exception and still returns the
		    // feed.
		    if (itemCount >= maxElements) {
		        endDocument();
		        throw new RssParseEndException();
		    }
		    itemCount++;
		    rssItem = new RssItem();
			rssItem.setFeed(rssFeed);
			rssFeed.addRssItem(rssItem);
		}
	}

    
    private boolean isMrssNamespace(String uri) {
        return MRSS_NAMESPACE_HTTP.equals(uri) || MRSS_NAMESPACE_HTTPS.equals(uri);
    }

    private String getVideoUrl(Attributes attributes) {
        String value = attributes.getValue("url");
        if (StringUtils.isBlank(value)) return null;
        value = value.trim();
        String medium = attributes.getValue("medium");
        if (medium != null) {
            // medium takes precedence over type, and type over the file name; a medium of 'image'
            // rejects the url here even if its type is video.
            if ("video".equalsIgnoreCase(medium)
                || "enclosure".equalsIgnoreCase(medium)) { 
                return value;
            }
            else return null;
        }
        String type = attributes.getValue("type");
        if (type != null) {
            if (type.startsWith("video")) { 
                return value;
            }
            else return null;
        }
        if (MediaType.isVideoFileName(value)) {
            return value; 
        }
        return null;
    }

    private String getImageUrl(Attributes attributes) {
        String value = attributes.getValue("url");
        if (StringUtils.isBlank(value)) return null;
        value = value.trim();
        String medium = attributes.getValue("medium");
        if (medium != null) {
            // Unlike the video check, medium is compared case-sensitively, so 'Image' yields no
            // image url.
            return (medium.equals("image")) ? value : null;
        }
        String type = attributes.getValue("type");
        if (type != null) {
            return type.startsWith("image/") ? value : null;
        }
        if (MediaType.isImageFileName(value)) {
            return value;
        }
        return null;
    }

	
	@Override
	public void characters(char[] ch, int start, int length) {
        stringBuilder.append(ch, start, length);
	}

    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException { 
	    if (qName == null || qName.isEmpty()) {
	        return;
	    }
        // Lower-casing uses the default locale; prefixed names such as 'media:title' keep their
        // prefix and match no setter.
        qName = qName.toLowerCase(Locale.getDefault()); 
	    if (rssFeed == null) {
	        return;
	    }
	    // rssItem is never cleared, so feed link, title and image url come only from tags that end
	    // before the first item starts.
	    if (rssItem == null) {
            if (qName.equals("link")) {
                rssFeed.setLink(getCurrentString());
            }
            else if (qName.equals("title")) {
                rssFeed.setTitle(getCurrentString());
            }
            else if (qName.equals("url")) {
                // Any 'url' tag ending before the first item becomes the feed image url.
                rssFeed.setImageUrl(getCurrentString());
            }
	    }
	    else {
    		ItemFieldSetter fieldSetter = itemSetters.get(qName);
    		if (fieldSetter != null) {
    	        String value = getCurrentString();
    			if (fieldSetter != itemDateSetter) {
    			    fieldSetter.set(rssItem, value);
    			}
    			else {
    			    rssItem.setPubDate(dateParser.parseDateString(value));
    			}
    		}
	    }
    }

    private String getCurrentString() {
        // Trims whitespace from both ends of the buffer in place, one character at a time, so '
        // Hi\n' becomes 'Hi'.
        while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(0))) {
            stringBuilder.replace(0, 1, "");
        }
        while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(stringBuilder.length() - 1))) {
            stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
        }
        return stringBuilder.toString();
    }
}
