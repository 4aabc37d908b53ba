/*
 * Reads a TruMedia XML reply into a TruMediaCameraStatus with a SAX parser and a chain of
 * handlers. Each handler replaces itself on the XMLReader as elements open. Control passes from
 * root to Ad, from Ad to Presence or Viewers, then General, then Detailed, then Males or Females,
 * whose Children, Adults and Seniors values become ints. Each sub-handler gives control back to
 * its parent when its own element closes, and other elements are skipped with their whole subtree.
 * The inner handlers write into the shared result field, which parse resets before each run and
 * then copies into a new status.
 */
package com.evbetia.player.app.event.camera.trumedia;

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

/**
 * Class to parse TruMedia XML Responce to plain Java Object
 *
 */
public class TruMediaParser implements IAudienceRresultParser {

    /**
     * Static, so one factory and one parser are created lazily on the first parse and then used by
     * every TruMediaParser instance.
     */
    private static SAXParserFactory saxParserFactory;
    private static SAXParser saxParser;
    /**
     * Filled in place by the handlers and replaced at the start of each parse, so a count that
     * the document leaves out stays 0.
     */
    private Result result = new Result();

    @Override
    public TruMediaCameraStatus parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        // Turns off external general and parameter entities when the factory allows it; a factory
        // that rejects either feature is kept and used without it.
        if (saxParserFactory == null) {
            saxParserFactory = SAXParserFactory.newInstance();
            try {
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            } catch (SAXException e) {
                // parser does not support these features
            }
        }

        if (saxParser == null) {
            saxParser = saxParserFactory.newSAXParser();
        }

