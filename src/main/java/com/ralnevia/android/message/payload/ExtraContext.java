/*
 * A Parcelable that carries one long camera-facing value between components. It writes the value
 * as a single long and reads it back in the same way, so a round trip through a Parcel keeps it
 * unchanged.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtraContext implements Parcelable {

    private long cameraFacing;

    public ExtraContext(long cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    protected ExtraContext(Parcel in) {
        // Must read in the same order writeToParcel writes.
        cameraFacing = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cameraFacing);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<ExtraContext> CREATOR = new Creator<ExtraContext>() {
        @Override
        public ExtraContext createFromParcel(Parcel in) {
            return new ExtraContext(in);
        }

        @Override
        public ExtraContext[] newArray(int size) {
            return new ExtraContext[size];
        }
    };

    public long getCameraFacing() {
        return cameraFacing;
    }
}
