package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's answer to a smile (type 14), naming the chat and the remark smiled at, with its
 * result code.
 */
public class SmileResponsePayload implements Parcelable {
    private int type;
    private String chatId;
    private String messageId;
    /** 200 when the smile reached its peer, 403 when the peer is unknown. */
    private int code;

    /**
     * Reads in write order: type, chatId, messageId, code.
     */
    protected SmileResponsePayload(Parcel in) {
        type = in.readInt();
        chatId = in.readString();
        messageId = in.readString();
        code = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(chatId);
        dest.writeString(messageId);
        dest.writeInt(code);
    }

    public static final Creator<SmileResponsePayload> CREATOR = new Creator<SmileResponsePayload>() {
        @Override
        public SmileResponsePayload createFromParcel(Parcel in) {
            return new SmileResponsePayload(in);
        }

        @Override
        public SmileResponsePayload[] newArray(int size) {
            return new SmileResponsePayload[size];
        }
    };

    public int getType() {
        return type;
    }

    public String getChatId() {
        return chatId;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getCode() {
        return code;
    }

    /**
     * The key the smile's retry was scheduled under: chat id directly followed by message id.
     */
    public String getPublishRetryKey() {
        // For chat "c1" and message "m9" the key is "c1m9". There is no separator, so "c" with
        // "1m9" gives the same key. A null part appears as the text "null".
        return chatId + messageId;
    }
}
