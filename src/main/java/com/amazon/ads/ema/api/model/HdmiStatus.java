package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HDMI status, with the audio state of the output.
 */
public class HdmiStatus implements Parcelable {

    /** Status data; null when the service has none */
    public Data data;

    public static class Data {
        /** Audio state; null when unknown */
        public Audio audio;
    }

    public static class Audio {
        /** Volume level */
        public int volume;

        /** Whether audio is muted */
        public boolean muted;
    }

    public HdmiStatus() {}

    /**
     * Each nested object is preceded by a presence byte, in the order writeToParcel writes them.
     */
    public HdmiStatus(Parcel in) {
        if (in.readByte() != 0) {
            data = new Data();
            if (in.readByte() != 0) {
                data.audio = new Audio();
                data.audio.volume = in.readInt();
                data.audio.muted = in.readByte() != 0;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (data != null ? 1 : 0));
        if (data != null) {
            dest.writeByte((byte) (data.audio != null ? 1 : 0));
            if (data.audio != null) {
                dest.writeInt(data.audio.volume);
                dest.writeByte((byte) (data.audio.muted ? 1 : 0));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HdmiStatus> CREATOR = new Creator<HdmiStatus>() {
        @Override
        public HdmiStatus createFromParcel(Parcel in) {
            return new HdmiStatus(in);
        }

        @Override
        public HdmiStatus[] newArray(int size) {
            return new HdmiStatus[size];
        }
    };
}
