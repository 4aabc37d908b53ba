/*
 * Checks three helpers: Strings.buildQueryString's form encoding of a parameter map,
 * Strings.globToRegex's conversion of semicolon-separated file masks into one whole-name pattern,
 * and FSUtil.splitTextFile's splitting of a text file into chunks below a byte limit that keep
 * whole lines.
 */
package com.evbetia.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.util.FSUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class UtilRulesTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queryStringEscapesKeysAndValues() {
        // A LinkedHashMap keeps insertion order, which the expected string relies on. Spaces
        // become '+', while '&', '=', '/' and the UTF-8 bytes of 'ü' are percent-escaped.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("screen key", "a&b=c");
        params.put("lk", "ü/1");
        assertEquals("screen+key=a%26b%3Dc&lk=%C3%BC%2F1", Strings.buildQueryString(params).toString());
        assertEquals("", Strings.buildQueryString(new LinkedHashMap<>()).toString());
    }

    @Test
    public void fileMasksMatchWholeNamesLiterally() {
        // '?' stands for exactly one character, so img_1.png misses, and '.' is literal, so "ajpg"
        // does not match "*.jpg".
        Pattern p = Strings.globToRegex("*.jpg;img_??.png;", ";");
        assertTrue(p.matcher("a.jpg").matches());
        assertTrue(p.matcher("img_01.png").matches());
        assertFalse(p.matcher("img_1.png").matches());
        assertFalse(p.matcher("ajpg").matches());
    }

    @Test
    public void reportFileSplitsIntoChunksBelowMaxSizeKeepingLines() throws Exception {
        File f = tmp.newFile("report.txt");
        StringBuilder sb = new StringBuilder();
        // Each line runs to roughly 40 bytes, so two fit under the 100-byte limit but three do
        // not: 10 lines make the expected 5 chunks.
        for (int i = 0; i < 10; i++) {
            sb.append("line-").append(i).append("-xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\n");
        }
        FileUtils.writeStringToFile(f, sb.toString(), StandardCharsets.UTF_8);

        List<String> lines = new ArrayList<>();
        int chunks = 0;
        for (Iterator<File> it = FSUtil.splitTextFile(f, 100, true); it.hasNext(); chunks++) {
            File chunk = it.next();
            assertTrue(chunk.length() < 100);
            lines.addAll(FileUtils.readLines(chunk, StandardCharsets.UTF_8));
        }
        assertEquals(5, chunks);
        assertEquals(10, lines.size());
        // containsAll ignores order, so this checks only that every line survives whole, not the
        // order of the chunks.
        assertTrue(lines.containsAll(List.of(sb.toString().split("\n"))));
        assertFalse(f.exists());
        // An empty file yields no chunks at all.
        assertFalse(FSUtil.splitTextFile(tmp.newFile("small.txt"), 100, true).hasNext());
    }
}
