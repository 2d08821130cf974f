/*
 * An item whose getDuration runs the supplied function for its side effect, discards the result,
 * and always reports -1.
 */
package app.item;

import kotlin.jvm.functions.Function0;

public final class DelegatingItem extends NamedItem {
    public final Function0<?> source;

    public DelegatingItem(Function0<?> delegateTo, String label, boolean isMuted, String name, boolean isDefault) {
        super(name, isDefault);
        this.source = delegateTo;
    }

    @Override
    public long getDuration() {
        this.source.invoke();
        return -1L;
    }
}
