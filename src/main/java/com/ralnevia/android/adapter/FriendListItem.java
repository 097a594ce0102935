package com.ralnevia.android.adapter;

import com.ralnevia.android.nano.RemarkProtos;

/**
 * One row of the friend list; type selects its layout, and person and title carry its data.
 */
public class FriendListItem {

    public String title;

    public RemarkProtos.Person person;

    public int type;

    public FriendListItem(int type, RemarkProtos.Person person, String title) {
        this.type = type;
        this.person = person;
        this.title = title;
    }
}
