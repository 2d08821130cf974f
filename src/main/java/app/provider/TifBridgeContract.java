package app.provider;

import android.net.Uri;

/**
 * The TV input channels that the TIF bridge exposes.
 */
public final class TifBridgeContract {
    public static final Uri CONTENT_URI = Uri.parse("content://uk.co.ixnera.tifbridge/channels");
    /**
     * EpgConverter.cursorToTifChannels reads exactly these columns by name.
     */
    public static final String[] PROJECTION = {"_id", "display_number", "display_name", "service_id", "original_network_id"};
}
