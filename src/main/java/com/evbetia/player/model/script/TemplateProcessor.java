package com.evbetia.player.model.script;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes content like "Hello, ${userName}" and replaces every ${parameter name} pattern with the value of the parameter
 * of that name. A pattern preceded by '\' is left as it is.
 */
public class TemplateProcessor {

    /**
     * Lazy match ends at the first '}'; names containing spaces never match.
     */
    private static final Pattern EXPR_PATTERN = Pattern.compile("(\\$\\{([^ ]+?)\\})");

    /**
     * Parse content against specific parameters evaluation. Patterns whose parameter is missing or null are replaced
     * with an empty string.
     *
     * @param content    content to parse
     * @param parameters {@link Map} of parameter's names as a key and parameter object as a value
     * @return parsed content where existing patterns is switched with parameter value
     */
    public static CharSequence evaluate(final CharSequence content, final Map<String, Object> parameters) {
        final StringBuilder result = new StringBuilder();
        final Matcher m = EXPR_PATTERN.matcher(content);
        int lastMatch = 0;
        while (m.find()) {
            final int start = m.start(1);
            // An escaped match is skipped without moving lastMatch, so it and its backslash are
            // copied verbatim later, e.g. "a\${x}${y}" with y=1 gives "a\${x}1".
            if (start >= 1 && content.charAt(start - 1) == '\\') {
                continue;
            }
            final String expression = m.group(2);
            final Object paramValue = parameters.get(expression);
            final String replacement;
            if (paramValue != null) {
                replacement = paramValue.toString();
            } else {
                replacement = "";
            }
            result.append(content.subSequence(lastMatch, m.start(1)));
            result.append(replacement);
            lastMatch = m.end(1);
        }
        // With no replacements this copies the whole content unchanged.
        result.append(content.subSequence(lastMatch, content.length()));
        return result;
    }
}
