// Stands in for the Android support library class android.support.v4.content.ContextCompat
// (no registry here serves it): hands on to the framework's own Context methods.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * This always makes the API 26 call, unlike the library, which uses startService below it.
     */
    public static void startForegroundService(final Context context, final Intent intent) {
        context.startForegroundService(intent);
    }
}
