/*
 * Wraps a single video File so it can be passed between Android components as a Parcelable. The
 * File is written as a Serializable value and rebuilt by CREATOR when the parcel is read back.
 */
package com.ralnevia.android.medialoader;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Media implements Parcelable {

    private File videoFile;

    public Media() {
    }

    protected Media(Parcel in) {
        // Must read exactly what writeToParcel wrote, which is one Serializable; this is null if
        // no file was ever set.
        videoFile = (File) in.readSerializable();
    }

    public File getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(File videoFile) {
        this.videoFile = videoFile;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(videoFile);
    }

    /**
     * Android looks this field up by name when it unparcels a Media; both callbacks hand off to
     * the helper methods below.
     */
    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {

        @Override
        public Media createFromParcel(Parcel in) {
            return createMedia(in);
        }

        @Override
        public Media[] newArray(int size) {
            return newMediaArray(size);
        }

        public Media createMedia(Parcel in) {
            return new Media(in);
        }

        public Media[] newMediaArray(int size) {
            return new Media[size];
        }
    };

    public static Media fromFile(File file) {
        Media m = new Media();
        m.setVideoFile(file);
        return m;
    }
}
