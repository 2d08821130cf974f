/*
 * Decides whether an HbbTV AIT template fetched from an auxiliary URL suits the device.
 * isTemplateValid checks the URL syntax, reads the device HbbTV version label through
 * ChannelContentLoader, downloads the template with PullClient, then calls parseTemplateVersion
 * and getOtherApp. Both of those convert the XML to a JsonObject and walk the same
 * ServiceDiscovery, ApplicationDiscovery, ApplicationList, Application, applicationDescriptor
 * path. The template passes when its OtherApp type is the HbbTV XHTML type and its mhpVersion is
 * not above the device version. Failures give false, except a missing device label, which gives
 * true.
 */
package app.recommendation;

import android.util.Log;

import app.channel.ChannelContentLoader;
import app.channel2.AppLogger;
import app.channel2.TrackSelection;
import app.json.JsonException;
import app.xml.JsonObject;
import app.xml.XmlParser;
import epg.tva.ApiResponse;
import epg.tva.PullClient;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to check if AIT Template is valid.
 */
public final class AitTemplateValidator {

    public AppLogger context;
    /**
     * Supplies the device HbbTV settings whose label holds the version string compared below.
     */
    public ChannelContentLoader channelHelper;

    public AitTemplateValidator(AppLogger context) {
        this.context = context;
        this.channelHelper = new ChannelContentLoader(context);
    }

    /**
     * Element names of the path walked after the XML is converted; the prefixed names are used as
     * object keys.
     */
    public final String serviceDiscoveryTag = "mhp:ServiceDiscovery";
    public final String applicationDiscoveryTag = "mhp:ApplicationDiscovery";
    public final String applicationListTag = "mhp:ApplicationList";
    public final String applicationTag = "mhp:Application";
    public final String applicationDescriptorTag = "mhp:applicationDescriptor";
    public final String typeTag = "mhp:type";
    public final String otherAppTag = "mhp:OtherApp";
    public final String mhpVersionTag = "mhp:mhpVersion";
    public final String versionMajorTag = "mhp:versionMajor";
    public final String versionMinorTag = "mhp:versionMinor";
    public final String versionMicroTag = "mhp:versionMicro";

    /**
     * Returns the OtherApp value under the descriptor's type element; a value that is not a string
     * throws JsonException, which isTemplateValid turns into false.
     */
    public final String getOtherApp(String ait) {
        JsonObject obj = XmlParser.toJsonObject(ait);
        Object otherApp = obj.getJsonObject(serviceDiscoveryTag)
                .getJsonObject(applicationDiscoveryTag)
                .getJsonObject(applicationListTag)
                .getJsonObject(applicationTag)
                .getJsonObject(applicationDescriptorTag)
                .getJsonObject(typeTag)
                .get(otherAppTag);
        if (otherApp instanceof String) {
            return (String) otherApp;
        } else {
            throw new JsonException("JSONObject["
                    + JsonObject.quote(otherAppTag) +
                    "] not a string.");
        }
    }

    /**
     * Returns {major, minor, micro} read as ints from mhpVersion, e.g. 1, 4, 1 gives [1, 4, 1];
     * isTemplateValid compares these by index against the device version.
     */
    public final int[] parseTemplateVersion(String ait) {
        JsonObject obj = XmlParser.toJsonObject(ait);

        JsonObject mhpVersionObj =
                obj.getJsonObject(serviceDiscoveryTag)
                        .getJsonObject(applicationDiscoveryTag)
                        .getJsonObject(applicationListTag)
                        .getJsonObject(applicationTag)
                        .getJsonObject(applicationDescriptorTag)
                        .getJsonObject(mhpVersionTag);

        return new int[]{
                mhpVersionObj.getInt(versionMajorTag),
                mhpVersionObj.getInt(versionMinorTag),
                mhpVersionObj.getInt(versionMicroTag)
        };
    }

