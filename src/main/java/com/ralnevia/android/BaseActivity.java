package com.ralnevia.android;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

/**
 * A MainActivity2 with a toolbar (the layout's R.id.toolbar) as its action bar and up navigation.
 * Up goes to the activity that getParentActivityName names, or else closes the screen.
 */
public abstract class BaseActivity extends MainActivity2 {

    /**
     * Built by getSupportParentActivityIntent and then kept; null until first asked for.
     */
    private Intent parentIntent;

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar keeps the theme's own action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void setupHomeButton() {
        enableHomeButton();
    }

    /**
     * The simple class name of the up target, in the app's package; null for none.
     */
    public String getParentActivityName() {
        return null;
    }

    /**
     * Built once, so that a subclass may change the target before going up.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        if (parentIntent == null) {
            String name = getParentActivityName();
            // With a name, the target is that class in com.ralnevia.android, e.g.
            // "FavoriteActivity" gives com.ralnevia.android.FavoriteActivity. Without one, the
            // parent declared in the manifest is used.
            parentIntent = name != null
                    ? new Intent().setClassName(this, "com.ralnevia.android." + name)
                    : super.getSupportParentActivityIntent();
        }
        return parentIntent;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // super gives false when there is no up target, and the screen then just closes; true
        // always reports the event handled.
        if (!super.onSupportNavigateUp()) {
            finish();
        }
        return true;
    }
}
