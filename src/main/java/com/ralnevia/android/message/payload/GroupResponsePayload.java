/*
 * A Parcelable response payload that carries a type code, a protobuf response message and a list
 * of protobuf messages. writeToParcel writes the int, then the parcelable, then the list, and the
 * Parcel constructor reads them back in that order. RemarkProtos.MQTTResponse must be Parcelable
 * for writeParcelable to accept it.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.nano.RemarkProtos;

import java.util.ArrayList;

public class GroupResponsePayload implements Parcelable {

    /**
     * 20 applies only to objects built with the no-arg constructor; the Parcel constructor
     * overwrites it with the value written.
     */
    private int type = 20;
    private RemarkProtos.MQTTResponse message;
    private ArrayList<RemarkProtos.MessagePB> messagePBs;

    public GroupResponsePayload() {}

    protected GroupResponsePayload(Parcel in) {
        type = in.readInt();
        // The MQTTResponse class loader is needed to find its CREATOR; a null message written is
        // read back as null.
        message = in.readParcelable(RemarkProtos.MQTTResponse.class.getClassLoader());
        messagePBs = in.readArrayList(RemarkProtos.MessagePB.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(message, flags);
        // writeList writes each element through writeValue, so every MessagePB must be a type that
        // Parcel can write; a null list reads back as null.
        dest.writeList(messagePBs);
    }

    public static final Creator<GroupResponsePayload> CREATOR = new Creator<GroupResponsePayload>() {
        @Override
        public GroupResponsePayload createFromParcel(Parcel in) {
            return new GroupResponsePayload(in);
        }

        @Override
        public GroupResponsePayload[] newArray(int size) {
            return new GroupResponsePayload[size];
        }
    };

    public int getType() {
        return type;
    }

    public RemarkProtos.MQTTResponse getMessage() {
        return message;
    }
    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(RemarkProtos.MQTTResponse message) {
        this.message = message;
    }

    public ArrayList<RemarkProtos.MessagePB> getMessagePBs() {
        return messagePBs;
    }

    public void setMessagePBs(ArrayList<RemarkProtos.MessagePB> messagePBs) {
        this.messagePBs = messagePBs;
    }
}
