package com.ralnevia.android.listener;

import com.ralnevia.android.nano.RemarkProtos;

/**
 * Told of each reaction left on a remark while it is on screen.
 */
public interface ReactionListener {
    /**
     * Called once for each reaction added, with that reaction.
     */
    void addReaction(RemarkProtos.Reaction reaction);
}
