package app.channel2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import app.ui.LifecycleActivity;

/**
 * Simple logging utility that wraps android.util.Log with tagged output.
 */
public class AppLogger {

    public Context appContext;

    public AppLogger(Context context) {
        // Keeps the application context rather than the passed one, so the logger does not hold an
        // activity.
        this.appContext = context.getApplicationContext();

        // Any activity passed in is expected to be a LifecycleActivity.
        if (context instanceof Activity) {
            // An activity that is not a LifecycleActivity fails here with ClassCastException.
            LifecycleActivity activity = (LifecycleActivity) context;
        }
    }

    /**
     * Log a message at the given priority level.
     */
    public void log(int priority, String message) {
        // Verbose, debug and warn messages are dropped.
        if (priority > 3 && priority != 5) {
            String[] pkgParts = appContext.getPackageName().split("\\.");
            // The last dot-separated part of the package name becomes the padded tag, e.g.
            // "com.example.tv" gives "tv".
            String tag = pkgParts[pkgParts.length - 1];
            if (priority == 2 || priority == 3) {
                priority = 4;
            }
            Log.println(priority, "FVPAPP_V2.1.6-854504a",
                    String.format("%-15s: %s", tag, message));
        }
    }

    public void logThrowable(int priority, String message, Throwable throwable) {
        // Same filtering as log, so a throwable at a dropped priority is lost too.
        log(priority, message + "\n" + Log.getStackTraceString(throwable));
    }
}