        // The handlers swap the content handler on this reader while parsing runs, which works
        // because the parse below runs on the same reader.
        XMLReader xmlReader = saxParser.getXMLReader();
        // Must be replaced before parsing, because the inner handlers write straight into this
        // field; reusing the old object would carry counts over from the previous reply.
        result = new Result();
        RootHandler rootHandler = new RootHandler(xmlReader);
        saxParser.parse(is, rootHandler);
        // Counts that the XML left out remain 0 from the fresh Result.
        return new TruMediaCameraStatus(result);
    }

    /**
     * Inner class of the parser so the handlers can reach it through the outer result field; both
     * parts are created up front so handlers can write into them without null checks.
     */
    public class Result {
        public Presence presense = null;
        public Viewers viewers = null;

        public Result() {
            super();
            presense = new Presence();
            viewers = new Viewers();
        }
    }

    public class Presence extends PartialCameraResult {

    }

    public class Viewers extends PartialCameraResult {

    }

    /**
     * Shared shape of the Presence and Viewers sections: one count set per sex, both created in
     * the constructor.
     */
    public class PartialCameraResult {

        public Males males = null;
        public Females females = null;

        public PartialCameraResult() {
            super();
            males = new Males();
            females = new Females();
        }
    }


    /**
     * Per-sex counts, each staying 0 unless a matching element with non-empty text is read.
     */
    public static class SexResult {
        public int children = 0;
        public int adults = 0;
        public int seniors = 0;
    }

    public class Males extends SexResult {

    }

    public class Females extends SexResult {

    }

    /**
     * Base for handlers that own one element: by default it ignores starts and text, and on the
     * first closing tag whose qualified name equals endTag it hands the reader back to
     * parentHandler.
     */
    public static class SubHandler extends DefaultHandler {
        public final XMLReader xmlReader;
        public final DefaultHandler parentHandler;
        public final String endTag;

        public SubHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler) {
            super();
            this.endTag = endTag;
            this.parentHandler = parentHandler;
            this.xmlReader = xmlReader;
        }

        @Override
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
        }

        @Override
        public void characters(char[] buf, int start, int length) throws SAXException {
        }

        @Override
        public void endElement(String uri, String localName, String elementName) throws SAXException {
            if (elementName.equals(endTag)) {
                xmlReader.setContentHandler(parentHandler);
            }
        }
    }

    /**
     * Adds nothing to SubHandler, so it swallows everything up to the close of the element it was
     * opened for, including nested elements.
     */
    public class IgnoreHandler extends SubHandler {

        public IgnoreHandler(XMLReader xmlReader, String endTag,
                             DefaultHandler parentHandler) {
            super(xmlReader, endTag, parentHandler);
        }


    }

    public class AdHandler extends SubHandler {

        public AdHandler(XMLReader xmlReader, String endTag,
                         DefaultHandler parentHandler) {
            super(xmlReader, endTag, parentHandler);
        }

        /**
         * Presence and Viewers each get their own part of the current result; any other child of
         * Ad is skipped whole.
         */
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            if (elementName.equals("Presence")) {
                xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "Presence", this, result.presense));
            } else if (elementName.equals("Viewers")) {
                xmlReader.setContentHandler(new PartialCameraResultHandler(xmlReader, "Viewers", this, result.viewers));
            } else {
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, elementName, this));
            }
        }

    }

    /**
     * Stays active at the top level: PROM passes through so its children reach this handler, Ad is
     * handed to AdHandler, and any other element is skipped with its subtree. Multiple Ad elements
     * each write into the same result, so a later value replaces an earlier one.
     */
    public class RootHandler extends DefaultHandler {
        public XMLReader xmlReader;

        public RootHandler(XMLReader xmlReader) {
            super();
            this.xmlReader = xmlReader;
        }

        @Override
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            if (elementName.equals("Ad")) {
                xmlReader.setContentHandler(new AdHandler(xmlReader, "Ad", this));
            } else if (!elementName.equals("PROM")) {
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, elementName, this));
            }
        }

    }

    public class PartialCameraResultHandler extends SubHandler {
        public PartialCameraResult partialCameraResult;

        public PartialCameraResultHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
            super(xmlReader, endTag, parentHandler);
            this.partialCameraResult = partialCameraResult;
        }

        /**
         * Only General is read inside Presence or Viewers; other children are skipped whole.
         */
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            if (elementName.equals("General")) {
                xmlReader.setContentHandler(new GeneralHandler(xmlReader, "General", this, partialCameraResult));
            } else {
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, elementName, this));
            }
        }

    }

    public class GeneralHandler extends SubHandler {

        public PartialCameraResult partialCameraResult;

        public GeneralHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
            super(xmlReader, endTag, parentHandler);
            this.partialCameraResult = partialCameraResult;
        }

        /**
         * Only Detailed is read inside General; other children are skipped whole.
         */
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            if (elementName.equals("Detailed")) {
                xmlReader.setContentHandler(new DetailedHandler(xmlReader, "Detailed", this, partialCameraResult));
            } else {
                xmlReader.setContentHandler(new IgnoreHandler(xmlReader, elementName, this));
            }
        }

    }

    public class DetailedHandler extends SubHandler {

        public PartialCameraResult partialCameraResult;

        public DetailedHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, PartialCameraResult partialCameraResult) {
            super(xmlReader, endTag, parentHandler);
            this.partialCameraResult = partialCameraResult;
        }

        /**
         * Unlike the other handlers, unknown children are not skipped: control stays here, so a
         * Males or Females element nested inside an unknown element is still read.
         */
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            if (elementName.equals("Males")) {
                xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "Males", this, partialCameraResult.males));
            } else if (elementName.equals("Females")) {
                xmlReader.setContentHandler(new MaleFemaleHandler(xmlReader, "Females", this, partialCameraResult.females));
            }
        }

    }

    public class MaleFemaleHandler extends SubHandler {

        /**
         * Set only while the matching count element is open and cleared when it closes.
         */
        public boolean children = false;
        public boolean adults = false;
        public boolean seniors = false;
        public SexResult sexResult;
        /**
         * Text may arrive split over several characters() calls, so it is gathered here and
         * cleared at each count element's start.
         */
        private final StringBuilder text = new StringBuilder();

        public MaleFemaleHandler(XMLReader xmlReader, String endTag, DefaultHandler parentHandler, SexResult sexResult) {
            super(xmlReader, endTag, parentHandler);
            this.sexResult = sexResult;
        }

        /**
         * The flags record which count element is open, so characters() knows when to collect text.
         */
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            if (elementName.equals("Children")) {
                children = true;
                text.setLength(0);
            } else if (elementName.equals("Adults")) {
                adults = true;
                text.setLength(0);
            } else if (elementName.equals("Seniors")) {
                seniors = true;
                text.setLength(0);
            }
        }

        /**
         * The super call first checks whether this is the handler's own Males or Females close and
         * hands control back; the count elements have other names, so they never trigger it. For
         * example, Adults with text 3 sets adults to 3, while an empty Adults leaves the earlier
         * value, 0 by default.
         */
        public void endElement(String uri, String localName, String elementName) throws SAXException {
            super.endElement(uri, localName, elementName);
            if (elementName.equals("Children")) {
                children = false;
                if (text.length() > 0) {
                    sexResult.children = Integer.parseInt(text.toString());
                }
            } else if (elementName.equals("Adults")) {
                adults = false;
                if (text.length() > 0) {
                    sexResult.adults = Integer.parseInt(text.toString());
                }
            } else if (elementName.equals("Seniors")) {
                seniors = false;
                if (text.length() > 0) {
                    sexResult.seniors = Integer.parseInt(text.toString());
                }
            }
        }

        /**
         * Text is collected and parsed exactly as received when its element closes. Surrounding
         * whitespace or non-numeric text throws NumberFormatException out of parse. Text outside
         * Children, Adults and Seniors is ignored.
         */
        public void characters(char buf[], int offset, int len) throws SAXException {
            if (children || adults || seniors) {
                text.append(buf, offset, len);
            }
        }

    }
}
