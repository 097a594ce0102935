/*
 * Carries a face message's thumbnail bitmap, pixel width and height, and duration through a
 * Parcel. The Parcel constructor reads the four fields in the same order writeToParcel writes
 * them, and CREATOR uses that constructor to rebuild instances.
 */
package com.ralnevia.android;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class FaceMessageMetadata implements Parcelable {


    private Bitmap thumbnail;
    private int width;
    private int height;
    private long duration;

    public FaceMessageMetadata(Bitmap thumbnail, int width, int height, long duration) {
        this.thumbnail = thumbnail;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    /**
     * Read order must match writeToParcel (thumbnail, width, height, duration); changing the order
     * on one side alone would put values into the wrong fields.
     */
    protected FaceMessageMetadata(Parcel in) {
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(thumbnail, flags);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FaceMessageMetadata> CREATOR = new Creator<FaceMessageMetadata>() {
        @Override
        public FaceMessageMetadata createFromParcel(Parcel in) {
            return new FaceMessageMetadata(in);
        }

        @Override
        public FaceMessageMetadata[] newArray(int size) {
            return new FaceMessageMetadata[size];
        }
    };

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Duration is the only field that can change after construction.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }


}
