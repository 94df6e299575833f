package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's ActionBar (not served here): hides the platform action bar
 * of its activity, if it has one.
 */
public class ActionBar {

    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void hide() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }
}
