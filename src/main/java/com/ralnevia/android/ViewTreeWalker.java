/*
 * Visits every descendant of a ViewGroup depth first and hands each one to the ViewProcessor given
 * at creation; the group passed to walk is not itself processed.
 */
package com.ralnevia.android;

import android.view.View;
import android.view.ViewGroup;

public class ViewTreeWalker {
    private final ViewProcessor processor;

    // Processes the View found.
    public interface ViewProcessor {
        void process(View view);
    }

    private ViewTreeWalker(ViewProcessor processor) {
        this.processor = processor;
    }

    public static ViewTreeWalker create(ViewProcessor processor) {
        return new ViewTreeWalker(processor);
    }

    public void walk(ViewGroup vg) {
        int nChild = vg.getChildCount();
        for (int i=0; i<nChild; i++) {
            View view = vg.getChildAt(i);
            // A group is processed before its own children.
            processor.process(view);
            if (view instanceof ViewGroup) {
                walk((ViewGroup) view);
            }
        }
    }
}
