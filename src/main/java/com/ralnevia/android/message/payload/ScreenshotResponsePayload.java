/*
 * Holds a screenshot response as a Parcelable: type, chat id, remark id and an integer code, each
 * with a getter and setter. Instances come from the full constructor, the empty one followed by
 * setters, or CREATOR reading a parcel.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

public class ScreenshotResponsePayload implements Parcelable {
    private int type;
    private String chatId;
    private String remarkId;
    private int code;

    /**
     * Leaves both ids null and both ints 0 until the setters run.
     */
    public ScreenshotResponsePayload() {
    }

    public ScreenshotResponsePayload(int type, String chatId, String remarkId, int code) {
        this.type = type;
        this.chatId = chatId;
        this.remarkId = remarkId;
        this.code = code;
    }

    protected ScreenshotResponsePayload(Parcel in) {
        // The read order of int, string, string and int must match writeToParcel; since both ids
        // are strings, swapping them in only one method would silently exchange chatId and
        // remarkId.
        type = in.readInt();
        chatId = in.readString();
        remarkId = in.readString();
        code = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a null id comes back as null.
        dest.writeInt(type);
        dest.writeString(chatId);
        dest.writeString(remarkId);
        dest.writeInt(code);
    }

    public static final Creator<ScreenshotResponsePayload> CREATOR = new Creator<ScreenshotResponsePayload>() {
        @Override
        public ScreenshotResponsePayload createFromParcel(Parcel in) {
            return new ScreenshotResponsePayload(in);
        }

        @Override
        public ScreenshotResponsePayload[] newArray(int size) {
            return new ScreenshotResponsePayload[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getRemarkId() {
        return remarkId;
    }

    public void setRemarkId(String remarkId) {
        this.remarkId = remarkId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
