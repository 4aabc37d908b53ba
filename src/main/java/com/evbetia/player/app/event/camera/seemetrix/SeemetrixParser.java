/*
 * Parses an XML response into male and female counts by age band for two groups, presence and
 * viewers, and wraps them in a SeemetrixCameraStatus. It works as a SAX state machine. On a start
 * tag it cares about, each handler installs a child handler on the shared XMLReader, and each
 * child puts its parent back when its own end tag arrives. The parser factory and parser are
 * static and reused across calls. The Result being filled belongs to the instance, and the inner
 * handlers reach it through the enclosing object. At the root, result and group levels,
 * unrecognised elements go to an IgnoreHandler that waits for their end tag.
 */
package com.evbetia.player.app.event.camera.seemetrix;

import com.evbetia.player.app.event.camera.IAudienceRresultParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SeemetrixParser implements IAudienceRresultParser {

    private static SAXParserFactory saxParserFactory = null;
    private static SAXParser saxParser = null;
    /**
     * Filled by the handlers and replaced at the start of each parse, so a count that the document
     * leaves out stays 0.
     */
    private Result result = new Result();

    @Override
    public SeemetrixCameraStatus parse(InputStream in) throws ParserConfigurationException, SAXException, IOException{
        // The factory and parser are created lazily once and then shared by every instance, so the
        // feature settings below are applied only on that first creation.
        if (saxParserFactory == null) {
            saxParserFactory = SAXParserFactory.newInstance();
            // external entities in the response are not resolved
            try {
                // A factory that rejects either feature throws here, and the empty catch lets
                // parsing continue with that factory's defaults.
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXException ignored) {
            }
        }
        if (saxParser == null) saxParser = saxParserFactory.newSAXParser();
        // This is the reader that saxParser.parse drives, so handlers that call setContentHandler
        // on it redirect the remaining events of this same parse.
        XMLReader xmlReader = saxParser.getXMLReader();
        result = new Result();
        // The counts are filled as a side effect of this call, so the status is built only after
        // parse returns normally; a parse error propagates and no status is built.
        saxParser.parse(in, new RootHandler(xmlReader));
        return new SeemetrixCameraStatus(result);
    }

    /**
     * Each of the two groups is split into males and females with four age-band counts, giving
     * eight ints per group.
     */
    public class Result {
        public Presence presense = null;
        public Viewers viewers = null;
        public Result() {
            presense = new Presence();
            viewers = new Viewers();
        }
    }

    public class Presence extends PartialCameraResult {

    }

    public class Viewers extends  PartialCameraResult {
    }

    public class PartialCameraResult {
        public Males males = null;
        public Females females = null;
        public PartialCameraResult() {
            males = new Males();
            females = new Females();
        }
    }

    /**
     * The counts are plain ints set by MaleFemaleHandler from element text; a second element with
     * the same name overwrites the count rather than adding to it.
     */
    public static class SexResult {
        public int children = 0;
        public int youngs = 0;
        public int adults = 0;
        public int seniors = 0;
    }

    public class Males extends SexResult {

    }

    public class Females extends SexResult {

    }

    // ROOT HANDLER
    public class RootHandler extends DefaultHandler {
        public XMLReader xmlReader;

        public RootHandler(XMLReader xmlReader) {
            this.xmlReader = xmlReader;
        }

        /**
         * Only a document element named "result" is read. Any other document element goes to an
         * IgnoreHandler that swallows its whole subtree, so a result nested under it leaves every
         * count at 0.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (qName.equals("result"))
                xmlReader.setContentHandler(new ResultHandler(xmlReader, "result", this));
            else
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
        }

    }
    // SubHandler: hands control back to the parent handler at its end tag
    public static class SubHandler extends DefaultHandler {
        /**
         * endTag is the qName of the element this handler was installed for; the first end tag
         * with that name restores parentHandler.
         */
        public final String endTag;
        public final DefaultHandler parentHandler;
        public final XMLReader xmlReader;
        public SubHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
            this.endTag = endTag;
            this.parentHandler = parentHandler;
            this.xmlReader = xmlReader;
        }

        /**
         * The empty startElement and characters mean a plain SubHandler, and so an IgnoreHandler,
         * drops every nested event until its end tag.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (qName.equals(endTag)) {
                xmlReader.setContentHandler(parentHandler);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
        }
    }
    // IgnoreHandler
    public class IgnoreHandler extends SubHandler {
        public IgnoreHandler(XMLReader xmlReader, String exitTag, DefaultHandler parentHandler) {
            super(xmlReader, exitTag, parentHandler);
        }
    }

    // MaleFemaleHandler
    public class MaleFemaleHandler extends SubHandler {
        /**
         * The four flags mark which count element is open, and characters checks them in the order
         * children, youngs, adults, seniors.
         */
        public boolean children = false;
        public boolean adults = false;
        public boolean seniors = false;
        public boolean youngs = false;
        public SexResult sexResult;
        /**
         * text collects the characters of the current element and is cleared at each start tag, so
         * whitespace before a count tag never reaches parseInt.
         */
        private final StringBuilder text = new StringBuilder();
        public MaleFemaleHandler(XMLReader xmlReader, String exitTag, DefaultHandler parentHandler, SexResult sexResult) {
            super(xmlReader, exitTag, parentHandler);
            this.sexResult = sexResult;
        }
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            text.setLength(0);
            if (qName.equals("children")) {
                children = true;
            }
            else if (qName.equals("youngs")) {
                youngs = true;
            }
            else if (qName.equals("adults")) {
                adults = true;
            }
            else if (qName.equals("seniors")) {
                seniors = true;
            }
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Calling super first lets the "males" or "females" end tag hand control back to
            // DetailedHandler; the flag resets after it only touch this handler's own state.
            super.endElement(uri, localName, qName);
            if (qName.equals("children"))
                children = false;
            if (qName.equals("youngs"))
                youngs = false;
            else if (qName.equals("adults"))
                adults = false;
            else if (qName.equals("seniors"))
                seniors = false;
        }
        /**
         * SAX may split one text node over several characters calls, so each call appends and
         * reparses the whole text so far: "1" then "2" sets the count to 1, then to 12.
         * Non-numeric text makes parseInt throw NumberFormatException, which ends the parse.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            text.append(ch, start, length);
            if (children)
                sexResult.children = Integer.parseInt(text.toString());
            else if (youngs)
                sexResult.youngs = Integer.parseInt(text.toString());
            else if (adults)
                sexResult.adults = Integer.parseInt(text.toString());
            else if (seniors)
                sexResult.seniors = Integer.parseInt(text.toString());
        }
    }
    // DetailedHandler
    public class DetailedHandler extends SubHandler {
        public PartialCameraResult partialCameraResult;
        public DetailedHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
            super(xmlReader, endTag, parentHandler);
            this.partialCameraResult = partialCameraResult;
        }

        /**
         * Males and females each get their own MaleFemaleHandler, which writes into the group's
         * males or females object; other children of detailed install nothing, so their events
         * come to this handler.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (qName.equals("males"))
                xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, qName, this, partialCameraResult.males));
            else if (qName.equals("females"))
                xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, qName, this, partialCameraResult.females));
        }
    }

    // PartialCameraResultHandler
    public class PartialCameraResultHandler extends SubHandler {
        public PartialCameraResult partialCameraResult;
        public PartialCameraResultHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
            super(xmlReader, endTag, parentHandler);
            this.partialCameraResult = partialCameraResult;
        }

        /**
         * Only the "detailed" child is read. For
         * <viewers><detailed><males><adults>3</adults></males></detailed></viewers>, the chain is
         * PartialCameraResultHandler, then DetailedHandler, then MaleFemaleHandler, which sets
         * result.viewers.males.adults to 3.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (qName.equals("detailed"))
                xmlReader.setContentHandler(new DetailedHandler(xmlReader, qName, this, partialCameraResult));
            else
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
        }
    }

    // ResultHandler
    public class ResultHandler extends SubHandler {

        public ResultHandler(XMLReader xmlReader, String exitTag, DefaultHandler parentHandler) {
            super(xmlReader, exitTag, parentHandler);
        }

        /**
         * "result" here is the enclosing parser's field, so the handlers write into the Result
         * created at the start of the current parse, with presence and viewers each aimed at their
         * own group object.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (qName.equals("presence"))
                xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, qName, this, result.presense));
            else if (qName.equals("viewers"))
                xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, qName, this, result.viewers));
            else
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, qName, this));
        }
    }
}
