/*
 * Post-processes social message text. Optional formats are applied to URL, @user and #hashtag runs
 * that regular expressions find, and URLs can then be rewritten to their domain, their last path
 * part or a fixed replacement text. The exposed fields are filled through Gson annotations. apply
 * is the entry point used as a content formatter; it works on an IFormattedText and wraps plain
 * text in one when needed.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialMessageFormat implements TextFormatData.IContentFormatter {
	
	/**
	 * A null stripUrlMode (the value of STRIP_URL_UNCHANGED) leaves URLs untouched. In apply, any
	 * mode other than Domain and Last Part is handled as Replace.
	 */
	public static String 
		STRIP_URL_UNCHANGED,
		STRIP_URL_DOMAIN="Domain",
		STRIP_URL_LAST_PART="Last Part",
		STRIP_URL_REPLACE="Replace";
		

    public static Pattern REGEX_URL_REPLACE_TEXT = Pattern.compile("(https?:\\/\\/[^\\s]*+)", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_URL_DOMAIN = Pattern.compile("https?:\\/\\/([^\\s\\/]*+)[^\\s]*+", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_URL_LAST_PART = Pattern.compile("https?:\\/\\/(?:[^\\s\\/]*+\\/)*+([^\\s\\?\\.]*+)(?:\\.[^\\s\\?]*+)*+(?:\\?[^\\s]*+)*+", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_URL = Pattern.compile("(https?:\\/\\/[^\\s]*+)", Pattern.CASE_INSENSITIVE);
    /**
     * A match includes the single whitespace character before the @, or an optional leading dot at
     * the start of the text; REGEX_HASHTAG matches # the same way, without the dot.
     */
    public static Pattern REGEX_USER = Pattern.compile("((?:^\\.?|[\\s]{1})@[^\\s]+)", Pattern.CASE_INSENSITIVE);
    public static Pattern REGEX_HASHTAG = Pattern.compile("((?:^|[\\s]{1})#[^\\s]+)", Pattern.CASE_INSENSITIVE);

    @Expose
    public boolean skipEmptyEntries;

	@Expose
	public TextFormatData urlFormat;
	@Expose
	public TextFormatData userFormat;
	@Expose
	public TextFormatData hashtagFormat;
	
	@Expose
	public String stripUrlMode;
	
	@Expose
	protected String stripUrlReplaceText;
	
    protected String _urlReplaceText;
    
    /** to recognize the flow calculation scheme*/
    @Expose
    private int textLayoutVersion;
	
	public boolean isEmpty() {
		// True only when nothing is configured, in which case apply returns its input unchanged.
		return !skipEmptyEntries && stripUrlMode==null && (urlFormat==null || urlFormat.isEmpty()) && (userFormat==null || userFormat.isEmpty()) && (hashtagFormat==null || hashtagFormat.isEmpty());
	}
	
	public void resetEmpty() {
		skipEmptyEntries = false;
		stripUrlMode=null;
		urlFormat = null;
		userFormat = null;
		hashtagFormat = null;
	}
	
	public boolean requiresTextFlow() {
		return !isEmpty() && ( hasUrlFormat() ||  
				(userFormat!=null && !userFormat.isEmpty()) ||
				(hashtagFormat!=null && !hashtagFormat.isEmpty())
				
				);
	}
	
	public boolean hasUrlFormat() {
		// Outside Replace mode, a non-empty urlFormat is enough; in Replace mode the replacement
		// text must also be non-empty.
		return (urlFormat!=null && !urlFormat.isEmpty() && (!STRIP_URL_REPLACE.equals(stripUrlMode) || STRIP_URL_REPLACE.equals(stripUrlMode) && getStripUrlReplaceText().length()>0));
	}

	@Override
	public CharSequence apply(CharSequence text, TextFormatData format, FontManager fontManager) {
		if ( isEmpty() || text==null ) {
			return text;
		}
		IFormattedText formattedText;
		if ( text instanceof IFormattedText ) {
			formattedText = (IFormattedText) text;
		}
		else {
			formattedText = IFormattedText.FACTORY.create( text, textLayoutVersion );
		}
		// All regex passes search orig, the unchanged text, so every match offset refers to a
		// position in the original string.
		String orig = text.toString();
		if ( hasUrlFormat() ) {
			urlFormat.applyFormat( REGEX_URL, formattedText, orig, format, fontManager );
		}	
		if ( userFormat!=null && !userFormat.isEmpty() ) {
			userFormat.applyFormat( REGEX_USER, formattedText, orig, format, fontManager );
		}	
		if ( hashtagFormat!=null && !hashtagFormat.isEmpty() ) {
			hashtagFormat.applyFormat( REGEX_HASHTAG, formattedText, orig, format, fontManager );
		}
		
		
		if ( stripUrlMode!=null ) {
			Matcher urlMatcher;
			String replaceWith=null;
			if ( stripUrlMode.equals(STRIP_URL_DOMAIN) ) {
				 urlMatcher = SocialMessageFormat.REGEX_URL_DOMAIN.matcher(orig);
			}
			else if ( stripUrlMode.equals(STRIP_URL_LAST_PART) ) {
				 urlMatcher = SocialMessageFormat.REGEX_URL_LAST_PART.matcher(orig);
			}
			else {
				urlMatcher = SocialMessageFormat.REGEX_URL_REPLACE_TEXT.matcher(orig);
				replaceWith = getStripUrlReplaceText();
			}
			int delta=0;
			while (urlMatcher.find()) {
				String replaceText = replaceWith!=null? replaceWith: urlMatcher.group(1);
				int start = urlMatcher.start(0)+delta; // 0 means start of whole expression
				int end = urlMatcher.end(0)+delta;
				delta +=  replaceText.length() - ( end - start ); 
				formattedText.replaceAt(start, end, replaceText);
			}
		}
		return formattedText;
	}
		
	public String getStripUrlReplaceText() {
		// Computed on the first call and then cached, so later changes to stripUrlReplaceText are
		// not seen; a null source yields an empty replacement.
		if ( _urlReplaceText==null ) {
			if ( stripUrlReplaceText!=null ) {
				_urlReplaceText = Matcher.quoteReplacement( stripUrlReplaceText );
			}
			else {
				_urlReplaceText = "";
			}
		}
		return _urlReplaceText;
	}

	public void setScale(ScaleTransform scale) {
		TextFormatData.setScale(scale, hashtagFormat, urlFormat, userFormat);
	}
}
