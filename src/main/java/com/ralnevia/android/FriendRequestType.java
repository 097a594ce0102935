/*
 * Kinds of entry a FriendRequestInfo can carry in its type field.
 */
package com.ralnevia.android;

public enum FriendRequestType {
    FRIEND_REQUEST_TYPE_REQUEST,

    FRIEND_REQUEST_TYPE_ACCEPT,

    FRIEND_REQUEST_TYPE_NEW_FRIEND,
}
