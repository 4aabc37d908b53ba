/*
 * Builds the displayable text of a text widget. On init it picks a source: the base64-decoded
 * UTF-8 markup in textFormatSettings when that is set, otherwise the plain text with carriage
 * returns dropped and line feeds turned into the platform line separator. The source goes through
 * evaluateTemplate, and the result goes to apply. apply sends markup through a SAX parse with
 * TextFlowHandler and plain text through applyText, and both store their result with
 * setFormattedText. A template change re-enters apply with initialize false, so the format chosen
 * at init is kept, and then dispatches an update.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.TextFlowHandler;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.TextFormatWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TextWidgetModel extends TextFormatWidgetModel<TextWidgetModel> {
	@Expose protected String text;
	@Expose protected String textFormatSettings;
	@Expose protected TextFormatData textFormat;
	@Expose private int textLayoutVersion;

	protected boolean disablePaddding = false;
	protected boolean enableLineAdjustment = true;

	private CharSequence formattedText;
	
	private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>(1);

	/**
	 * Applies the root's model scale to the format only when a root is attached; with no root, or
	 * with a null format, the value is stored without scaling.
	 */
	public void setTextFormat(TextFormatData textFormat) {
		this.textFormat = textFormat;
		if (getRoot() != null && textFormat != null) {
			textFormat.setScale(getRoot().getModelScale());
		}
	}
	
	@Override
	public TextFormatData getTextFormat() {
		// Creates a default format on first access through setTextFormat, so that it is also
		// scaled, and from then on callers never get null.
		if (this.textFormat == null) {
			this.setTextFormat(new TextFormatData());
		}
		return this.textFormat;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public CharSequence getFormattedText() {
		// An unset value reads as an empty string, and setFormattedText stores null as an empty
		// string as well.
		return formattedText == null ? "" : formattedText;
	}

	public void setFormattedText(CharSequence formattedText) {
		this.formattedText = formattedText == null ? "" : formattedText;
	}

	public boolean hasTextFlow() {
		// Uses the same null test that init and apply use to choose the markup path over the
		// plain-text path.
		return this.textFormatSettings != null;
	}
	
	@Override
	public void init(int scheme) {
		super.init(scheme);
		try {
			String source;
			if (textFormatSettings != null) {
				source = new String(Strings.base64Decode(textFormatSettings), Strings.UTF8);
			} else {
				// These defaults apply only on the plain-text path: an empty font family becomes
				// Arial, and only in that case a missing size becomes 36 unscaled.
				if (StringUtils.isEmpty(getTextFormat().fontFamily)) {
					this.textFormat.fontFamily = "Arial";
					if (!this.textFormat.hasFontSize()) {
						this.textFormat.setUnscaledFontSize(36f);
					}
				}
				// For example, "a\r\nb" first loses the carriage return and then becomes "a", the
				// platform separator, then "b".
				source = getText().replace("\r", "").replace("\n", System.getProperty("line.separator"));
			}
			// A NotifyUpdateHandler is installed only when no handler is set yet, so any handler
			// set earlier is kept.
			if (getUpdateHandler() == null) {
				setUpdateHandler(new NotifyUpdateHandler<TextWidgetModel>(this));
			}
			// evaluateTemplate records the templates in the list and links them to changeListener,
			// which handles later value changes.
			CharSequence text = evaluateTemplate(source, changeListener, templates); 
			apply(text, true);
		} catch (Exception e) {
			logError("error parsing text", e);
			setErrorText("error parsing text " + e);
		}
	}

	/**
	 * initialize is true only when called from init; from the change listener it is false, and
	 * textFormat is left as it is.
	 */
	private void apply(CharSequence text, boolean initialize) {
		try {
			if (textFormatSettings != null) {
				applyTextFlow(text, initialize);
			} else {
				applyText(text, initialize);
			}
		} catch (Exception e) {
			logError("error parsing text", e);
			setErrorText("error parsing text " + e);
		}
	}

	private void applyText(CharSequence text, boolean initialize) throws Exception {
		// Only on Android is an underline decoration turned into an underline span covering the
		// whole string, from 0 to its length.
		if (OsUtil.isAndroid()) {
			if (ObjectUtils.equals(getTextFormat().textDecoration, "underline")) {
				IFormattedString fstr = IFormattedText.FACTORY.createString(text, textLayoutVersion);
				fstr.setUnderline(0, fstr.length());
				text = fstr;
			}
		}
		// applyExtendedFormat returns its input unchanged here; subclasses can override it to
		// transform the text before it is stored.
		text = applyExtendedFormat(text);
		setFormattedText(text);
	}

	private void applyTextFlow(CharSequence text, boolean initialize) throws Exception {
		// Needs a root with a player, because the handler takes its font manager.
		TextFlowHandler handler = new TextFlowHandler(getRoot().getPlayer().getFontManager(), this.textLayoutVersion, getModelScale());

		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		XMLReader reader = parser.getXMLReader();
		// external entities are never resolved for content text
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new CharSequenceReader(text)));
		// On the first apply the parsed default format replaces textFormat by direct assignment,
		// and Arial and top fill in a missing font family and vertical alignment.
		if (initialize) {
			this.textFormat = handler.getDefaultFormat();
			if (this.textFormat.fontFamily == null) {
				this.textFormat.fontFamily = "Arial";
			}
			if (this.textFormat.verticalAlign == null) {
				this.textFormat.verticalAlign = "top";
			}
		}
		// The handler's parsed content replaces the markup as the formatted text.
		text = handler.getContent();
		setFormattedText(text);
	}
	
	public void updateText() {
		
	}
	
	public boolean isDisablePaddding() {
		return disablePaddding;
	}

	public boolean isEnableLineAdjustment() {
		return enableLineAdjustment;
	}

	public int getTextLayoutVersion() {
		return textLayoutVersion;
	}

	@Override
	public void markAccessed() {
		super.markAccessed();
	}

	public CharSequence applyExtendedFormat(CharSequence text) {
		return text;
	}

	/**
	 * Runs when a template value changes: re-applies the content without resetting the format,
	 * then dispatches update UPDATE_CONTENT.
	 */
	WidgetModel<TextWidgetModel>.TemplateChangeListener changeListener = new TemplateChangeListener() {

		@Override
		public void onContentChange(CharSequence content) {
			apply(content, false);
			TextWidgetModel.this.dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
		}
	};
}
