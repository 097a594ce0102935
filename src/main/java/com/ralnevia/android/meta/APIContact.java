/*
 * Holds two strings, p and n, and carries them across Android Parcels, with p always written and
 * read before n.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

public class APIContact implements Parcelable {
    private String p;
    private String n;

    public APIContact(String p, String n) {
        this.p = p;
        this.n = n;
    }

    /**
     * Reads p then n. This order must match writeToParcel exactly, because Parcel values are
     * positional: swapping one side would put each value into the other field.
     */
    protected APIContact(Parcel in) {
        p = in.readString();
        n = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(p);
        dest.writeString(n);
    }

    public static final Creator<APIContact> CREATOR = new Creator<APIContact>() {
        @Override
        public APIContact createFromParcel(Parcel in) {
            return new APIContact(in);
        }

        @Override
        public APIContact[] newArray(int size) {
            return new APIContact[size];
        }
    };

    /**
     * Only p has a getter, so n is read back only through parceling.
     */
    public String getP() {
        return p;
    }
}
