/*
 * Sparse table of ten int settings: bit i of flags marks slot i as set, set ignores ids outside
 * 0–9, and merge copies only the other table's set slots.
 */
package stream.control;

public final class Settings {
    public final int[] values = new int[10];
    public int flags;

    public final void merge(Settings settings) {
        for (int i = 0; i < 10; i++) {
            if (((1 << i) & settings.flags) != 0) {
                set(i, settings.values[i]);
            }
        }
    }

    public final Settings set(int id, int value) {
        if (!(id >= 0 && id < this.values.length)) {
            return this;
        }
        this.flags = (1 << id) | this.flags;
        this.values[id] = value;
        return this;
    }

    public final int getWindowSize() {
        // 128 is bit 7, so slot 7 is returned once set, else 65535.
        if ((this.flags & 128) != 0) {
            return this.values[7];
        }
        return 65535;
    }
}