    public final boolean isTemplateValid(final String auxiliaryUrl) {
        boolean isValid = true;
        try {
            TrackSelection hbbTvTrackSelection;
            String templateAit;
            try {
                // Built only to reject a malformed URL: the MalformedURLException lands in the
                // catch below and makes the result false.
                new URL(auxiliaryUrl);
                hbbTvTrackSelection = channelHelper.getHbbtvSettings();
                // With no device version label there is nothing to compare, so the template is
                // accepted without being fetched.
                if (hbbTvTrackSelection.label == null) {
                    context.log(Log.INFO, "AIT Template is Valid! because loading Device HbbTV goes fail");
                    return isValid;
                }

                final ApiResponse templateAitUrlResponse = (new PullClient(context)).fetch(auxiliaryUrl);
                // A null response means there is no template body, so validation fails here
                // without a log entry.
                if (templateAitUrlResponse == null) {
                    isValid = false;
                    return isValid;
                }

                templateAit = templateAitUrlResponse.body;
            } catch (Exception exc) {
                isValid = false;
                context.logThrowable(Log.ERROR, "Auxiliary URL Error, AIT Template has not been validated", exc);
                return isValid;
            }

            // Both parses run outside the inner try, so their exceptions reach the outer catch and
            // give false.
            final int[] templateVersion = parseTemplateVersion(templateAit);
            final String otherApp = getOtherApp(templateAit);

            boolean validMajorVersion;

            // split the HbbTV version of the device at its dots
            final String hbbTvVersion = hbbTvTrackSelection.label;
            // Splits the label on literal dots; e.g. "1.4.1" becomes ["1", "4", "1"], and a label
            // with no dot becomes a one-element list.
            final Matcher matcher = Pattern.compile("\\.").matcher(hbbTvVersion);
            final List<String> hbbTvStrs;
            if (!matcher.find()) {
                hbbTvStrs = Collections.singletonList(hbbTvVersion);
            } else {
                final List<String> parts = new ArrayList<>(10);
                int start = 0;
                do {
                    parts.add(hbbTvVersion.substring(start, matcher.start()));
                    start = matcher.end();
                } while (matcher.find());
                parts.add(hbbTvVersion.substring(start));
                hbbTvStrs = parts;
            }
            // A label with fewer than three parts makes get(1) or get(2) throw, and a non-numeric
            // part makes parseInt throw; both end in the outer catch as false. The parsed numbers
            // are stored back on the settings object.
            hbbTvTrackSelection.firstIndex = Integer.parseInt(hbbTvStrs.get(0));
            hbbTvTrackSelection.secondIndex = Integer.parseInt(hbbTvStrs.get(1));
            hbbTvTrackSelection.thirdIndex = Integer.parseInt(hbbTvStrs.get(2));
            boolean validType = "application/vnd.hbbtv.xhtml+xml".equals(otherApp);
            final int versionMajor = templateVersion[0];
            final int hbbTvIndexMajor = hbbTvTrackSelection.firstIndex;
            // The template version must not exceed the device version: with device 1.4.1,
            // templates 1.4.1, 1.3.9 and 0.9.0 pass, while 1.5.0 and 2.0.0 fail.
            if (versionMajor >= hbbTvIndexMajor) {
                validMajorVersion = (templateVersion[0] == hbbTvIndexMajor)
                        && ((templateVersion[1] < hbbTvTrackSelection.secondIndex)
                        || (templateVersion[1] == hbbTvTrackSelection.secondIndex
                            && templateVersion[2] <= hbbTvTrackSelection.thirdIndex));
            } else {
                validMajorVersion = true;
            }
            if (!(validType && validMajorVersion)) {
                isValid = false;
            }
            if (!isValid) {
                context.log(Log.ERROR, "AIT Template is not Valid!");
            }
        } catch (Exception exc) {
            isValid = false;
            context.logThrowable(Log.ERROR, "AIT Template exception!", exc);
        }

        return isValid;
    }
}
