/*
 * Makes the system resource usage Parcelable with no content. The Parcel constructor and
 * writeToParcel both do nothing, so an unmarshalled instance is always empty.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * System resource usage. The player reads none of its fields, so none travel.
 */
public class SystemResources implements Parcelable {

    public SystemResources() {}

    /**
     * Reads nothing. Any field added later must be read here in the order that writeToParcel
     * writes it.
     */
    public SystemResources(Parcel in) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SystemResources> CREATOR = new Creator<SystemResources>() {
        @Override
        public SystemResources createFromParcel(Parcel in) {
            return new SystemResources(in);
        }

        @Override
        public SystemResources[] newArray(int size) {
            return new SystemResources[size];
        }
    };
}
