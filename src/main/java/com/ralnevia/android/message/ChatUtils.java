package com.ralnevia.android.message;

import com.ralnevia.android.nano.RemarkProtos.ChatPB;

/**
 * A one-to-one chat's id joins the two user ids ("7_42"); a group chat's id is the group's id
 * alone.
 */
public class ChatUtils {

    public static boolean isGroupChat(ChatPB chat) {
        // Only all-digit ids count: "7_42" fails on the underscore, and an empty id fails because
        // + needs one digit.
        return chat != null && chat.chatId != null && chat.chatId.matches("\\d+");
    }

    /**
     * 0 when the chat is not a group chat.
     */
    public static long getGroupId(ChatPB chat) {
        // An all-digit id too long for a long makes parseLong throw NumberFormatException.
        return isGroupChat(chat) ? Long.parseLong(chat.chatId) : 0;
    }
}
