package com.ralnevia.android.meta;

/**
 * Base of the items shown in the app's lists.
 */
public abstract class BaseListItem {
}
