/*
 * Bundles one friend request message with its status and type so they travel together; the
 * accessors only store and return, with no checks, so each field stays null until its setter is
 * called.
 */
package com.ralnevia.android;

import com.ralnevia.android.nano.RemarkProtos;

public class FriendRequestInfo {
    private RemarkProtos.FriendRequest friendRequest;

    public RemarkProtos.FriendRequest getFriendRequest() {
        return friendRequest;
    }

    public void setFriendRequest(RemarkProtos.FriendRequest friendRequest) {
        this.friendRequest = friendRequest;
    }

    public FriendRequestStatus getStatus() {
        return status;
    }

    public void setStatus(FriendRequestStatus status) {
        this.status = status;
    }

    public FriendRequestType getType() {
        return type;
    }

    public void setType(FriendRequestType type) {
        this.type = type;
    }

    private FriendRequestStatus status;
    private FriendRequestType type;
}
