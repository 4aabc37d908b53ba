/*
 * Makes the cache clearing options Parcelable without sending any data. writeToParcel writes
 * nothing and the Parcel constructor reads nothing, so every instance arrives as a new empty
 * object.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options for clearing caches. The player reads none of its fields, so none travel.
 */
public class CacheClearOptions implements Parcelable {

    public CacheClearOptions() {}

    /**
     * Reads nothing. A field added later must be read here in the same order that writeToParcel
     * writes it.
     */
    public CacheClearOptions(Parcel in) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheClearOptions> CREATOR = new Creator<CacheClearOptions>() {
        @Override
        public CacheClearOptions createFromParcel(Parcel in) {
            return new CacheClearOptions(in);
        }

        @Override
        public CacheClearOptions[] newArray(int size) {
            return new CacheClearOptions[size];
        }
    };
}
