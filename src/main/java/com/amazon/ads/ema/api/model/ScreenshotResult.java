/*
 * Makes the screen capture result Parcelable without sending any data. writeToParcel writes
 * nothing and the Parcel constructor reads nothing, so every instance arrives as a new empty
 * object.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a screen capture. The player reads none of its fields, so none travel.
 */
public class ScreenshotResult implements Parcelable {

    public ScreenshotResult() {}

    /**
     * Reads nothing. A field added later must be read here in the same order that writeToParcel
     * writes it.
     */
    public ScreenshotResult(Parcel in) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScreenshotResult> CREATOR = new Creator<ScreenshotResult>() {
        @Override
        public ScreenshotResult createFromParcel(Parcel in) {
            return new ScreenshotResult(in);
        }

        @Override
        public ScreenshotResult[] newArray(int size) {
            return new ScreenshotResult[size];
        }
    };
}
