/*
 * Builds formatted text from an XML text-flow document through SAX callbacks. Character data is
 * appended to one IFormattedText; span elements format their run, p elements end with a newline
 * and apply alignment, and tab elements insert a tab. Each element's format takes every attribute
 * it does not set from its parent on the stack. Elements are pooled and reused, and span
 * formatting waits until the next span, the paragraph end or the document end. startDocument must
 * run before the element callbacks, because it creates the stack and the content.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.ArrayWrapper;

import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TextFlowHandler extends DefaultHandler {
	
    /**
     * Pool of released elements, used as a stack: allocateElement takes the last entry and
     * deallocateElement appends one.
     */
    ArrayWrapper<TextFlowElement> availableElements = new ArrayWrapper<TextFlowHandler.TextFlowElement>( 4, TextFlowElement.class);

	Stack<TextFlowElement> elements;

	/** last opened span, formatted when the next span starts, a paragraph ends or the document ends */
	TextFlowElement lastSpan;

	IFormattedText content;
	/** default text format, is built while parsing */
	TextFormatData defaultFormat;
	
	final FontManager fontManager;
	final int textLayoutVersion;
	final ScaleTransform textScale;

	public TextFlowHandler(FontManager fontManager, int textLayoutVersion, ScaleTransform textScale) {
		super();
		this.fontManager = fontManager;
		this.textLayoutVersion=textLayoutVersion ;
		this.textScale = textScale;
	}

	@Override
	public void startDocument() {
		elements = new Stack<TextFlowElement>();
		content = IFormattedText.FACTORY.create(this.textLayoutVersion);
	}


	@Override
	public void endDocument() {
		finishSpan();
	}

	public CharSequence getContent() {
		// Gives an empty string before any document has been parsed.
		return  content!=null? content: "";
	}
	
	public TextFormatData getDefaultFormat() {
		// Falls back to a new top-aligned format when no element has been parsed.
		if ( defaultFormat==null) {
			defaultFormat = new TextFormatData();
			defaultFormat.verticalAlign="top";
		}
		return defaultFormat;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes att) {
		if ( localName==null || localName.isEmpty() ) {
			localName=qName;
		}
		// A new span first closes the previous one, so that span's format covers exactly the text
		// appended since it opened; an inner span therefore ends the outer span's run.
		if ( lastSpan!=null && localName.equals("span") ) {
			finishSpan();
		}
		TextFormatData parentFormat;
		if ( !elements.isEmpty() ) {
			parentFormat = elements.peek().textFormat;
		}
		else {
			// The root element inherits from a cleared format.
			parentFormat = new TextFormatData();
			parentFormat.clear();
		}
		TextFlowElement currElement = allocateElement( localName, att, parentFormat );
		// The root element's format becomes the default; deallocateElement skips it, so this
		// format is never cleared or reused.
		if ( elements.isEmpty() && defaultFormat==null) {
			defaultFormat = currElement.textFormat;
		}
		elements.push(currElement);
		// Recorded before the tab is appended, so the tab falls inside the element's range.
		currElement.contentStart = this.content.length();
		switch ( currElement.name ) {
			case "span":
				currElement.isSpan=true;
				lastSpan=currElement;
				break;
			case "p":
				currElement.isParagraph=true;
				break;
			case "tab":
				content.append('\t');
				break;				
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		content.append(new String(ch, start, length));			
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ( localName==null || localName.isEmpty() ) {
			localName=qName;
		}
		TextFlowElement currElem = elements.pop();
		// A mismatched end tag throws a RuntimeException.
		if ( !currElem.name.equals(localName)) {
			throw new RuntimeException("inconsistent xml, expected end of "+currElem.name+", got "+localName);
		}		
		if ( currElem.name.equals("p") ) {
			// The newline is appended before the span is finished, so it lies inside both the
			// span's formatted range and the paragraph's alignment range.
			content.append( '\n' );
			//finish current span
			finishSpan();
			//finish paragraph
			finishParagraph(currElem);
		}
		// Spans stay out of the pool here because lastSpan may still refer to them; finishSpan
		// releases them.
		if ( !(currElem.isSpan) ) {
			deallocateElement(currElem);
		}
	}
	
	/** format last span content, an empty span gets a zero-width space */
	private void finishSpan() {
		if ( lastSpan!=null ) {			
			// For example, a span that opened at offset 7 with content length still 7 gets one
			// character, giving the format a range of length 1.
			if ( content.length()-lastSpan.contentStart==0 ) {			
				content.append('\u200b');
			}
			lastSpan.textFormat.format(content, lastSpan.contentStart, fontManager, false );
			deallocateElement(lastSpan);
			lastSpan = null;
		}
	}
	
	private void finishParagraph(TextFlowElement p) {
		p.textFormat.formatAlignment( content, p.contentStart );
	}
	
	private void deallocateElement(TextFlowElement element ) {
		// Elements holding the default format are never pooled, so clearing cannot alter the
		// default.
		if ( element!=null && element.textFormat!=defaultFormat ) {
			int dstId = availableElements.getSize();
			element.textFormat.clear();
			availableElements.setSize(dstId+1, true );
			availableElements.getData()[dstId]= element;
		}
	}
	
	/** Creates new element or re-uses existing */
	private TextFlowElement allocateElement(String name, Attributes att, TextFormatData parentFormat) {
		TextFormatData currTextFormat;
		TextFlowElement el;
		// A fresh format is created only when the pool is empty; otherwise the most recently
		// released element is reused together with its format object.
		if ( availableElements.getSize()==0 ) {
			currTextFormat = new TextFormatData();
			currTextFormat.setScale(this.textScale);
			el = new TextFlowElement(name,currTextFormat);
		}
		else {
			int deallocatedIdx = availableElements.getSize()-1;
			el = availableElements.getData()[deallocatedIdx];
			availableElements.setSize(deallocatedIdx, false);
			currTextFormat = el.textFormat;
			el.name = name;
		}
		// Each attribute falls back to the parent's value, so formats cascade down the element
		// stack.
		currTextFormat.textDirection = getValue(att, "direction", parentFormat.textDirection );
		currTextFormat.textColor = getIntValue(att, "color", parentFormat.textColor );
		currTextFormat.textAlign = getValue(att, "textAlign", parentFormat.textAlign );
		currTextFormat.textDecoration = getValue(att, "textDecoration", parentFormat.textDecoration );
		currTextFormat.verticalAlign = getValue(att, "verticalAlign", parentFormat.verticalAlign );
		currTextFormat.fontFamily =  getValue(att, "fontFamily", parentFormat.fontFamily );
		currTextFormat.fontStyle =  getValue(att, "fontStyle", parentFormat.fontStyle );
		currTextFormat.fontWeight =  getValue(att, "fontWeight", parentFormat.fontWeight );
		currTextFormat.setUnscaledFontSize(getFloatValue(att, "fontSize",parentFormat.getFontSize() ));
		// The flags are reset because a reused element may previously have been a span or a
		// paragraph.
		el.isSpan = false;
		el.isParagraph = false;
		return el;
	}
	
	private static String getValue( Attributes att, String name, String parentValue ) {
		String res = att.getValue(name);
		return res!=null &&  res.length()>0? res: parentValue;//FIXME cannot reset to null
	}
	private static Integer getIntValue( Attributes att, String name, Integer parentValue ) {
		// For example, "#FF0000" parses as hex to 16711680, "0x10" to 16 and "12" to 12; an
		// unparseable value is logged as a warning and the parent value is kept.
		String valueStr = getValue(att, name, null);
		if ( !StringUtils.isBlank(valueStr) ) {
			int radix=10;
			if ( valueStr.startsWith("#") ) {
				 valueStr=valueStr.substring(1);
				 radix=16;
			}
			else if( valueStr.startsWith("0x") ) {
				 valueStr=valueStr.substring(2);
				 radix=16;				
			}
			try {
				return Integer.parseInt(valueStr, radix);
			} catch ( NumberFormatException nf ) {
				AppContext.logger().warn(TextFlowHandler.class, "incorrect int attribute "+name+" value "+valueStr);
			}
		}		
		return parentValue;
		
	}
	
	
	static private Float getFloatValue( Attributes att, String name, Float parentValue ) {
		String res = getValue(att, name, null);
		// A blank value returns the parent value; an unparseable one is logged as a warning and
		// also returns it.
		if ( !StringUtils.isBlank(res) ) {
			try {
				return Float.parseFloat(res);
			} catch( NumberFormatException nf ) {
				AppContext.logger().warn(TextFlowHandler.class, "incorrect number attribute "+name+" value "+res);
			}			
		}		
		return parentValue;		
	}

	public static class TextFlowElement {

		/** start offset of the element content */
		public int contentStart;
		public String name;
		public final TextFormatData textFormat;
		/** spans are released in finishSpan rather than at their end tag */
		public boolean isSpan =false;
		public boolean isParagraph = false;
		
		public TextFlowElement(String name, TextFormatData textFormat ) {
			super();
			this.name = name;
			this.textFormat=textFormat;
		}
	}

}
