package app.config;

import android.net.Uri;

/**
 * The auth settings of the platform.
 */
public final class AuthConfigContract {
    /**
     * UserAgentBuilder reads the user_agent column of these rows by this name.
     */
    public static final Uri contentUri = Uri.parse("content://uk.co.ixnera.config/auth");
    public static final String[] projection = {"auth_url", "user_agent", "hbbtv_version"};
}
