package app.config;

import android.net.Uri;

/**
 * The signing app: its package and service action.
 */
public final class AppConfigContract {
    /**
     * The rows are read through these column names, so they must match the provider.
     */
    public static final Uri contentUri = Uri.parse("content://uk.co.ixnera.config/app");
    public static final String[] projection = {"application", "clazz"};
}
