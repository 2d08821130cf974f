// Stand-in for the versioned-parcel base class of a bundled AndroidX library that is not served
// under this name: only the constructor, caches and abstract hooks that ParcelableVersionedParcel uses.
package r;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

public abstract class a_2 {
    public final ArrayMap<String, Method> a;
    public final ArrayMap<String, Method> b;
    public final ArrayMap<String, Class> c;

    public a_2(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
        this.a = readCache;
        this.b = writeCache;
        this.c = parcelizerCache;
    }

    /** Closes the current field. */
    public abstract void a();

    /** A child parcel over the current field. */
    public abstract a_2 b();

    public abstract boolean f();

    public abstract byte[] g();

    public abstract CharSequence h();

    /** Moves to the field with this id; false when it is absent. */
    public abstract boolean i(int fieldId);

    public abstract int j();

    public abstract <T extends Parcelable> T l();

    public abstract String n();

    /** Starts the field with this id. */
    public abstract void p(int fieldId);

    public abstract void q(boolean val);

    public abstract void r(byte[] bytes);

    public abstract void s(CharSequence charSequence);

    public abstract void t(int val);

    public abstract void u(Parcelable p);

    public abstract void v(String val);
}
