/*
 * Feeds byte arrays to RssReader.read with an item limit and an RssDateParser and checks the
 * RssFeed it returns. The cases are RSS items with trimmed titles, raw CDATA content, an
 * ISO-8859-1 encoding and a limit that drops items; Atom entries with ids, content and UTC
 * timestamps; and an enclosure at channel level that does not stop the reading.
 */
package com.evbetia.player.model.widget.rss;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * How RssScrollWidgetModel reads a downloaded feed: RssReader with its handler and date parser.
 */
public class RssReaderTest {

    /**
     * Bytes rather than a string are passed, so the reader works out the encoding from the XML
     * declaration itself.
     */
    private static RssFeed read(byte[] feed, int max) throws Exception {
        InputStream in = new ByteArrayInputStream(feed);
        return RssReader.read(in, max, new RssDateParser());
    }

    @Test
    public void rssItemsTakeGuidTitleDescriptionAndDateUpToTheLimit() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss><channel><title>Feed</title>"
                + "<item><guid>a</guid><title> Caf\u00e9 </title><description><![CDATA[<b>x</b>]]></description>"
                + "<pubDate>Tue, 15 Dec 2026 10:30:00 GMT</pubDate></item>"
                + "<item><guid>b</guid><title>Two</title></item><item><title>Three</title></item></channel></rss>";
        // Encoded as ISO-8859-1 to match the declaration; the limit of 2 keeps the first two of
        // the three items.
        RssFeed feed = read(xml.getBytes(StandardCharsets.ISO_8859_1), 2);

        assertEquals("Feed", feed.getTitle());
        List<RssItem> items = feed.getRssItems();
        assertEquals(2, items.size());
        assertEquals("a", items.get(0).getId());
        // The surrounding spaces of the title are trimmed, and the accented character survives the
        // single-byte encoding.
        assertEquals("Caf\u00e9", items.get(0).getTitle());
        // The CDATA section comes back as its raw markup, not as parsed elements.
        assertEquals("<b>x</b>", items.get(0).getContent());
        // The RFC 822 pubDate here and the Atom "Z" timestamp in the next test name the same
        // instant, so both give this millisecond value.
        assertEquals(1797330600000L, items.get(0).getPubDate().getTime());
        assertEquals("Two", items.get(1).getTitle());
    }

    @Test
    public void atomEntriesReadContentAndZuluDates() throws Exception {
        String xml = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom</title><entry><id>e1</id>"
                + "<title>Entry</title><content>Text</content><updated>2026-12-15T10:30:00Z</updated></entry></feed>";
        // In the Atom namespace, id feeds getId, content feeds getContent and updated feeds the
        // publication date.
        RssItem item = read(xml.getBytes(StandardCharsets.UTF_8), 10).getRssItems().get(0);

        assertEquals("e1", item.getId());
        assertEquals("Text", item.getContent());
        assertEquals(1797330600000L, item.getPubDate().getTime());
    }

    @Test
    public void aChannelLevelEnclosureKeepsTheFeed() throws Exception {
        // The enclosure sits directly on the channel before any item; the feed title and the
        // following item are still read.
        String xml = "<rss><channel><title>Pod</title><enclosure url=\"http://example.com/a.mp4\" type=\"video/mp4\"/>"
                + "<item><guid>a</guid><title>One</title></item></channel></rss>";
        RssFeed feed = read(xml.getBytes(StandardCharsets.UTF_8), 10);
        assertEquals("Pod", feed.getTitle());
        assertEquals("One", feed.getRssItems().get(0).getTitle());
    }
}
