/*
 * Wraps template expression values in a CDATA section so they can be placed in XML text.
 * Characters that XML does not allow become spaces. Any ]]> inside the value is split across two
 * sections so it cannot end the section early.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.script.TemplateEngine;

public final class TextFlowValueMapper implements TemplateEngine.IExpressionValueMapper {

    public final static TextFlowValueMapper INSTANCE = new TextFlowValueMapper();

    private TextFlowValueMapper() {

    }

    @Override
    public String map(TemplateEngine.TemplateExpression expression, String value) {
        return toXmlCompatibleText(value);
    }

    private static String toXmlCompatibleText(String value) {
        if (value == null) {
            return null;
        }

        // Example: a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads back as
        // a]]>b.
        return "<![CDATA[" + replaceInvalidXmlChars(value).replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    private static String replaceInvalidXmlChars(String value) {
        StringBuilder result = null;
        int segmentStart = 0;

        // Steps by code point so a valid surrogate pair counts as one character; a lone surrogate
        // falls outside every allowed range and becomes a single space.
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            int codePointLength = Character.charCount(codePoint);

            if (!isValidXmlCodePoint(codePoint)) {
                // The builder is created lazily, so a string with nothing to replace is returned
                // as the same instance.
                if (result == null) {
                    result = new StringBuilder(value.length());
                }

                result.append(value, segmentStart, index);
                result.append(' ');
                segmentStart = index + codePointLength;
            }

            index += codePointLength;
        }

        if (result == null) {
            return value;
        }

        result.append(value, segmentStart, value.length());
        return result.toString();
    }

    private static boolean isValidXmlCodePoint(int c) {
        return c == 0x9
                || c == 0xA
                || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
    }
}
