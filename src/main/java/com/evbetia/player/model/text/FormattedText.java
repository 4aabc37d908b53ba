/*
 * Extends the styled string with appending, inserting and replacing text, and exposes a shared
 * factory, obtained once from the platform, that creates texts and strings and converts HTML to
 * plain text.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.platform.Platform;

public interface FormattedText extends FormattedString, CharSequence, Appendable {

    TextFactory FACTORY = Platform.INSTANCE.textFactory();

    interface TextFactory {
        FormattedText create(CharSequence text);

        FormattedText create();

        FormattedString createString(CharSequence text);

        String htmlToText(String html);

    }

    @Override
    Appendable append(char c);

    @Override
    Appendable append(CharSequence csq);

    @Override
    Appendable append(CharSequence csq, int start, int end);

    FormattedText insertAt(int offset, CharSequence text);

    FormattedText replaceAt(int start, int end, CharSequence text);
}
