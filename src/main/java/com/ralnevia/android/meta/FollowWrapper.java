package com.ralnevia.android.meta;

import com.ralnevia.android.nano.RemarkProtos;

/**
 * A row of the followers list: a person and whether that person follows the current user.
 */
public class FollowWrapper {

    public final RemarkProtos.Person person;
    public final boolean followed;

    /**
     * The constructor is private, so every wrapper comes from a factory. createFollowed is the
     * only one, so followed is always true.
     */
    private FollowWrapper(RemarkProtos.Person person, boolean followed) {
        this.person = person;
        this.followed = followed;
    }

    /** A person who follows the current user. */
    public static FollowWrapper createFollowed(RemarkProtos.Person person) {
        return new FollowWrapper(person, true);
    }
}
