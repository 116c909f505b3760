// Stands in for the Android support library's obfuscated class android.support.v4.view.g
// (MenuItemCompat's action-view helpers; no registry here serves it): hands on to the framework's
// MenuItem.setActionView. b(item) shows an indeterminate ProgressBar in the item, a(item) removes it.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    /** Hides the item's progress. */
    public static MenuItem a(final MenuItem item) {
        return item.setActionView(null);
    }

    /** Shows progress in place of the item (a MenuItem gives no Context: the application's is used). */
    public static MenuItem b(final MenuItem item) {
        return item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }
}
