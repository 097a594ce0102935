/*
 * Holds a publish reply, built either through the empty constructor and the setters or from a
 * parcel; the parcel layout is type, then code, then the nested ResponseMessage.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's reply to a publish (type 8): code 200 or 202 means the message was delivered.
 */
public class ResponsePayload implements Parcelable {
    private int type;
    private int code;
    private ResponseMessage message;

    /**
     * Empty constructor for building a reply field by field with the setters.
     */
    public ResponsePayload() {
    }

    protected ResponsePayload(Parcel in) {
        type = in.readInt();
        code = in.readInt();
        // Uses ResponseMessage's class loader so that its CREATOR can be found; a null message
        // written by writeParcelable comes back as null.
        message = in.readParcelable(ResponseMessage.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(code);
        // flags are passed on to the nested message; this order must match the Parcel
        // constructor's.
        dest.writeParcelable(message, flags);
    }

    public static final Creator<ResponsePayload> CREATOR = new Creator<ResponsePayload>() {
        @Override
        public ResponsePayload createFromParcel(Parcel in) {
            return new ResponsePayload(in);
        }

        @Override
        public ResponsePayload[] newArray(int size) {
            return new ResponsePayload[size];
        }
    };

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ResponseMessage getMessage() {
        return message;
    }

    public void setMessage(ResponseMessage message) {
        this.message = message;
    }
}
