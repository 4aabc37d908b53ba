/*
 * Holds a font's key, family name and style flags, and lazily builds its platform typeface from a
 * downloaded file.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.platform.Platform;

import java.io.File;

public class FontHolder {
    String key;
    String familyName;
    protected boolean isItalic = false;
    protected boolean isBold = false;

    protected Object typeface;
    
    public FontHolder(String key, String familyName, boolean italic,boolean bold){
        this.key=key;
        this.familyName = familyName;
        this.isItalic = italic;
        this.isBold = bold;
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
    
    public String getFamilyName(){
        return familyName;
    }

    /**
     * Double-checked locking means the first call builds the typeface; every later call keeps it
     * and ignores the file passed in.
     */
    public void loadFromFile(File file) {
        if (typeface == null) {
            synchronized (this) {
                if (typeface == null) {
                    typeface = Platform.INSTANCE.loadFontFile(file, familyName, isBold, isItalic);
                }
            }
        }
    }

    /**
     * Returns null until loadFromFile has run.
     */
    public synchronized Object getTypeface() {
        return typeface;
    }
 
}
