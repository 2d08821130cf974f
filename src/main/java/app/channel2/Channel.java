/*
 * A channel record that is passed between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must stay in step, since a Parcel holds no field names and values
 * are matched only by position. The CREATOR rebuilds instances on the receiving side through the
 * Parcel constructor. toString prints a debug summary under its own labels.
 */
package app.channel2;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name to unparcel a Channel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public int numericId;
    public int logoPath;
    public long channelCode;
    public String crid;
    public String displayName;
    public String description;
    public String logoUrl;
    public String linkUri;
    public String logoName;
    public String type;
    public String title;
    public String extra;
    public String lcn;
    public String tifId;
    public String identifier;
    public String bannerLogoUrl;

    /**
     * None of the fields from member through packageName, nor live and pendingCount, are written
     * to the parcel, so after unparceling they hold null, false or 0.
     */
    public String member;
    public String onid;
    public String tsid;
    public String manuInputId;
    public String aitUrl;
    public String categoryIndex;
    public String packageName;

    public boolean live;
    public int pendingCount;

    public Channel() {
    }

    /**
     * The reads must follow exactly the order and types of writeToParcel: two ints, one long, then
     * fourteen strings; changing one side alone shifts every later value into the wrong field.
     */
    public Channel(Parcel parcel) {
        this.numericId = parcel.readInt();
        this.logoPath = parcel.readInt();
        this.channelCode = parcel.readLong();
        this.crid = parcel.readString();
        this.displayName = parcel.readString();
        this.description = parcel.readString();
        this.logoUrl = parcel.readString();
        this.linkUri = parcel.readString();
        this.logoName = parcel.readString();
        this.type = parcel.readString();
        this.title = parcel.readString();
        this.extra = parcel.readString();
        this.lcn = parcel.readString();
        this.tifId = parcel.readString();
        this.identifier = parcel.readString();
        // logoUrl is written twice in writeToParcel, so it is read twice here to keep positions
        // aligned, and this second read sets its final value.
        this.logoUrl = parcel.readString();
        this.bannerLogoUrl = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each field added here needs a matching read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.numericId);
        dest.writeInt(this.logoPath);
        dest.writeLong(this.channelCode);
        dest.writeString(this.crid);
        dest.writeString(this.displayName);
        dest.writeString(this.description);
        dest.writeString(this.logoUrl);
        dest.writeString(this.linkUri);
        dest.writeString(this.logoName);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.extra);
        dest.writeString(this.lcn);
        dest.writeString(this.tifId);
        dest.writeString(this.identifier);
        dest.writeString(this.logoUrl);
        dest.writeString(this.bannerLogoUrl);
    }

    @Override
    public String toString() {
        // The labels differ from the field names, for example Id prints numericId and channelId
        // prints channelCode, and several entries are fixed null, false or 0 values rather than
        // fields.
        return "FVPChannel{channelGroupId='" + null + '\''
                + ", channelOrdered=" + false
                + ", channelNumOfItem=" + 0
                + ", channelSynopsis='" + null + '\''
                + ", channelRelation=" + null
                + ", channelMember='" + this.member + '\''
                + ", Id=" + this.numericId
                + ", channelLogoPath=" + this.logoPath
                + ", channelId=" + this.channelCode
                + ", channelCRID='" + this.crid + '\''
                + ", channelName='" + this.displayName + '\''
                + ", channelDescription='" + this.description + '\''
                + ", channelLinkIntentUri='" + this.linkUri + '\''
                + ", channelLogoName='" + this.logoName + '\''
                + ", channelType='" + this.type + '\''
                + ", isBrowsable=" + false
                + ", isLive=" + this.live
                + ", channelPlayerName='" + null + '\''
                + ", channelTitle='" + this.title + '\''
                + ", channelLCN='" + this.lcn + '\''
                + ", channelONID='" + this.onid + '\''
                + ", channelIdentifier='" + this.identifier + '\''
                + ", channelLogoURL='" + this.logoUrl + '\''
                + ", channelBannerLogoURL='" + this.bannerLogoUrl + '\''
                + ", channelTIF_Id='" + this.tifId + '\''
                + ", channel_MANU_INPUT_ID='" + this.manuInputId + '\''
                + ", channelTSID='" + this.tsid + '\''
                + ", channelAITUrl='" + this.aitUrl + '\''
                + ", channelCategoryIndex='" + this.categoryIndex + '\''
                + ", channelPackageName='" + this.packageName + '\''
                + '}';
    }
}
