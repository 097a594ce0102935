/*
 * Lists the three send states carried by Chat and ChatMessage: success, sending and failed.
 */
package com.ralnevia.android.meta;

public enum MessageStatus {
    MESSAGE_STATUS_SEND_SUCCESS, MESSAGE_STATUS_SENDING, MESSAGE_STATUS_SEND_FAILED, ;
}
