package com.ralnevia.android;

/**
 * A badge the app shows once until it is seen; its state is kept in the main table under its key.
 */
public enum Badge {
    /** The own profile, marked seen when the user opens it. */
    BADGE_ME("badge_me");

    /**
     * The seen state is stored under this key, so renaming it loses state already saved.
     */
    private final String key;

    Badge(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
