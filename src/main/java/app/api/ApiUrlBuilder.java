/*
 * Builds request URLs for a program-guide web API and pulls from them, hex-decodes text into a
 * stream, and collects X.500 relative distinguished names from OID and value pairs, with each of
 * the three jobs keeping its state in the same two Object fields. The constructor picked decides
 * what those fields hold, and every method casts them back, so a method called on an instance
 * built by another constructor fails with a ClassCastException. fetchPull checks connectivity and
 * reads credentials, then has a second instance built from the same logger assemble the URL
 * through buildEndpoint. buildEndpoint calls buildQueryString, which reads network ids from two
 * content providers.
 */
package app.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import app.auth.CredentialsStore;
import app.channel2.AppLogger;
import app.channel2.StatusMessage;
import app.content.ContentContract;
import app.content.NidContract;
import epg.tva.ApiResponse;
import epg.tva.AuthCredentials;
import epg.tva.PullClient;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1ParsingException;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500NameStyle;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ApiUrlBuilder {
    // construct and pull endpoints for different queries

    // Shared by the three uses of this class:
    // hex decoding (digit table / decoding table), OID building (value factory / entries)
    // and endpoint pulling (credentials store / logger).
    public Object helper;
    public Object holder;

    /**
     * Fills the decoding table so that each ASCII hex digit maps to its value, for example 'c' and
     * 'C' both to 12, and every other code below 128 maps to 0xff, which reads back as -1 once
     * stored in a byte.
     */
    public ApiUrlBuilder() {
        helper =
                new byte[] {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                        'a', 'b', 'c', 'd', 'e', 'f'
                };
        holder = new byte[128];

        byte[] decodingTable = (byte[]) holder;
        for (int idx = 0; idx < decodingTable.length; idx++) {
            // The 0xff fill makes every non-hex character negative, which is what the check in
            // writeHex relies on.
            decodingTable[idx] = (byte) 0xff;
        }
        byte[] encodingTable = (byte[]) helper;
        for (int idx = 0; idx < encodingTable.length; idx++) {
            // Each digit's character code is the index, so '7' at position 7 in the digit table
            // sets decodingTable['7'] to 7.
            decodingTable[encodingTable[idx]] = (byte) idx;
        }
        // Uppercase letters copy the lowercase values, so the decoding ignores case.
        decodingTable['A'] = decodingTable['a'];
        decodingTable['B'] = decodingTable['b'];
        decodingTable['C'] = decodingTable['c'];
        decodingTable['D'] = decodingTable['d'];
        decodingTable['E'] = decodingTable['e'];
        decodingTable['F'] = decodingTable['f'];
    }

    /**
     * Sets up the endpoint and pull use: buildQueryString, buildEndpoint and fetchPull cast holder
     * to the logger and helper to the credentials store.
     */
    public ApiUrlBuilder (AppLogger appLoggerParam)
    {
        this.holder = appLoggerParam;
        this.helper = CredentialsStore.getInstance(appLoggerParam);
    }

    /**
     * Only newline, carriage return, tab and space count here; other blanks are treated as digits
     * and rejected by writeHex.
     */
    public static boolean isWhitespace(char digit) {
        return digit == '\n' || digit == '\r' || digit == '\t' || digit == ' ';
    }

    /**
     * Needs the no-arg constructor's tables. Whitespace may appear anywhere, and each pair of hex
     * digits becomes one byte written to the stream, so "4 1\n" writes 0x41 and returns 1, the
     * count of bytes written.
     */
    public int writeHex(String digitsStr, OutputStream destinationStr) throws IOException {
        int count = 0;
        int digitLength = digitsStr.length();
        // Trailing whitespace is cut first so the outer loop stops right after the last digit
        // instead of trying to read a digit that is not there.
        while (digitLength > 0) {
            if (!isWhitespace(digitsStr.charAt(digitLength - 1)))
                break;

            digitLength--;
        }

        int index = 0;
        while (index < digitLength) {
            while (index < digitLength && isWhitespace(digitsStr.charAt(index))) {
                index++;
            }

            byte high = ((byte[]) holder)[digitsStr.charAt(index++)];

            while (index < digitLength && isWhitespace(digitsStr.charAt(index))) {
                index++;
            }

            byte low = ((byte[]) holder)[digitsStr.charAt(index++)];
            // A character outside the hex set decodes to -1, which makes the OR negative, so one
            // test covers both digits before anything is written.
            if ((high | low) < 0) {
                throw new IOException("invalid characters encountered in Hex string");
            }

            // For 'a' then '3' this writes 10 << 4 | 3 = 163, that is 0xa3; write keeps only the
            // low eight bits of the int.
            destinationStr.write((high << 4) | low);
            count++;
        }

        return count;
    }

    /**
     * Builds the repeated nids query parameters. Rows of type "odvnid" from the first provider
     * come first. Only when there are none does it fall back to the second provider's nid column.
     * When neither adds anything, a fixed default is returned.
     */
    public String buildQueryString() {
        StringBuilder builder = new StringBuilder();
        AppLogger logger = (AppLogger) holder;

        // optional parameter - nids
        boolean isOdvActive = false;
        // A null context makes the first call inside the try throw, so the list stays empty and
        // the fallback runs.
        Context mContext= logger.appContext;
        List<StatusMessage> statusMessageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();

            cursor = contentResolver.query(ContentContract.uri,
                    ContentContract.columns, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String vnid = cursor.getString(cursor.getColumnIndex("vnid"));
                    String statusMessage = cursor.getString(cursor.getColumnIndex("type"));

                    StatusMessage singleStatusMessage = new StatusMessage();
                    // A vnid that is not a decimal integer throws here, which ends the loop, and
                    // the catch keeps the rows already added.
                    singleStatusMessage.code = Integer.parseInt(vnid);
                    singleStatusMessage.message = statusMessage;
                    statusMessageList.add(singleStatusMessage);
                }
            }
        } catch (Exception e) {
            // ignored, the entries read so far are used
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!statusMessageList.isEmpty()) {
            for (StatusMessage singleStatusMessage : statusMessageList) {
                if ("odvnid".equals(singleStatusMessage.message)) {
                    String currentCode = String.valueOf(singleStatusMessage.code);
                    // Several "odvnid" rows are joined with "&", as the nid list below is.
                    if (isOdvActive) {
                        builder.append("&");
                    }
                    isOdvActive = true;
                    // "nids%5B%5D" is the percent-encoded form of "nids[]". The code is
                    // re-rendered from the parsed int, so a stored "007" is sent as 7.
                    builder.append("nids%5B%5D=").append(currentCode);
                }
            }
        }

        // Reached only when no "odvnid" row was found, including when the first query failed or
        // returned no cursor.
        if (!isOdvActive) {
            List<String> nidList = new ArrayList<>();
            try {
                ContentResolver contentResolver = mContext.getContentResolver();

                cursor = contentResolver.query(NidContract.uri,
                        NidContract.columns, null, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String nid = cursor.getString(cursor.getColumnIndex("nid"));
                        nidList.add(nid);
                    }
                }
            } catch (Exception e) {
                // ignored, the entries read so far are used
            } finally {
                // cursor closed here
                if (cursor != null) {
                    cursor.close();
                }
            }
            boolean firstRound = true;
            if (!nidList.isEmpty()) {
                for (String nid : nidList) {
                    // Only spaces are removed, so " 12 3" becomes "123"; empty ids and "0" are
                    // skipped and do not move the separator logic.
                    String trimmedNid = nid.replace(" ", "");
                    if (!"".equals(trimmedNid) && !"0".equals(trimmedNid)) {
                        if (!firstRound) {
                            builder.append("&");
                        }
                        builder.append("nids%5B%5D=").append(trimmedNid);
                        firstRound = false;
                    }
                }
            }
        }

        // Nothing was appended by either source, so the fixed default id is used.
        if (builder.toString().equals("")) {
            builder.append("nids%5B%5D=65535"); //default value
        }
        return builder.toString();
    }

    /**
     * Returns null for an unknown mode or any exception, after logging it; callers must check for
     * null. The parameters are spliced in without URL encoding, except the search text.
     */
    public String buildEndpoint(String id, String mode, String baseUrl, String page, String search, boolean isEnhanced){
        // Needs the logger constructor; the returned URL is only logged on failure, never on
        // success.
        AppLogger logger = (AppLogger) holder;
        try{
            logger.log(Log.DEBUG, "Starting the method");
            String finalEndpoint = null;
            // The nid query is read from the providers for every mode, even for modes that leave
            // it out of the URL.
            String oVNetworks = buildQueryString();

            // Example: mode "Category_Recommendations", id "42" and nids 5 give baseUrl +
            // "/programs/recommendations?type=ondemand&nids%5B%5D=5&groupId=42"; a null mode
            // throws here and the method returns null.
            if (mode.equals("Category_Recommendations")) {
                String path = "/programs/recommendations";
                if (isEnhanced) {
                    path = "/programs/recommendations/enhanced";
                }
                String query = "groupId=" + id;
                finalEndpoint = baseUrl + path + "?" + "type=ondemand" + "&" + oVNetworks + "&" + query;
            } else if (mode.equals("Application_List")) {
                String path = "/applications";
                if (isEnhanced) {
                    path = "/applications/enhanced";
                }
                String query = "include=android_tv_package";
                finalEndpoint = baseUrl + path + "?" + oVNetworks + "&" + query;
            } else if (mode.equals("Application_Recommendations")) {
                String path = "/programs/recommendations";
                if (isEnhanced) {
                    path = "/programs/recommendations/enhanced";
                }
                String query = "appId=" + id;
                finalEndpoint = baseUrl + path + "?" + "type=ondemand" + "&" + oVNetworks + "&" + query;
            } else if (mode.equals("Application_Search_Result")) {
                String path = "/programs/search";
                if (isEnhanced) {
                    path = "/programs/search/enhanced";
                }
                // A null search makes encode throw, so this mode then returns null.
                String query = "q=" + URLEncoder.encode(search, "UTF-8");
                if (page != null) {
                    query += "&page=" + page;
                }

                finalEndpoint = baseUrl + path + "?" + "type=ondemand" + "&" + oVNetworks + "&" + query;
            } else if (mode.equals("FVP_Recommendation_List")) {
                String path = "/groups/recommendations";
                if (isEnhanced) {
                    path = "/groups/recommendations/enhanced";
                }
                finalEndpoint = baseUrl + path + "?" + "type=ondemand" + "&" + oVNetworks;
            } else if (mode.equals("Content_Owner_Logos")) {
                // This mode has no enhanced path and sends no nids.
                String query = "/services";
                query += "?service_type=content_owning";
                finalEndpoint = baseUrl + query;

            } else if (mode.equals("Episode_Detail")) {
                String path = "/program";
                if (isEnhanced) {
                    path = "/program/enhanced";
                }
                String query = "pid=" + id;
                finalEndpoint = baseUrl + path + "?" + query;

            } else if (mode.equals("OnNow_Later_List")) {
                String query = "now_next=true";
                String path = "/schedules";
                if (isEnhanced) {
                    path = "/schedules/enhanced";
                }
                query += "&" + "sid=" + id;
                finalEndpoint = baseUrl + path + "?" + query;
            } else if (mode.equals("Scheduling_List")) {
                // The window is cut back to a 3-hour boundary since the epoch (10800 seconds) and
                // lasts 12 hours. At 1,000,000 seconds the start is 92 × 10800 = 993,600 and the
                // end is 1,036,800. "PAST" moves both back 43,200 seconds, and "NEXT" moves both
                // forward by the same.
                long currentTimeStamp = System.currentTimeMillis();
                long currentSeconds = currentTimeStamp / 1000;
                long currentSecondsTrunk = (currentSeconds / 10800) * 10800;
                long start = currentSecondsTrunk;
                long end;

                if (search != null && !search.equals("")) {
                    if (search.equals("PAST")) {
                        start -= 12 * 3600;
                    } else if (search.equals("NEXT")) {
                        start += 12 * 3600;
                    }
                }
                end = start + 12 * 3600;

                String path = "/schedules";
                if (isEnhanced) {
                    path = "/schedules/enhanced";
                }
                String query = "start=" + start + "&end=" + end;
                query += "&" + "sids[]=" + id;
                finalEndpoint = baseUrl + path + "?" + query;

            } else if (mode.equals("Service_Informations")) {
                String query = "";
                String path = "/services";
                if (isEnhanced) {
                    path = "/services/enhanced";
                }
                query += "sids[]=" + id;
                finalEndpoint = baseUrl + path + "?" + query;

            } else if (mode.equals("TTL_Jitter")) {
                String query = "";
                query += "crid=" + id;
                // This mode ignores baseUrl and always uses its own fixed host.
                String pathASCE = "https://config-gateway.example/default/AndroidTV_Config/?";
                finalEndpoint = pathASCE + query;
            } else {
                // Thrown into the catch below, so an unknown mode is logged and gives null, never
                // an exception.
                throw new IllegalStateException("Unexpected mode when getting endpoint");
            }
            return finalEndpoint;

        } catch (Exception e) {
            logger.log(Log.DEBUG, String.format("Error, getApiEndPoint %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Runs only with a non-null crid and a connected network. It then builds the URL for the mode
     * through a fresh logger-based builder, hands it to a PullClient and returns that client's
     * response. Every failed check or exception is logged and gives null.
     */
    public ApiResponse fetchPull(String pullCrid, String mode, String service, String filterValue, boolean isEnhanced) {
        AppLogger logger = (AppLogger) holder;
        try {
            if (pullCrid != null) {
                // check the network connection
                boolean isNetworkAvailable = false;
                Context context = logger.appContext;
                if (context != null) {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        // From API 29 the active network's capabilities are used, and only
                        // cellular, Wi-Fi or Ethernet transports count as available.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            NetworkCapabilities networkCapabilities =
                                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                            isNetworkAvailable = networkCapabilities != null
                                    && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                        } else {
                            // Older releases ask the active NetworkInfo instead; a failure here is
                            // logged and leaves the network marked unavailable.
                            try {
                                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                                isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                            } catch (Exception e) {
                                logger.log(Log.WARN, "get activeNetworkInfo: " + e.getMessage());
                            }
                        }
                    }
                } else {
                    logger.log(Log.WARN, "Context is null");
                }

                if (isNetworkAvailable) {

                    // The credentials supply the base URL passed to buildEndpoint.
                    AuthCredentials authCredentials = ((CredentialsStore) helper).fetchCredentials();
                    // The new instance is built from the same logger, so its fields hold the
                    // logger and credentials store that buildEndpoint casts to.
                    String apiResponseEndpoint = new ApiUrlBuilder(logger).buildEndpoint(pullCrid,
                            mode, authCredentials.baseUrl, service, filterValue, isEnhanced);

                    if (apiResponseEndpoint != null) {

                        PullClient pullClient = new PullClient(logger);
                        return pullClient.fetch(apiResponseEndpoint);
                    } else
                        logger.log(Log.ERROR, "Error, no apiEndpoint");
                } else {
                    logger.log(Log.INFO, "FvpNetworkAvailability Network is available : FALSE ");
                    logger.log(Log.ERROR, "Not Expected condition, Network is not available for any further steps of pulling API, request is dropped!");
                }

            } else
                logger.log(Log.ERROR, String.format("Error, pull, CRID %s, mode %s", pullCrid, mode));

        } catch (Exception e) {
            // Any exception, including one from the fetch, is logged with its stack and ends in
            // the null return below.
            logger.logThrowable(Log.ERROR, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sets up the name-building use: holder becomes the list of RDNs and helper the style that
     * turns strings into ASN.1 values.
     */
    public ApiUrlBuilder(X500NameStyle valueFactory){
        this.holder = new Vector();
        this.helper = valueFactory;
    }

    /**
     * A value starting with '#' is read as hex-encoded ASN.1 and parsed. Any other value loses one
     * leading backslash and is passed to the style with an escape added. Each call appends one RDN
     * and returns this, so calls can be chained.
     */
    public ApiUrlBuilder addOid(
            ASN1ObjectIdentifier identifier,
            String attributeString)
    {
        ASN1Encodable value;

        X500NameStyle valueFactory = (X500NameStyle) helper;
        if (attributeString.length() != 0 && attributeString.charAt(0) == '#') {
            try {
                String hexStr = attributeString.substring(1);

                // The byte count is half the hex length, so an odd final digit is dropped: "#abc"
                // yields the single byte 0xab.
                byte[] bytesResult = new byte[(hexStr.length() / 2)];
                for (int i = 0; i != bytesResult.length; i++) {
                    char firstHexDigit = hexStr.charAt(i * 2);
                    char secondHexDigit = hexStr.charAt(i * 2 + 1);
                    // Character.digit takes both upper and lower case, so "#0A1b" gives the bytes
                    // 0x0a and 0x1b.
                    int result = (Character.digit(firstHexDigit, 16) << 4) | Character.digit(secondHexDigit, 16);
                    bytesResult[i] = (byte) result;
                }

                // fromByteArray parses the bytes as one ASN.1 object; its IOException is what the
                // catch below turns into a parsing exception.
                value = ASN1Primitive.fromByteArray(bytesResult);
            } catch (IOException e) {
                // Only parse failures become ASN1ParsingException; the entry is not added in that case.
                throw new ASN1ParsingException("can't recode value for oid " + identifier.getId());
            }
        } else {
            if (attributeString.length() != 0 && attributeString.charAt(0) == '\\') {
                // One leading backslash is removed so the escape added on the next call does not
                // double it.
                attributeString = attributeString.substring(1);
            }
            // The style reads a leading '#' as hex again; escaped, it encodes the value as it is.
            value = valueFactory.stringToValue(identifier, "\\" + attributeString);
        }

        ((Vector) holder).addElement(new RDN(identifier, value));
        // RDNs keep the order of the calls, since each one is appended to the end of the list.
        return this;
    }
}
