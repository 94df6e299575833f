package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity (not served here): a platform Activity
 * whose support action bar works on the platform one.
 */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return new ActionBar(this);
    }
}
