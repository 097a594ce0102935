/*
 * A Parcelable message payload that carries a type code, a list of user ids, a group id, a token
 * and a request id. writeToParcel writes these in a fixed order, and the Parcel constructor used
 * by CREATOR reads them back in that same order, so both must change together.
 */
package com.ralnevia.android.message.payload;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupPayload implements Parcelable {

    private int type;
    private ArrayList<Long> users;
    private Long group;
    private String token;
    private String requestId;

    /**
     * Leaves type at 0 and the other fields null until the setters fill them.
     */
    public GroupPayload() {}

    public GroupPayload(int type, ArrayList<Long> users, Long group, String token, String requestId) {
        this.type = type;
        // The list is stored by reference, so later changes to the caller's list show up here.
        this.users = users;
        this.group = group;
        this.token = token;
        this.requestId = requestId;
    }

    protected GroupPayload(Parcel in) {
        type = in.readInt();
        // writeList tags each element, and a null list round-trips as null; Long's loader is
        // passed for the element lookup.
        users = in.readArrayList(Long.class.getClassLoader());
        // The boxed group is written with writeLong, so it must be non-null before writeToParcel,
        // or unboxing throws NullPointerException.
        group = in.readLong();
        token = in.readString();
        requestId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeList(users);
        dest.writeLong(group);
        dest.writeString(token);
        // writeString accepts null, so token and requestId may be unset.
        dest.writeString(requestId);
    }

    public void setUsers(ArrayList<Long> users) {
        this.users = users;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public static final Creator<GroupPayload> CREATOR = new Creator<GroupPayload>() {
        @Override
        public GroupPayload createFromParcel(Parcel in) {
            return new GroupPayload(in);
        }

        @Override
        public GroupPayload[] newArray(int size) {
            return new GroupPayload[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<Long> getUsers() {
        return users;
    }

    public Long getGroup() {
        return group;
    }

    public String getToken() {
        return token;
    }

    public String getRequestId() {
        return requestId;
    }
}
