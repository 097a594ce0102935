/*
 * Callback pair: one call carries text, the other carries no data.
 */
package com.ralnevia.android;

public interface TextActionListener {

    void onActionText(String text);

    void onAction();
}
