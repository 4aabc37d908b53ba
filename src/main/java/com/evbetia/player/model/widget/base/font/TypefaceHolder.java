/*
 * Holds one font's lookup key, family name and style flags together with its loaded Typeface,
 * which stays null until setTypeface is called.
 */
package com.evbetia.player.model.widget.base.font;

import android.graphics.Typeface;

public class TypefaceHolder {
	
	String key;
	String familyName;
	protected boolean isStockFont;
	protected boolean isItalic;
	protected boolean isBold;
	
	protected Typeface typeface;
	
	/**
	 * Package-private, so only classes in this font package can create holders, and the typeface
	 * has to be attached separately afterwards.
	 */
	TypefaceHolder(String key, String familyName, boolean isStockFont, boolean isItalic, boolean isBold) {
		this.key = key;
		this.familyName = familyName;
		this.isStockFont = isStockFont;
		this.isItalic = isItalic;
		this.isBold = isBold;
	}

	public boolean isStockFont() {
		return isStockFont;
	}

	public void setStockFont(boolean isStockFont) {
		this.isStockFont = isStockFont;
	}

	public boolean isItalic() {
		return isItalic;
	}
	
	public boolean isBold() {
		return isBold;
	}

	public String getKey() {
		return key;
	}

	public String getFamilyName() {
		return familyName;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
	
}
