package app.types;

/**
 * The two recommendation apps that the client treats apart from the others: ON NOW (app CRID
 * crid://ixnera.co.uk/application/onnow/app) and the explore app
 * (crid://ixnera.co.uk/application/ondemand/app).
 */
public enum ChannelType {
    /**
     * These package names are the keys of RefreshDefaults.EPG_DEFAULT_REFRESH_DURATION.
     */
    ON_NOW("uk.co.ixnera.onnow"),
    FVP_EXPLORE("uk.co.ixnera.explore");

    public final String packageName;

    ChannelType(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
