/*
 * Describes one chat row for a list: the protobuf chat record, time bounds, display text, flags,
 * messages and members, plus the layout resource id that picks the row's view. It is Parcelable,
 * so a whole Chat can be passed between Android components, including the selected flag inherited
 * from ChatBase. The Parcel constructor and writeToParcel must list the fields in one shared
 * order.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.ArrayList;
import java.util.List;

public class Chat extends ChatBase implements Parcelable {
    public RemarkProtos.ChatPB chatInfo;
    public int startTime;
    public int endTime;

    public String title;
    public String avatar;
    public MessageStatus status;
    public boolean unread;
    public boolean pinned;
    /**
     * Starts as an empty list, but the Parcel constructor replaces it with whatever readArrayList
     * returns for the list that was written.
     */
    public ArrayList<RemarkProtos.MessagePB> messages = new ArrayList<>();
    /** 1 for a group chat, whose members CirclePackingView packs into one avatar. */
    public int type;
    public List<RemarkProtos.Person> members;

    // layout resource id
    public int viewType = R.layout.chat_item;

    public Chat() {
        //noop
    }

    /**
     * Replaces the default chat_item layout id, and getViewType then returns the id given here.
     */
    public Chat(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Reads selected first and then the rest in declaration order, except that viewType comes
     * before type. writeToParcel uses this same sequence, so any field added on one side must be
     * added at the same position on the other.
     */
    protected Chat(Parcel in) {
        selected = in.readByte() != 0;
        chatInfo = in.readParcelable(RemarkProtos.ChatPB.class.getClassLoader());
        startTime = in.readInt();
        endTime = in.readInt();
        title = in.readString();
        avatar = in.readString();
        // status travels as a Serializable enum, which Java serializes by constant name, so
        // reordering MessageStatus constants does not change what this reads back.
        status = (MessageStatus) in.readSerializable();
        unread = in.readByte() != 0;
        pinned = in.readByte() != 0;
        messages = in.readArrayList(RemarkProtos.MessagePB.class.getClassLoader());
        viewType = in.readInt();
        type = in.readInt();
        members = in.readArrayList(RemarkProtos.Person.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeParcelable(chatInfo, flags);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeString(title);
        dest.writeString(avatar);
        dest.writeSerializable(status);
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeList(messages);
        dest.writeInt(viewType);
        dest.writeInt(type);
        dest.writeList(members);
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    public int getViewType() {
        return viewType;
    }
}
