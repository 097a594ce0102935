/*
 * Describes one row of a share-target list: either a person, shown with the user card layout, or a
 * text label, shown with the label layout. The factories choose the layout, and a chat is reduced
 * to its chatWith person. Each row fills only one of person and label and leaves the other null,
 * and the parcel carries all three fields in a fixed order.
 */
package com.ralnevia.android.meta;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;

public class ShareToUser implements Parcelable {
    private RemarkProtos.Person person;
    private int viewType;
    private String label;

    public ShareToUser(int viewType, String label){
        this.viewType = viewType;
        this.label = label;
    }

    public ShareToUser(RemarkProtos.Person person, int viewType) {
        this.person = person;
        this.viewType = viewType;
    }

    /**
     * Reads person, view type and label in the order writeToParcel writes them; either person or
     * label may come back null.
     */
    protected ShareToUser(Parcel in) {
        person = in.readParcelable(RemarkProtos.Person.class.getClassLoader());
        viewType = in.readInt();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(person, flags);
        dest.writeInt(viewType);
        dest.writeString(label);
    }

    /**
     * Keeps only the chat's chatWith person; nothing else from the chat is stored in the row.
     */
    public static ShareToUser fromChat(RemarkProtos.ChatPB chatPB){
        return new ShareToUser(chatPB.chatWith, R.layout.card_view_share_to_user);
    }

    public static ShareToUser fromPerson(RemarkProtos.Person person){
        return new ShareToUser(person, R.layout.card_view_share_to_user);
    }

    public static ShareToUser fromLabel(String label){
        return new ShareToUser(R.layout.card_view_share_to_user_label, label);
    }

    public RemarkProtos.Person getPerson() {
        return person;
    }

    public int getViewType() {
        return viewType;
    }

    public String getLabel() {
        return label;
    }

    public static final Parcelable.Creator<ShareToUser> CREATOR = new Parcelable.Creator<ShareToUser>() {
        @Override
        public ShareToUser createFromParcel(Parcel in) {
            return new ShareToUser(in);
        }

        @Override
        public ShareToUser[] newArray(int size) {
            return new ShareToUser[size];
        }
    };
}
