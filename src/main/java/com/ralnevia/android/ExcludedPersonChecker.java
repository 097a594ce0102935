package com.ralnevia.android;

import com.ralnevia.android.nano.RemarkProtos;

public class ExcludedPersonChecker {

    /**
     * Person ids that are treated as excluded.
     */
    private final static long[] excludedIds = {1};

    /**
     * A null person is never excluded.
     */
    public static boolean isExcludedPerson(RemarkProtos.Person person){

        // true when the person's id is one of the excluded ids
        if(person != null){
            for (long id: excludedIds) {
                if(person.id == id){
                    return true;
                }
            }
        }
        return false;
    }

}
