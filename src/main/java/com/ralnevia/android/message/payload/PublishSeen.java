/*
 * Holds a seen-remark record as a Parcelable: type, remark owner id, remark id and session token.
 * from() is the shortcut that fixes the type at 9 and takes the token from UserSession.token.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.UserSession;

public class PublishSeen implements Parcelable {
    private int type;
    private long remarkOwner;
    private String remark;
    private String token;

    /**
     * The token is read when from() runs, so a later change to UserSession.token does not reach
     * instances already built.
     */
    public static PublishSeen from(long remarkOwner, String remark) {
        return new PublishSeen(9, remarkOwner, remark, UserSession.token);
    }

    public PublishSeen() {
    }

    public PublishSeen(int type, long remarkOwner, String remark, String token) {
        this.type = type;
        this.remarkOwner = remarkOwner;
        this.remark = remark;
        this.token = token;
    }

    protected PublishSeen(Parcel in) {
        // The read order of int, long, string and string mirrors writeToParcel.
        type = in.readInt();
        remarkOwner = in.readLong();
        remark = in.readString();
        token = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(remarkOwner);
        dest.writeString(remark);
        dest.writeString(token);
    }

    public static final Creator<PublishSeen> CREATOR = new Creator<PublishSeen>() {
        @Override
        public PublishSeen createFromParcel(Parcel in) {
            return new PublishSeen(in);
        }

        @Override
        public PublishSeen[] newArray(int size) {
            return new PublishSeen[size];
        }
    };
}
