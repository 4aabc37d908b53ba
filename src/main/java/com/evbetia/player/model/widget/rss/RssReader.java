/*
 * Parses an RSS or Atom stream into an RssFeed using RssHandler. Before parsing it peeks at the
 * first bytes for the encoding named in the XML declaration, then rewinds. It decodes the stream
 * through a Reader in that charset, falling back to the extra charsets from Strings and then the
 * platform default. The SAX parser is namespace aware and has external entity and DTD loading
 * turned off. An early stop signalled by the handler is treated as a normal end.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {
    private static final char XML_DEF = '?';
    private static final char XML_END = '>';
    private static final char XML_START = '<';

    public static RssFeed read(InputStream stream, int maxElements, RssDateParser dateParser) throws SAXException, IOException {

        try { 
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // RssHandler depends on uri and localName to spot Media RSS content tags.
            factory.setNamespaceAware(true);
            final SAXParser parser = factory.newSAXParser();
            final XMLReader xmlReader = parser.getXMLReader();
            disableExternalEntities(xmlReader);
            RssHandler handler = new RssHandler(maxElements, dateParser);
            try {
                final String encoding = preloadEncodingCharset(stream);
                // No declared encoding means UTF-8; names are upper-cased, so 'iso-8859-1' is
                // looked up as 'ISO-8859-1'.
                String encodingName = encoding != null ? encoding.toUpperCase(Locale.US) : "UTF-8";
                
                Charset streamCharset = null;
                if (Charset.isSupported(encodingName)) {
                    try {
                        streamCharset = Charset.forName(encodingName);
                    }
                    catch (Exception e) {
                        streamCharset = null;
                    }
                }
                // Charsets the JDK lacks are tried through the extra set in Strings; an exception
                // from either lookup just moves on to the next fallback.
                if (streamCharset == null && Strings.isExtraCharsetSupported(encodingName)) {
                    try {
                        streamCharset = Strings.getExtraCharset(encodingName);
                    }
                    catch (Exception e) {
                    }
                }
                if (streamCharset == null) {
                    streamCharset = Charset.defaultCharset();
                }
                InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(stream, streamCharset))); 
                xmlReader.setContentHandler(handler);
                try {
                    xmlReader.parse(inputSource);
                }
                catch (RssParseEndException e) {
                    // ignore
                }
            }
            finally {
                stream.close();
            }
            return handler.getResult();
        }
        catch (ParserConfigurationException e) {
            // Configuration failures are reported as a plain SAXException, so callers deal only
            // with SAX and IO exceptions.
            throw new SAXException();
        }
    }

    // feeds come from remote sources, so external entities must not be resolved
    private static void disableExternalEntities(XMLReader xmlReader) {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                xmlReader.setFeature(feature, false);
            }
            catch (SAXException e) {
                // feature not supported by this parser
            }
        }
    }

    private static String preloadEncodingCharset(InputStream in) throws IOException {
        int start = 0, end = 0;
        boolean skipBOM = Strings.skipBOM(in);

        byte buf[] = new byte[64];
        // Marks before reading so the reset below rewinds to here and the parser sees these bytes
        // again. The stream must support mark, as the BufferedInputStream passed by
        // RssGroupWidgetModel does.
        in.mark(64);

        int length = Strings.readStream(in, buf);
        // Scans stop four bytes short of the data read, so buf[start + 1] and buf[end + 1] stay in
        // range; with fewer than five bytes no scan runs and no encoding is returned.
        int limit = length - 4;
        
        // skip leading whitespaces
        pre_cdata_loop:
        while (start < limit) { 
            if (Character.isWhitespace((char)buf[start])) start++; 
            else break pre_cdata_loop;
        }
        
        // find leading <? declaration tag
        cdata_start_loop:
        while (start < limit) {
            if (buf[start] == XML_START && buf[start + 1] == XML_DEF) break cdata_start_loop;
            start++;
        }
        
        // find ending ?> tag
        end = start + 1;
        cdata_end_loop:
        while (end < limit) {
            if (buf[end] == XML_DEF && buf[end + 1] == XML_END) break cdata_end_loop;
            end++;
        }
        String encoding = null;
        
        // start reaches limit when no '<?' appears in the scanned bytes, and then no encoding is
        // returned.
        if (start < limit) {
            // Covers the bytes from '<?' up to just before '?>', decoded with the platform
            // charset; if '?>' is not found it runs to the scan limit.
            String cdata = new String(buf, start, end - start);

            // locate encoding="...."
            int eindex = cdata.indexOf("encoding=");
            if (eindex >= 0 && eindex + "encoding=".length() < cdata.length()) {
                int vindex = eindex + "encoding=".length();
                // For <?xml version='1.0' encoding='iso-8859-1'?> the value starts after the
                // opening quote, and the loop below stops at the closing quote, giving iso-8859-1.
                char qch = cdata.charAt(vindex);
                if (qch == '\'' || qch == '"') {
                    vindex++;
                }

                int lastIdx = cdata.length() - 1;
                int vend = vindex;
                // Accepts letters, digits, '_', '$' and '-', and stops one short of the end of
                // cdata.
                while (vend < lastIdx && (Character.isJavaIdentifierPart(cdata.charAt(vend)) || cdata.charAt(vend) == '-'))
                    vend++;

                encoding = vend > vindex ? cdata.substring(vindex, vend) : null;
            }
        }

        in.reset();

        if (skipBOM) {
            Strings.skipBOM(in);
        } 
        return encoding;
    }
}
