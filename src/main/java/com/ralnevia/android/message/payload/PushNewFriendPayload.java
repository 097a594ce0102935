package com.ralnevia.android.message.payload;

import com.ralnevia.android.nano.RemarkProtos.FriendRequest;

/**
 * A push (type 16) telling that a contact of the user has joined; request.requestPerson is who.
 */
public class PushNewFriendPayload {
    private int type;
    private FriendRequest request;

    /**
     * Nothing in this class sets type or request; both are only read.
     */
    public int getType() {
        return type;
    }

    public FriendRequest getRequest() {
        return request;
    }
}
