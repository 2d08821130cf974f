package app.channel2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One programme of a channel, as the parser builds it, the database stores it and the wrapper
 * services receive it.
 */
public class Content implements Parcelable {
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
    public boolean onDemand;
    public String subtitleType;
    public String audioType;
    public String signType;
    public String duration;
    public boolean broadcast;
    public boolean scheduled;
    public String channelIconUrl;
    public int source;
    public String startTime;
    public String channelServiceUrl;
    public String channelGroupId;
    public String channelName;
    public String channelServiceDescription;
    public String availabilityEnd;
    public String programUrl;
    public String auxiliaryUrl;
    public String bannerLogoUrl;
    public long endTime;
    public String lcn;
    public String tifId;
    public String displayName;
    public String channelNumber;
    public String description;
    public boolean isOffline;

    public Content() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Content(Parcel parcel) {
        String[] s = parcel.createStringArray();
        title = s[0];
        secondaryTitle = s[1];
        crid = s[2];
        synopsis = s[3];
        genre = s[4];
        imageUrl = s[5];
        rating = s[6];
        serviceId = s[7];
        subtitleType = s[8];
        audioType = s[9];
        signType = s[10];
        duration = s[11];
        channelIconUrl = s[12];
        startTime = s[13];
        channelServiceUrl = s[14];
        channelGroupId = s[15];
        channelName = s[16];
        channelServiceDescription = s[17];
        availabilityEnd = s[18];
        programUrl = s[19];
        auxiliaryUrl = s[20];
        bannerLogoUrl = s[21];
        lcn = s[22];
        tifId = s[23];
        displayName = s[24];
        channelNumber = s[25];
        description = s[26];
        boolean[] flags = parcel.createBooleanArray();
        onDemand = flags[0];
        broadcast = flags[1];
        scheduled = flags[2];
        isOffline = flags[3];
        source = parcel.readInt();
        endTime = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{title, secondaryTitle, crid, synopsis, genre, imageUrl,
                rating, serviceId, subtitleType, audioType, signType, duration, channelIconUrl,
                startTime, channelServiceUrl, channelGroupId, channelName, channelServiceDescription,
                availabilityEnd, programUrl, auxiliaryUrl, bannerLogoUrl, lcn, tifId, displayName,
                channelNumber, description});
        dest.writeBooleanArray(new boolean[]{onDemand, broadcast, scheduled, isOffline});
        dest.writeInt(source);
        dest.writeLong(endTime);
    }
}
