package com.ralnevia.android.listener;

/**
 * Told when the user starts working on an editable overlay; the argument names the kind of edit
 * (ScaleEditText reports 1 for a touch on its text).
 */
public interface ViewEditListener {
    /**
     * Each calling view picks its own editType code; ScaleEditText uses 1.
     */
    void onEdit(int editType);
}
