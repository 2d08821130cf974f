package app.content;

import android.net.Uri;

/**
 * The network ids of the tuned networks.
 */
public final class NidContract {
    /**
     * Rows are queried with this single-column projection.
     */
    public static final Uri uri = Uri.parse("content://uk.co.ixnera.nids/nid");
    public static final String[] columns = {"nid"};
}
