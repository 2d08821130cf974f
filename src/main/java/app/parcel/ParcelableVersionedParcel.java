/*
 * Adapts VersionedParcel to an Android Parcel by storing each field as a block made of a size int,
 * a field id int and the field's data. On write, setOutputField reserves the block header and
 * closeField later fills in its size, and setOutputField closes the previous field itself before
 * starting a new one. On read, readField walks these headers from mCurrentOffset to reach the
 * wanted block. The value readers and writers work directly at the Parcel's current position, and
 * sub-parcels share the same Parcel and reflection caches.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class ParcelableVersionedParcel extends VersionedParcel {

	/**
	 * Maps each field id to the position of its size placeholder, so closeField can go back and
	 * fill it in.
	 */
	public final SparseIntArray mObjectOffsets = new SparseIntArray();
	/**
	 * Id of the field being written, or -1 before the first setOutputField, in which case
	 * closeField does nothing.
	 */
	public int mCurrentField = -1;
	/**
	 * While reading, the position of the next field header to inspect; it starts at mStart.
	 */
	public int mCurrentOffset = 0;
	/**
	 * Id from the last header readField read, or -1 before any.
	 */
	public int mFieldId = -1;
	public final Parcel mParcel;
	public final int mStart;
	/**
	 * readField stops scanning once mCurrentOffset reaches this position.
	 */
	public final int mParcelEnd;
	public final String prefix;

	@Override
	public void setOutputField(int fieldId) {
		closeField();
		mCurrentField = fieldId;
		mObjectOffsets.put(fieldId, this.mParcel.dataPosition());
		this.mParcel.writeInt(0);
		this.mParcel.writeInt(fieldId);
	}

	public ParcelableVersionedParcel(Parcel parcel) {
		// Starts at the Parcel's current position, bounds reads by its data size, and begins with
		// empty caches and an empty prefix.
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
	public void closeField() {
		if (mCurrentField < 0) {
			return;
		}
		// The size is measured from the placeholder, so it includes the 8-byte header: a field
		// that starts at 100 and ends at 120 stores 20, which readField adds to reach the next
		// header.
		int position = mObjectOffsets.get(mCurrentField);
		int endPosition = mParcel.dataPosition();
		mParcel.setDataPosition(position);
		mParcel.writeInt(endPosition - position);
		// Restores the end position so that later writes append after the field instead of
		// overwriting it.
		mParcel.setDataPosition(endPosition);
	}

	@Override
	public VersionedParcel createSubParcel() {
		// The child starts at the current position and ends where the field being read ends, which
		// is mCurrentOffset after readField advanced it, or at this parcel's end if no field has
		// been read yet.
		return new ParcelableVersionedParcel(mParcel, mParcel.dataPosition(), mCurrentOffset == mStart ? mParcelEnd : mCurrentOffset, prefix + "  ", mReadCache, mWriteCache, mParcelizerCache);
	}

	@Override
	public boolean readBoolean() {
		return mParcel.readInt() != 0;
	}

	@Override
	public byte[] readByteArray() {
		int length = mParcel.readInt();
		// A length of -1 marks a null array, matching what writeByteArray writes.
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		mParcel.readByteArray(bytes);
		return bytes;
	}

	@Override
	public CharSequence readCharSequence() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(mParcel);
	}

	// Skips forward field by field until the requested id is reached or passed
	@Override
	public boolean readField(int fieldId) {
		while (mCurrentOffset < mParcelEnd) {
			if (mFieldId == fieldId) {
				return true;
			}
			// Ids are compared by their decimal strings, so the scan stops once the last seen id
			// sorts after the wanted one as text.
			if (String.valueOf(mFieldId).compareTo(String.valueOf(fieldId)) > 0) {
				return false;
			}

			// Reads the next header and moves mCurrentOffset past the whole block, leaving the
			// Parcel positioned just after the header at the field's data.
			mParcel.setDataPosition(mCurrentOffset);
			int size = mParcel.readInt();
			mFieldId = mParcel.readInt();
			mCurrentOffset += size;
		}
		// Once all blocks up to the end have been scanned, the result is true only if the last
		// header read matched.
		return mFieldId == fieldId;
	}

	@Override
	public int readInt() {
		return mParcel.readInt();
	}

	@Override
	public <T extends Parcelable> T readParcelable() {
		// The stored Parcelable's class is resolved with this class's class loader.
		return mParcel.readParcelable(ParcelableVersionedParcel.class.getClassLoader());
	}

	@Override
	public String readString() {
		return mParcel.readString();
	}

	@Override
	public void writeBoolean(boolean val) {
		// Stored as an int, and readBoolean reads any nonzero value as true.
		mParcel.writeInt(val ? 1 : 0);
	}

	@Override
	public void writeByteArray(byte[] bytes) {
		if (bytes != null) {
			// Parcel.writeByteArray records its own length as well, and readByteArray uses this
			// outer length to size the buffer that the inner copy must match.
			mParcel.writeInt(bytes.length);
			mParcel.writeByteArray(bytes);
		} else {
			mParcel.writeInt(-1);
		}
	}

	@Override
	public void writeCharSequence(CharSequence charSequence) {
		TextUtils.writeToParcel(charSequence, mParcel, 0);
	}

	@Override
	public void writeInt(int val) {
		mParcel.writeInt(val);
	}

	@Override
	public void writeParcelable(Parcelable p) {
		mParcel.writeParcelable(p, 0);
	}

	@Override
	public void writeString(String val) {
		mParcel.writeString(val);
	}

	@Override
	public void writeByteArray(byte[] bytes, int offset, int len) {
		if (bytes != null) {
			// Only len bytes starting at offset are written, so the prefix is len and not
			// bytes.length.
			mParcel.writeInt(len);
			mParcel.writeByteArray(bytes, offset, len);
		} else {
			mParcel.writeInt(-1);
		}
	}

	@Override
	public void writeLong(long val) {
		mParcel.writeLong(val);
	}

	@Override
	public void writeFloat(float val) {
		mParcel.writeFloat(val);
	}

	@Override
	public void writeDouble(double val) {
		mParcel.writeDouble(val);
	}

	@Override
	public void writeStrongBinder(IBinder val) {
		mParcel.writeStrongBinder(val);
	}

	@Override
	public void writeStrongInterface(IInterface val) {
		mParcel.writeStrongInterface(val);
	}

	@Override
	public void writeBundle(Bundle val) {
		mParcel.writeBundle(val);
	}

	@Override
	public long readLong() {
		return mParcel.readLong();
	}

	@Override
	public float readFloat() {
		return mParcel.readFloat();
	}

	@Override
	public double readDouble() {
		return mParcel.readDouble();
	}

	@Override
	public IBinder readStrongBinder() {
		return mParcel.readStrongBinder();
	}

	@Override
	public Bundle readBundle() {
		// The Bundle is given this class's class loader for resolving its contents later.
		return mParcel.readBundle(ParcelableVersionedParcel.class.getClassLoader());
	}
}
