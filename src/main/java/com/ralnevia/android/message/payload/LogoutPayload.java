/*
 * Holds a logout message's type, imei and time as a Parcelable. It can be built only from a
 * Parcel, through CREATOR. Getters expose imei and time but not type.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

public class LogoutPayload implements Parcelable {
    private int type;
    private String imei;
    private long time;

    protected LogoutPayload(Parcel in) {
        // The read order of int, string and long must match writeToParcel exactly, or the fields
        // are misread.
        type = in.readInt();
        imei = in.readString();
        time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(imei);
        dest.writeLong(time);
    }

    public static final Creator<LogoutPayload> CREATOR = new Creator<LogoutPayload>() {
        @Override
        public LogoutPayload createFromParcel(Parcel in) {
            return new LogoutPayload(in);
        }

        @Override
        public LogoutPayload[] newArray(int size) {
            return new LogoutPayload[size];
        }
    };

    public String getImei() {
        return imei;
    }

    public long getTime() {
        return time;
    }
}
