package com.evbetia.player.model.widget.rss;

import org.xml.sax.SAXException;

/**
 * Thrown by RssHandler to stop parsing once the item limit is reached; RssReader swallows it.
 */
public class RssParseEndException extends SAXException {

    public RssParseEndException() {
        super("rss item limit reached");
    }
}
