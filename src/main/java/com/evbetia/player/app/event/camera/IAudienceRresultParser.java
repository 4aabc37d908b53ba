/*
 * Contract for reading a camera's answer stream into an ICameraStatus.
 */
package com.evbetia.player.app.event.camera;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Turns a camera's answer into a status.
 */
public interface IAudienceRresultParser {

    /**
     * Malformed XML or a failed read surfaces as these checked exceptions.
     */
    ICameraStatus parse(InputStream in) throws ParserConfigurationException, SAXException, IOException;
}
