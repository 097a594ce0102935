package com.ralnevia.android.adapter;

import com.ralnevia.android.nano.RemarkProtos;

/**
 * One row of the friend list; viewType selects its layout, and person and headerText carry its
 * data.
 */
public class FriendListItem {

    public String headerText;

    public RemarkProtos.Person person;

    public int viewType;

    public FriendListItem(int viewType, RemarkProtos.Person person, String headerText) {
        this.viewType = viewType;
        this.person = person;
        this.headerText = headerText;
    }
}
