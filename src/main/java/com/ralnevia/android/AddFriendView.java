/*
 * Screen callbacks the add-friend presenter uses for progress, errors and a found person.
 */
package com.ralnevia.android;

import com.ralnevia.android.nano.RemarkProtos;

public interface AddFriendView {

    void showProgress();
    void hideProgress();
    void showError(String message);
    void onPersonFound(RemarkProtos.Person person);
}
