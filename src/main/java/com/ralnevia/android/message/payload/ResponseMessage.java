/*
 * Wraps a message id so that a publish response can be parcelled; the one string written by
 * writeToParcel is the one the Parcel constructor reads back.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "message" of a publish response: the id of the message the response is about.
 */
public class ResponseMessage implements Parcelable {
    private String messageId;

    public ResponseMessage(String messageId) {
        this.messageId = messageId;
    }

    protected ResponseMessage(Parcel in) {
        messageId = in.readString();
    }

    /**
     * Zero, because the object holds only a string and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
    }

    /**
     * Lets Parcel.readParcelable rebuild the object from a parcel, as ResponsePayload does.
     */
    public static final Creator<ResponseMessage> CREATOR = new Creator<ResponseMessage>() {
        @Override
        public ResponseMessage createFromParcel(Parcel in) {
            return new ResponseMessage(in);
        }

        @Override
        public ResponseMessage[] newArray(int size) {
            return new ResponseMessage[size];
        }
    };

    public String getMessageId() {
        return messageId;
    }
}
