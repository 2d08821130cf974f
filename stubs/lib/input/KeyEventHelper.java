// Stand-in for a bundled key-event helper that is not served under this name: LifecycleActivity
// only reads its static field so that the class is initialised.
package input;

import java.lang.reflect.Field;

public final class KeyEventHelper {
    public static Field reflectedField;
}
