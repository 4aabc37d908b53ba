/*
 * Makes the cache clearing result Parcelable without sending any data. writeToParcel writes
 * nothing and the Parcel constructor reads nothing, so every instance arrives as a new empty
 * object.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of clearing caches. The player reads none of its fields, so none travel.
 */
public class CacheClearResult implements Parcelable {

    public CacheClearResult() {}

    /**
     * Reads nothing. A field added later must be read here in the same order that writeToParcel
     * writes it.
     */
    public CacheClearResult(Parcel in) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheClearResult> CREATOR = new Creator<CacheClearResult>() {
        @Override
        public CacheClearResult createFromParcel(Parcel in) {
            return new CacheClearResult(in);
        }

        @Override
        public CacheClearResult[] newArray(int size) {
            return new CacheClearResult[size];
        }
    };
}
