/*
 * Gives chat list items a shared selected flag, which subclasses such as Chat read and parcel
 * directly.
 */
package com.ralnevia.android.meta;

public abstract class ChatBase {
    protected boolean selected;
}
