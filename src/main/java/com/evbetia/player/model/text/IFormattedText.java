/*
 * Adds editing to the styled string through insertAt, replaceAt and the Appendable methods, and
 * exposes a factory that creates texts and strings.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.platform.Platform;

public interface IFormattedText extends IFormattedString,  CharSequence, Appendable {
	
	public interface TextFactory {
		IFormattedText create(int layoutVersion);
		
		IFormattedText create(CharSequence text, int layoutVersion);

		IFormattedText create(CharSequence sequence);

		IFormattedString createString(CharSequence sequence, int layoutVersion);

		IFormattedString createString(CharSequence sequence);

		String htmlToText(String text);
	}

	IFormattedText insertAt(int start, CharSequence text);
	IFormattedText replaceAt(int start, int end, CharSequence text);
	/**
	 * Assigned once when the interface is initialized, so Platform.INSTANCE must already be usable
	 * at that point.
	 */
	TextFactory FACTORY = Platform.INSTANCE.textFactory();

	Appendable append(CharSequence sequence, int start, int end);

	Appendable append(char ch);

	Appendable append(CharSequence sequence);


	int getLayoutVersion();
}
