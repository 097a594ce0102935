/*
 * Builds and parcels a smile request: from fills in type 13 and the sender's token, and the four
 * fields travel through a parcel in the order type, chatId, messageId, token.
 */
package com.ralnevia.android.message.payload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.AccountUtils;

/**
 * A smile at a remark (type 13); messageId is the remark's id and chatId the conversation's.
 */
public class SmilePayload implements Parcelable {
    private int type;
    private String chatId;
    private String messageId;
    private String token;

    /**
     * The token is the sender's, so the server knows who smiled.
     */
    public static SmilePayload from(Context context, String chatId, String remarkId) {
        // For example, from(context, "c1", "r7") gives type 13, chatId "c1", messageId "r7" and
        // the token that AccountUtils holds for this context.
        return new SmilePayload(13, chatId, remarkId, AccountUtils.getToken(context));
    }

    /**
     * Takes the type exactly as given; from is the path that fixes it at 13.
     */
    public SmilePayload(int type, String chatId, String messageId, String token) {
        this.type = type;
        this.chatId = chatId;
        this.messageId = messageId;
        this.token = token;
    }

    /**
     * Reads in the same order writeToParcel writes, and the token is parcelled with the rest, so a
     * payload rebuilt from a parcel still carries the sender's token.
     */
    protected SmilePayload(Parcel in) {
        type = in.readInt();
        chatId = in.readString();
        messageId = in.readString();
        token = in.readString();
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
        dest.writeString(token);
    }

    public static final Creator<SmilePayload> CREATOR = new Creator<SmilePayload>() {
        @Override
        public SmilePayload createFromParcel(Parcel in) {
            return new SmilePayload(in);
        }

        @Override
        public SmilePayload[] newArray(int size) {
            return new SmilePayload[size];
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
}
