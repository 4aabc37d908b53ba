/*
 * Carries CPU and GPU temperatures in Celsius plus a thermal-state string across Android Parcel
 * boundaries. The Parcel constructor, used by CREATOR, reads fields in exactly the order
 * writeToParcel writes them, so both must change together.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Temperature readings from CPU, GPU, and thermal throttling status.
 */
public class TemperatureInfo implements Parcelable {

    /** CPU temperature in Celsius */
    public float cpuCelsius;

    /** GPU temperature in Celsius */
    public float gpuCelsius;

    /** Thermal throttling status */
    public String thermalState;

    public TemperatureInfo() {}

    /**
     * Reads two floats, then a string; adding or reordering a field here without the same change
     * in writeToParcel shifts every later read.
     */
    public TemperatureInfo(Parcel in) {
        cpuCelsius = in.readFloat();
        gpuCelsius = in.readFloat();
        thermalState = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(cpuCelsius);
        dest.writeFloat(gpuCelsius);
        dest.writeString(thermalState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TemperatureInfo> CREATOR = new Creator<TemperatureInfo>() {
        @Override
        public TemperatureInfo createFromParcel(Parcel in) {
            return new TemperatureInfo(in);
        }

        @Override
        public TemperatureInfo[] newArray(int size) {
            return new TemperatureInfo[size];
        }
    };
}
