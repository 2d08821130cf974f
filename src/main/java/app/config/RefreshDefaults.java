package app.config;

import app.types.ChannelType;

import java.util.HashMap;
import java.util.Map;

/**
 * Default refresh period of a recommendation app, by package name, in milliseconds.
 */
public final class RefreshDefaults {
    public static final Map<String, Long> EPG_DEFAULT_REFRESH_DURATION = new HashMap<>();

    static {
        // 9 * 60 * 60 * 1000 = 32,400,000 ms for ON NOW, and 3,600,000 ms for explore. The L
        // suffix makes the final product a long.
        EPG_DEFAULT_REFRESH_DURATION.put(ChannelType.ON_NOW.getPackageName(), 9 * 60 * 60 * 1000L);
        EPG_DEFAULT_REFRESH_DURATION.put(ChannelType.FVP_EXPLORE.getPackageName(), 60 * 60 * 1000L);
    }
}
