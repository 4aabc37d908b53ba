/*
 * Carries the numeric outcome code and message of a device management command in a Parcel. The
 * Parcel constructor reads the two fields in the same order that writeToParcel writes them: code
 * first, then message.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a device management command.
 */
public class ApiResponse implements Parcelable {

    /** HTTP-like status code; 2xx means success */
    public int code;

    /** Message describing the outcome */
    public String message;

    public ApiResponse() {}

    /**
     * Reads code before message. If this order changes without the same change in writeToParcel,
     * each field is read from the other field's slot.
     */
    public ApiResponse(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {
        @Override
        public ApiResponse createFromParcel(Parcel in) {
            return new ApiResponse(in);
        }

        @Override
        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
}
