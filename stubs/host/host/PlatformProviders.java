// Stand-in for the platform's content providers (auth config, app config, ODV nids, nids, TIF
// bridge): keeps the rows it is given for each content URI and answers queries with them.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformProviders extends ContentProvider {
    final Map<Uri, List<ContentValues>> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the ContentProvider contract, selection and sort order are ignored: every row
        // inserted under this exact URI returns, in insertion order.
        List<ContentValues> table = rows.getOrDefault(uri, new ArrayList<>());
        if (projection == null) {
            projection = table.isEmpty() ? new String[0] : table.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : table) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.computeIfAbsent(uri, k -> new ArrayList<>()).add(values);
        return uri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection is ignored here too: all rows of the URI go.
        List<ContentValues> removed = rows.remove(uri);
        return removed == null ? 0 : removed.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("rows are inserted or deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
