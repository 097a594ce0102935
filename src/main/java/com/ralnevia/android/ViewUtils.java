package com.ralnevia.android;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * View hierarchy helpers.
 */
public class ViewUtils {

    /**
     * Every descendant of the group (not the group itself) that is an instance of the type, in
     * depth-first order, parents before their children.
     */
    public static <T> List<T> findViewsOfType(ViewGroup group, final Class<T> type) {
        final List<T> views = new ArrayList<>();
        // isInstance also accepts subclasses, and the cast after it cannot fail.
        ViewTreeWalker.create(new ViewTreeWalker.ViewProcessor() {
            @Override
            public void process(View view) {
                if (type.isInstance(view)) {
                    views.add(type.cast(view));
                }
            }
        }).walk(group);
        // Empty when no descendant matches.
        return views;
    }
}
