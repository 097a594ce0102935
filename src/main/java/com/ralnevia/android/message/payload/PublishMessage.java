/*
 * Holds one outgoing chat message and carries it across the binder as a Parcelable. The Parcel
 * constructor reads chatId, messageId, fromPersonToken, remarkOwnerId, remarkId, message, t and
 * messageType in the same order writeToParcel writes them, so adding or moving a field means
 * changing both together. The empty constructor plus setters fill a message field by field.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The chat message a client publishes (JSON "message" of a type 10 payload); t is in milliseconds.
 */
public class PublishMessage implements Parcelable {
    private String chatId;
    private String messageId;
    private String fromPersonToken;
    private long remarkOwnerId;
    private String remarkId;
    private String message;
    private long t;
    private int messageType;

    public PublishMessage() {
    }

    public PublishMessage(String chatId, String messageId, String fromPersonToken, long remarkOwnerId,
                          String remarkId, String message, long t, int messageType) {
        this.chatId = chatId;
        this.messageId = messageId;
        this.fromPersonToken = fromPersonToken;
        this.remarkOwnerId = remarkOwnerId;
        this.remarkId = remarkId;
        this.message = message;
        this.t = t;
        this.messageType = messageType;
    }

    /**
     * Null strings survive the round trip, since Parcel writes a null string and reads it back as
     * null.
     */
    protected PublishMessage(Parcel in) {
        chatId = in.readString();
        messageId = in.readString();
        fromPersonToken = in.readString();
        remarkOwnerId = in.readLong();
        remarkId = in.readString();
        message = in.readString();
        t = in.readLong();
        messageType = in.readInt();
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chatId);
        dest.writeString(messageId);
        dest.writeString(fromPersonToken);
        dest.writeLong(remarkOwnerId);
        dest.writeString(remarkId);
        dest.writeString(message);
        dest.writeLong(t);
        dest.writeInt(messageType);
    }

    /**
     * Android finds the unparcelling code through this public static field, which must be named
     * CREATOR.
     */
    public static final Creator<PublishMessage> CREATOR = new Creator<PublishMessage>() {
        @Override
        public PublishMessage createFromParcel(Parcel in) {
            return new PublishMessage(in);
        }

        @Override
        public PublishMessage[] newArray(int size) {
            // Returns an array of nulls of the requested size, for unparcelling arrays of this
            // type.
            return new PublishMessage[size];
        }
    };

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setFromPersonToken(String fromPersonToken) {
        this.fromPersonToken = fromPersonToken;
    }

    public void setRemarkOwnerId(long remarkOwnerId) {
        this.remarkOwnerId = remarkOwnerId;
    }

    public void setRemarkId(String remarkId) {
        this.remarkId = remarkId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setT(long t) {
        this.t = t;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
