/*
 * Pairs a type code with a PublishMessage as a Parcelable, which is the form MessagePayload
 * carries in its publish slot. Values come from the full constructor, from setters, or from a
 * parcel laid out as an int followed by the nested parcelable.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

public class PublishPayload implements Parcelable {
    private int type;
    private PublishMessage message;

    public PublishPayload(int type, PublishMessage message) {
        this.type = type;
        this.message = message;
    }

    protected PublishPayload(Parcel in) {
        type = in.readInt();
        // The message may be null, and it is read after the type to match writeToParcel.
        message = in.readParcelable(PublishMessage.class.getClassLoader());
    }

    /**
     * Leaves the type at 0 and the message null.
     */
    public PublishPayload() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(message, flags);
    }

    public static final Creator<PublishPayload> CREATOR = new Creator<PublishPayload>() {
        @Override
        public PublishPayload createFromParcel(Parcel in) {
            return new PublishPayload(in);
        }

        @Override
        public PublishPayload[] newArray(int size) {
            return new PublishPayload[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public PublishMessage getMessage() {
        return message;
    }

    public void setMessage(PublishMessage message) {
        this.message = message;
    }
}
