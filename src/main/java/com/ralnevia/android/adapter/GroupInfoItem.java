package com.ralnevia.android.adapter;

import com.ralnevia.android.nano.RemarkProtos;

/**
 * One cell of the chat members grid (GroupInfoView): a member, or the footer cell that adds
 * people (person null).
 */
public class GroupInfoItem {
    /**
     * null marks the footer, so fromPerson(null) would also make a footer.
     */
    private final RemarkProtos.Person person;

    private GroupInfoItem(RemarkProtos.Person person) {
        this.person = person;
    }

    public static GroupInfoItem fromPerson(RemarkProtos.Person person) {
        return new GroupInfoItem(person);
    }

    public static GroupInfoItem createFooterItem() {
        return new GroupInfoItem(null);
    }

    public RemarkProtos.Person getPerson() {
        return person;
    }

    public boolean isFooter() {
        return person == null;
    }
}
