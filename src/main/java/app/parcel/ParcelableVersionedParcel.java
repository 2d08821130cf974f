package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Each field is written as a size int, the field id, then the value. The size counts from the size
 * int to the field's end.
 */
public class ParcelableVersionedParcel extends r.a_2 {

	public final SparseIntArray mObjectOffsets = new SparseIntArray();
	public int mCurrentField = -1;
	public int mCurrentOffset = 0;
	public int mFieldId = -1;
	public final Parcel mParcel;
	public final int mStart;
	public final int mParcelEnd;
	public final String prefix;

	@Override
	public void p(int fieldId) {
		// Closes the previous field first, so its size is patched before the new placeholder is
		// recorded.
		a();
		mCurrentField = fieldId;
		mObjectOffsets.put(fieldId, this.mParcel.dataPosition());
		this.mParcel.writeInt(0);
		this.mParcel.writeInt(fieldId);
	}

	public ParcelableVersionedParcel(Parcel parcel) {
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
	}

	public ParcelableVersionedParcel(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
		super(readCache, writeCache, parcelizerCache);
		mParcel = parcel;
		mStart = start;
		mParcelEnd = end;
		mCurrentOffset = mStart;
		this.prefix = prefix;
	}

	// Writes the size of the current field into the placeholder written when it was started
	@Override
	public void a() {
		// Starts at -1, so nothing is closed before the first field.
		if (mCurrentField < 0) {
			return;
		}
		int position = mObjectOffsets.get(mCurrentField);
		int endPosition = mParcel.dataPosition();
		mParcel.setDataPosition(position);
		// With the placeholder at 100 and the end at 140, this writes 40, which includes the 8
		// header bytes.
		mParcel.writeInt(endPosition - position);
		mParcel.setDataPosition(endPosition);
	}

	@Override
	public r.a_2 b() {
		// The child starts at the current position. It ends at mCurrentOffset, or at the parcel
		// end if no field header has been read yet.
		return new ParcelableVersionedParcel(mParcel, mParcel.dataPosition(), mCurrentOffset == mStart ? mParcelEnd : mCurrentOffset, prefix + "  ", a, b, c);
	}

	@Override
	public boolean f() {
		return mParcel.readInt() != 0;
	}

	@Override
	public byte[] g() {
		int length = mParcel.readInt();
		// A length of -1 marks a null array, matching what r() writes.
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		mParcel.readByteArray(bytes);
		return bytes;
	}

	@Override
	public CharSequence h() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(mParcel);
	}

	// Skips forward field by field until the requested id is reached or passed
	@Override
	public boolean i(int fieldId) {
		// On success the parcel position sits just after the field id, where the value starts.
		while (mCurrentOffset < mParcelEnd) {
			if (mFieldId == fieldId) {
				return true;
			}
			if (String.valueOf(mFieldId).compareTo(String.valueOf(fieldId)) > 0) {
				return false;
			}

			mParcel.setDataPosition(mCurrentOffset);
			int size = mParcel.readInt();
			mFieldId = mParcel.readInt();
			mCurrentOffset += size;
		}
		return mFieldId == fieldId;
	}

	@Override
	public int j() {
		return mParcel.readInt();
	}

	@Override
	public <T extends Parcelable> T l() {
		return mParcel.readParcelable(ParcelableVersionedParcel.class.getClassLoader());
	}

	@Override
	public String n() {
		return mParcel.readString();
	}

	@Override
	public void q(boolean val) {
		// Stored as an int, and f() reads any nonzero value as true.
		mParcel.writeInt(val ? 1 : 0);
	}

	@Override
	public void r(byte[] bytes) {
		if (bytes != null) {
			mParcel.writeInt(bytes.length);
			mParcel.writeByteArray(bytes);
		} else {
			mParcel.writeInt(-1);
		}
	}

	@Override
	public void s(CharSequence charSequence) {
		TextUtils.writeToParcel(charSequence, mParcel, 0);
	}

	@Override
	public void t(int val) {
		mParcel.writeInt(val);
	}

	@Override
	public void u(Parcelable p) {
		mParcel.writeParcelable(p, 0);
	}

	@Override
	public void v(String val) {
		mParcel.writeString(val);
	}
}
