/*
 * Carries one programme's metadata between processes as a Parcelable. The Parcel constructor and
 * writeToParcel must keep exactly the same field sequence: the 27 strings first, then the four
 * booleans encoded as ints, then source and finally endTime. Any field added must go into both at
 * the same position, or every value after it is read from the wrong slot. Besides travelling by
 * Parcel, instances are filled from and turned into guide database rows by EpgConverter.
 */
package app.channel2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One programme of a channel, as the parser builds it, the database stores it and the wrapper
 * services receive it.
 */
public class Content implements Parcelable {
    /**
     * Android finds this static field by its name CREATOR to rebuild a Content on the receiving
     * side; createFromParcel defers to the Parcel constructor and newArray supplies typed arrays
     * for parcelled lists.
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        public Content createFromParcel(Parcel source) {
            return new Content(source);
        }

        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    public String title;
    public String secondaryTitle;
    public String crid;
    public String synopsis;
    public String genre;
    public String imageUrl;
    public String rating;
    public String serviceId;
    /**
     * Stored in the database as the text "true" or "false" under CONTENT_TYPE and read back with
     * Boolean.parseBoolean, so any other stored text comes back as false.
     */
    public boolean onDemand;
    public String subtitleType;
    public String audioType;
    public String signType;
    public String duration;
    /**
     * Kept in the database column CONTENT_LIVE in the same "true"/"false" text form as onDemand.
     */
    public boolean broadcast;
    public boolean scheduled;
    public String channelIconUrl;
    public int source;
    /**
     * Kept as text, not parsed; together with crid it makes the UNIQUE_VALUE key of a database
     * row, for example crid "c1" and start "10:00" give "c110:00".
     */
    public String startTime;
    public String channelServiceUrl;
    public String channelGroupId;
    public String channelName;
    public String channelServiceDescription;
    public String availabilityEnd;
    public String programUrl;
    public String auxiliaryUrl;
    public String bannerLogoUrl;
    /**
     * Epoch-style long that is parcelled but is not among the columns EpgConverter writes or
     * reads.
     */
    public long endTime;
    public String lcn;
    public String tifId;
    public String displayName;
    public String channelNumber;
    public String description;
    public boolean isOffline;

    /**
     * Leaves every field null, false or 0; EpgConverter fills it column by column from a cursor.
     */
    public Content() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Content(Parcel parcel) {
        // The strings are read in the same sequence writeToParcel writes them.
        this.title = parcel.readString();
        this.secondaryTitle = parcel.readString();
        this.crid = parcel.readString();
        this.synopsis = parcel.readString();
        this.genre = parcel.readString();
        this.imageUrl = parcel.readString();
        this.rating = parcel.readString();
        this.serviceId = parcel.readString();
        this.subtitleType = parcel.readString();
        this.audioType = parcel.readString();
        this.signType = parcel.readString();
        this.duration = parcel.readString();
        this.channelIconUrl = parcel.readString();
        this.startTime = parcel.readString();
        this.channelServiceUrl = parcel.readString();
        this.channelGroupId = parcel.readString();
        this.channelName = parcel.readString();
        this.channelServiceDescription = parcel.readString();
        this.availabilityEnd = parcel.readString();
        this.programUrl = parcel.readString();
        this.auxiliaryUrl = parcel.readString();
        this.bannerLogoUrl = parcel.readString();
        this.lcn = parcel.readString();
        this.tifId = parcel.readString();
        this.displayName = parcel.readString();
        this.channelNumber = parcel.readString();
        this.description = parcel.readString();
        // Any non-zero int counts as true, matching the 1/0 that writeToParcel writes.
        this.onDemand = parcel.readInt() != 0;
        this.broadcast = parcel.readInt() != 0;
        this.scheduled = parcel.readInt() != 0;
        this.isOffline = parcel.readInt() != 0;
        // source and endTime close the record; a long must be read with readLong to stay aligned.
        this.source = parcel.readInt();
        this.endTime = parcel.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written as a null marker, and readString returns it as null on the
        // other side.
        dest.writeString(this.title);
        dest.writeString(this.secondaryTitle);
        dest.writeString(this.crid);
        dest.writeString(this.synopsis);
        dest.writeString(this.genre);
        dest.writeString(this.imageUrl);
        dest.writeString(this.rating);
        dest.writeString(this.serviceId);
        dest.writeString(this.subtitleType);
        dest.writeString(this.audioType);
        dest.writeString(this.signType);
        dest.writeString(this.duration);
        dest.writeString(this.channelIconUrl);
        dest.writeString(this.startTime);
        dest.writeString(this.channelServiceUrl);
        dest.writeString(this.channelGroupId);
        dest.writeString(this.channelName);
        dest.writeString(this.channelServiceDescription);
        dest.writeString(this.availabilityEnd);
        dest.writeString(this.programUrl);
        dest.writeString(this.auxiliaryUrl);
        dest.writeString(this.bannerLogoUrl);
        dest.writeString(this.lcn);
        dest.writeString(this.tifId);
        dest.writeString(this.displayName);
        dest.writeString(this.channelNumber);
        dest.writeString(this.description);
        // Booleans go as ints, 1 for true and 0 for false, because the constructor reads them with
        // readInt.
        dest.writeInt(this.onDemand ? 1 : 0);
        dest.writeInt(this.broadcast ? 1 : 0);
        dest.writeInt(this.scheduled ? 1 : 0);
        dest.writeInt(this.isOffline ? 1 : 0);
        dest.writeInt(this.source);
        dest.writeLong(this.endTime);
    }
}
