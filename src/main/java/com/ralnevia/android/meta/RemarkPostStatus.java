/*
 * Lists the four stages of a post. loadUnsentPosts compares stored status values against these
 * ordinals, so the order of the constants matters.
 */
package com.ralnevia.android.meta;

public enum RemarkPostStatus {
    REMARK_POST_STATUS_FAILED,REMARK_POST_STATUS_SUCCESS,REMARK_POST_STATUS_POSTING,REMARK_POST_STATUS_PREPARE
}
