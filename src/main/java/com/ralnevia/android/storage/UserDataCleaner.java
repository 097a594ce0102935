package com.ralnevia.android.storage;

import com.ralnevia.android.ExcludedPersonChecker;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.ArrayList;
import java.util.List;

/**
 * Cleans lists of people read from the local database before they are shown.
 */
public class UserDataCleaner {

    /**
     * The friends among the persons, without the excluded accounts (ExcludedPersonChecker); null
     * gives an empty list.
     */
    public static List<RemarkProtos.Person> clean(RemarkProtos.Person[] persons) {
        List<RemarkProtos.Person> cleaned = new ArrayList<>();
        if (persons != null) {
            for (RemarkProtos.Person person : persons) {
                // Keeps the input order. Non-friends are dropped before the exclusion check, so
                // that check runs only on friends.
                if (person.isFriend && !ExcludedPersonChecker.isExcludedPerson(person)) {
                    cleaned.add(person);
                }
            }
        }
        return cleaned;
    }
}
