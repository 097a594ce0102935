/*
 * Carries three strings for an invite, a username, an image and a nickname, across Android
 * Parcels. It has no getters, so these values leave the object only through parceling.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

public class WeChatInviteMeta implements Parcelable {
    private String username;
    private String image;
    private String nickname;

    public WeChatInviteMeta(String username, String image, String nickname) {
        this.username = username;
        this.image = image;
        this.nickname = nickname;
    }

    /**
     * Reads username, image and nickname in that order, which must match writeToParcel.
     */
    protected WeChatInviteMeta(Parcel in) {
        username = in.readString();
        image = in.readString();
        nickname = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(image);
        dest.writeString(nickname);
    }

    /**
     * Android looks up this CREATOR field to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<WeChatInviteMeta> CREATOR = new Creator<WeChatInviteMeta>() {
        @Override
        public WeChatInviteMeta createFromParcel(Parcel in) {
            return new WeChatInviteMeta(in);
        }

        @Override
        public WeChatInviteMeta[] newArray(int size) {
            return new WeChatInviteMeta[size];
        }
    };
}
