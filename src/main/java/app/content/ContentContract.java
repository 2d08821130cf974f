package app.content;

import android.net.Uri;

/**
 * The virtual network ids, typed odvnid when on-demand networks apply.
 */
public final class ContentContract {
    /**
     * Each row carries a vnid and its type, read through these projection names.
     */
    public static final Uri uri = Uri.parse("content://uk.co.ixnera.nids/odv");
    public static final String[] columns = {"vnid", "type"};
}
