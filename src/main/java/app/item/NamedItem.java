/*
 * Base for items that carry a name and a flag; the name is checked non-null at construction. The
 * expiry starts at -1, and owner starts null until assigned.
 */
package app.item;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.internal.concurrent.TaskQueue;

public abstract class NamedItem {
    public final String name;
    public final boolean flagged;
    public long expiry;
    public TaskQueue owner;

    public NamedItem(String str, boolean isSpecial) {
        // Throws at once if name is null, so toString never returns null.
        Intrinsics.checkNotNullParameter(str, "name");
        this.name = str;
        this.flagged = isSpecial;
        this.expiry = -1L;
    }

    public abstract long getDuration();

    @Override
    public String toString() {
        return this.name;
    }
}
