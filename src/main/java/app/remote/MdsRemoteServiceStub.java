/*
 * Serves two binder calls for remote clients: resolving an application CRID to a player URL, and
 * picking the first listed CRID that a remote application list contains. onTransact checks the
 * interface token, reads arguments from the incoming Parcel, fetches data through ApiUrlBuilder,
 * and writes a no-exception header followed by the result to the reply. It casts itself to
 * MdsRemoteServiceImpl.Impl to reach the owning service and its logger, so only that subclass can
 * serve these codes. Any other code falls through to Binder's default handling.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import app.api.ApiUrlBuilder;
import app.channel2.AppLogger;
import channel.PlayerInfo;
import app.epg.EpgConverter;
import epg.tva.ApiResponse;
import epg.tva.TvaParser;

import uk.co.ixnera.mdsclient.services.MdsRemoteServiceImpl;

import java.util.List;

/**
 * Stub for the MdsRemoteService binder interface.
 */
public abstract class MdsRemoteServiceStub extends Binder implements IInterface {

    /**
     * Interface token that callers must write first; enforceInterface rejects data carrying a
     * different token, and INTERFACE_TRANSACTION replies with it.
     */
    private static final String DESCRIPTOR = "uk.co.ixnera.freeviewandroidtools.services.MdsRemoteService";
    /**
     * Transaction codes shared with the client; a caller sending any other value reaches the
     * Binder default in onTransact.
     */
    static final int TRANSACTION_select_valid_crid = 1;
    static final int TRANSACTION_get_app_url = 2;

    public MdsRemoteServiceStub() {
        // Registering this object under DESCRIPTOR lets queryLocalInterface hand it directly to
        // callers in the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder()
    {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        switch (code)
        {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_get_app_url:
            {
                data.enforceInterface(DESCRIPTOR);
                String appCrid = data.readString();
                // Stays null on every failure path, which the reply encodes as a 0 flag instead of
                // a PlayerInfo.
                PlayerInfo playerInfo = null;
                // The cast happens before the try, so a stub that is not an
                // MdsRemoteServiceImpl.Impl throws instead of replying.
                MdsRemoteServiceImpl.Impl impl = (MdsRemoteServiceImpl.Impl) this;
                AppLogger logger = impl.service.logger;
                try {
                    if (appCrid == null){
                        logger.log(Log.ERROR, "getPlayerURL input CRID is null!");
                    } else {
                        PlayerInfo info = new PlayerInfo();

                        ApiUrlBuilder apiUrlBuilder = new ApiUrlBuilder(logger);
                        // Fetches the application list for this CRID; a null response or an empty
                        // body is logged and leaves playerInfo null.
                        ApiResponse appsData = apiUrlBuilder.fetchPull(appCrid, "Application_List", "", "", false);
                        if (appsData == null)
                            logger.log(Log.ERROR, "getPlayerURL pulling API return null!");
                        else if (android.text.TextUtils.isEmpty(appsData.body))
                            logger.log(Log.ERROR, "getPlayerURL pulling API return null body!");
                        else {
                            String url;
                            try {

                                EpgConverter converter = new EpgConverter(logger);
                                TvaParser parser = new TvaParser(logger);
                                logger.log(Log.DEBUG, "Starting the method");
                                // Converts the body to XML with EpgConverter and lets TvaParser
                                // find the AIT URL for this CRID's group; a parse failure is
                                // logged and becomes a null URL.
                                url = parser.getAiTUrlForGroup(converter.parseXml(appsData.body), appCrid);
                                logger.log(Log.DEBUG, String.format("AIT_XML_URL:%s", url));

                            } catch (Exception e) {
                                logger.log(Log.DEBUG, String.format("Done! Error!, extractPlayer_AIT_XML_URL, message:%s", e.getMessage()));
                                url = null;
                            }
                            if (url == null || url.isEmpty()){
                                logger.log(Log.ERROR, "getPlayerURL extract URL return null!");
                            } else {
                                info.url = url;
                                // The id field carries the response's expiry value as a string.
                                info.id = String.valueOf(appsData.expiry);
                                playerInfo = info;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Log.ERROR, String.format("Error!, getPlayerURL, message:%s", e.getMessage()));
                }
                // The reply layout is a no-exception header, then an int presence flag, then the
                // PlayerInfo only when the flag is 1; the reading side must follow this order.
                reply.writeNoException();
                if (playerInfo != null) {
                    reply.writeInt(1);
                    playerInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_select_valid_crid:
            {
                data.enforceInterface(DESCRIPTOR);
                // Candidates are tried in list order, and the first one found in the response
                // wins.
                List<String> appCrids = data.createStringArrayList();
                String validAppCrid = null;

                MdsRemoteServiceImpl.Impl impl = (MdsRemoteServiceImpl.Impl) this;
                try {
                    impl.service.logger.log(Log.INFO,
                            "selecting valid appCrid " + java.util.Arrays.deepToString(appCrids.toArray()));
                    ApiUrlBuilder apiUrlBuilder = new ApiUrlBuilder(new AppLogger(impl.service.getApplicationContext()));
                    // A single fetch with an empty CRID covers all candidates; a null response
                    // skips matching and leaves the result null.
                    ApiResponse response = apiUrlBuilder.fetchPull("", "Application_List", "", "", false);
                    if (response != null) {
                        // Example: for the list a, b and a body that contains "b" in quotes but
                        // not "a", the loop picks b and stops; a bare b inside a longer quoted
                        // value does not count.
                        for (String crid : appCrids) {
                            // the crid must appear as a quoted value in the response body
                            if (response.body.contains("\"" + crid + "\"")) {
                                impl.service.logger.log(Log.INFO, "selected crid: " + crid);
                                validAppCrid = crid;
                                break;
                            }
                        }
                        if (validAppCrid == null) {
                            impl.service.logger.log(Log.ERROR, "couldn't select any of " +
                                    java.util.Arrays.deepToString(appCrids.toArray()));
                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged, including one raised by a null list or body, and
                    // the reply still sends validAppCrid, which is null unless a match was made
                    // first.
                    impl.service.logger.logThrowable(Log.ERROR, "error selecting app crid", e);
                }

                reply.writeNoException();
                // writeString accepts null, so callers receive null when no CRID matched.
                reply.writeString(validAppCrid);
                return true;
            }
            default:
            {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
