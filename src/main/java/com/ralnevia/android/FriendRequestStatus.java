package com.ralnevia.android;

import android.view.View;

/**
 * The state of a friend request row or a new friend row, and which of its buttons and status text
 * show. Stored by ordinal in message.db, so new states go at the end.
 */
public enum FriendRequestStatus {
    /** A received request not answered yet: agree and ignore show. */
    FRIEND_REQUEST_STATUS_NONE(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE,
            R.string.friend_request_status_pending),
    /** A received request this user agreed to. */
    FRIEND_REQUEST_STATUS_AGREE(View.GONE, View.GONE, View.GONE, View.VISIBLE,
            R.string.friend_request_status_agreed),
    /** A received request this user ignored. */
    FRIEND_REQUEST_STATUS_IGNORE(View.GONE, View.GONE, View.GONE, View.VISIBLE,
            R.string.friend_request_status_ignored),
    /** A request this user sent, which the other side accepted. */
    FRIEND_REQUEST_STATUS_ACCEPTED(View.GONE, View.GONE, View.GONE, View.VISIBLE,
            R.string.friend_request_status_accepted),
    /** A new friend who can be added: the add button shows. */
    FRIEND_REQUEST_STATUS_ADD(View.VISIBLE, View.GONE, View.GONE, View.GONE,
            R.string.friend_request_status_add),
    /** A new friend already added. */
    FRIEND_REQUEST_STATUS_ADDED(View.GONE, View.GONE, View.GONE, View.VISIBLE,
            R.string.friend_request_status_added);

    private final int addVisibility;
    private final int agreeVisibility;
    private final int ignoreVisibility;
    private final int confirmTextVisibility;
    private final int confirmTextResId;

    /**
     * Each state passes visibilities in the order add, agree, ignore, confirm text, then the
     * confirm string. In every state the add button never shows with agree or ignore. The confirm
     * text shows exactly when no button does.
     */
    FriendRequestStatus(int addVisibility, int agreeVisibility, int ignoreVisibility,
                        int confirmTextVisibility, int confirmTextResId) {
        this.addVisibility = addVisibility;
        this.agreeVisibility = agreeVisibility;
        this.ignoreVisibility = ignoreVisibility;
        this.confirmTextVisibility = confirmTextVisibility;
        this.confirmTextResId = confirmTextResId;
    }

    public int getAddVisibility() {
        return addVisibility;
    }

    public int getAgreeVisibility() {
        return agreeVisibility;
    }

    public int getIgnoreVisibility() {
        return ignoreVisibility;
    }

    public int getConfirmTextVisibility() {
        return confirmTextVisibility;
    }

    /** A string for every state, as the row sets the text even while it is hidden. */
    public int getConfirmTextResId() {
        return confirmTextResId;
    }
}
