/*
 * Wraps the standard DOM parser factory and walks parsed element trees. getByPath descends one
 * level per name, taking the first direct child element whose tag matches without case. getText
 * reads an element's text content.
 */
package com.evbetia.player.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class DOMUtil {
    private DOMUtil() {
    }

    public static DocumentBuilder createDocumentBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Turns the checked configuration failure into an unchecked one, so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * First child element of each step in turn, names compared without case; throws when a step is missing.
     */
    public static Element getByPath(Element root, String... path) {
        return getByPath("missing element", root, path);
    }

    /**
     * An empty path returns root itself; only direct children are searched at each step, never
     * deeper descendants.
     */
    public static Element getByPath(String errorMsg, Element root, String... path) {
        Element current = root;
        for (String name : path) {
            Element next = null;
            // The loop stops at the first match, so later siblings with the same name are ignored.
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equalsIgnoreCase(((Element) n).getTagName())) {
                    next = (Element) n;
                }
            }
            if (next == null) {
                // E.g. with the default message and a missing step named body, the text reads
                // missing element: body.
                throw new IllegalArgumentException(errorMsg + ": " + name);
            }
            current = next;
        }
        return current;
    }

    public static String getAttribute(Element e, String name) {
        return e.getAttribute(name);
    }

    public static String getText(Element e) {
        return getText(e, true);
    }

    /**
     * Trimmed text content; with trim false, as it stands.
     */
    public static String getText(Element e, boolean trim) {
        String text = e.getTextContent();
        // A null text is returned as null either way.
        return text != null && trim ? text.trim() : text;
    }
}
