/*
 * Writes property maps as raw key=value lines, each ended by a newline, without the escaping or
 * header that Properties.store adds. Entries with null values are skipped, and keys are cast to
 * String, so a key of another type throws ClassCastException. storeToString logs such errors
 * instead of throwing and returns whatever text was written before the failure. Line order follows
 * the map's iteration order.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.log.ObjectLogger;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

/**
 * Properties stored as plain key=value lines, without escaping.
 */
public class SimpleProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public SimpleProperties() {
        super();
    }

    public static void store(Writer writer, Map<?, ?> map) throws IOException {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object value = e.getValue();
            if (value != null) {
                // A key or value containing '=', ':' or a line break is written unchanged, so
                // reading it back with Properties.load can split it differently.
                writer.write((String) e.getKey());
                writer.write('=');
                writer.write(value.toString());
                writer.write('\n');
            }
        }
        writer.flush();
    }

    public static String storeToString(Map<?, ?> map, ObjectLogger log) {
        StringWriter writer = new StringWriter();
        try {
            store(writer, map);
        } catch (Exception e) {
            log.error("unexpected error while storing properties", e);
        }
        return writer.toString();
    }

    public String storeToString(ObjectLogger log) {
        return storeToString(this, log);
    }

}
