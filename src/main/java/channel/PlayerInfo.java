/*
 * A Parcelable holding a URL and an id. CREATOR reads url and then id in the same order
 * writeToParcel writes them. Null strings pass through as null.
 */
package channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The player of an app: the URL of its AIT and an id.
 */
public class PlayerInfo implements Parcelable {
    public static final Parcelable.Creator<PlayerInfo> CREATOR = new Parcelable.Creator<PlayerInfo>() {
        public PlayerInfo createFromParcel(Parcel source) {
            // Builds the object with the default constructor and sets both fields directly, since
            // the class has no Parcel constructor.
            PlayerInfo info = new PlayerInfo();
            info.url = source.readString();
            info.id = source.readString();
            return info;
        }

        public PlayerInfo[] newArray(int size) {
            return new PlayerInfo[size];
        }
    };

    public String url;
    public String id;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(id);
    }
}
