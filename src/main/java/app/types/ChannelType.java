package app.types;

/**
 * The two recommendation apps that the client treats apart from the others.
 */
public enum ChannelType {
    ON_NOW("uk.co.ixnera.onnow", "crid://ixnera.co.uk/application/onnow/app"),
    FVP_EXPLORE("uk.co.ixnera.explore", "crid://ixnera.co.uk/application/ondemand/app");

    public final String packageName;
    public final String appCrid;

    ChannelType(String packageName, String appCrid) {
        this.packageName = packageName;
        this.appCrid = appCrid;
    }

    public String getPackageName() {
        return packageName;
    }
}
