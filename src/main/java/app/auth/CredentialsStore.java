/*
 * Supplies the auth hash, timestamp and base URL that other requests carry, and keeps them in the
 * private GENERAL_DATA preferences. fetchCredentials returns the stored trio when all three values
 * are non-empty. Otherwise it makes sure a client certificate exists, reads the auth URL from a
 * content provider, and sends a HEAD request over the shared client built with the keystore
 * certificate. It then saves the response headers. The store is a process-wide singleton, while
 * the shared OkHttp client lives in AuthClientFactory.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import app.channel2.AppLogger;
import app.config.AuthConfigContract;
import app.epg.RemoteServiceCaller;
import app.epg.UserAgentBuilder;
import app.keystore.CertificateManager;
import epg.tva.AuthCredentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

public class CredentialsStore {
    public static CredentialsStore instance;
    public final AppLogger environment;

    public CredentialsStore(AppLogger environment) {
        this.environment = environment;
    }

    /**
     * Synchronized lazy singleton: the first caller's logger is kept, and the argument of every
     * later call is ignored.
     */
    public static synchronized CredentialsStore getInstance(AppLogger environment) {
        if (instance == null) {
            instance = new CredentialsStore(environment);
        }
        return instance;
    }

    /**
     * The same preferences file holds the certificate expiry that CertificateManager reads.
     */
    public final SharedPreferences getPreferences() {
        return environment.appContext.getSharedPreferences("GENERAL_DATA", Context.MODE_PRIVATE);
    }

    public AuthCredentials fetchCredentials() throws RemoteServiceCaller.RemoteServiceException, IOException, InvalidAlgorithmParameterException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        AuthCredentials fvpAuthCredentials;
        SharedPreferences preferences = getPreferences();
        String authHashPref = preferences.getString("x-auth-hash", null);
        String authTimestampPref = preferences.getString("x-auth-timestamp", null);
        String baseUrl = preferences.getString("x-baseurl", null);
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank value for any of the
        // three keys forces a new fetch.
        if (!TextUtils.isEmpty(authHashPref) && !TextUtils.isEmpty(authTimestampPref) && !TextUtils.isEmpty(baseUrl)) {
            fvpAuthCredentials = new AuthCredentials(authHashPref, authTimestampPref, baseUrl);
        } else {
            fvpAuthCredentials = null;
        }
        if (fvpAuthCredentials != null) {
            return fvpAuthCredentials;
        }
        // Runs before the request because building the client needs the keystore key and
        // certificate; this may regenerate the key pair and start a signing request.
        new CertificateManager(this.environment).ensureCertificate();
        String[] authConfigInfo = {"Not Loaded!", "Not Loaded!", "Not Loaded!"};
        Context context = this.environment.appContext;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AuthConfigContract.contentUri, AuthConfigContract.projection, null, null, null);
            if (cursor != null) {
                // Each row overwrites the previous values, so with several rows the last one wins;
                // with no rows the placeholders remain.
                while (cursor.moveToNext()) {
                    authConfigInfo[0] = cursor.getString(cursor.getColumnIndex("auth_url"));
                    authConfigInfo[1] = cursor.getString(cursor.getColumnIndex("user_agent"));
                    authConfigInfo[2] = cursor.getString(cursor.getColumnIndex("hbbtv_version"));
                }
            }
        } catch (Exception ignored) {
            // a failed query keeps whatever was read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (authConfigInfo[0] == null || "".equals(authConfigInfo[0])) {
            throw new IllegalStateException("Authentication url is empty or null");
        }
        // permitAll lifts StrictMode's thread checks for the calling thread, so the synchronous
        // execute() below is not reported or blocked as network access on that thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        Request.Builder requestBuilder = new Request.Builder();
        // A HEAD request: only the response headers are used, not a body.
        requestBuilder.method("HEAD", null);
        requestBuilder.url(authConfigInfo[0]);
        requestBuilder.addHeader("FingerPrint", Build.FINGERPRINT);
        requestBuilder.addHeader("Accept", "application/vnd.fvc.v1+xml");
        requestBuilder.addHeader("User-Agent", new UserAgentBuilder(this.environment).build());
        requestBuilder.addHeader("x-b2c-transport", "tls");
        Request request = requestBuilder.build();
        Response response = null;
        String authHash;
        String authTimestamp;
        String responseBaseUrl;
        try {
            AppLogger environment = this.environment;
            OkHttpClient client;
            // Holding the class lock makes concurrent first calls create a single client, which
            // all later calls reuse.
            synchronized (AuthClientFactory.class) {
                if (AuthClientFactory.client == null) {
                    AuthClientFactory.client = AuthClientFactory.createClient(environment);
                }
                client = AuthClientFactory.client;
            }
            Objects.requireNonNull(client);
            response = client.newCall(request).execute();
            int code = response.code();
            // Accepts 200 through 299 inclusive. A 304 or 401, for example, throws; the finally
            // block then closes the body and nothing is saved.
            if (200 > code || 299 < code) {
                throw new RuntimeException("auth response code " + response.code());
            }
            authHash = response.header("x-auth-hash");
            authTimestamp = response.header("x-auth-timestamp");
            // An answer without the hash or the timestamp throws too, so nothing is cached.
            if (TextUtils.isEmpty(authHash) || TextUtils.isEmpty(authTimestamp)) {
                throw new RuntimeException("auth response without x-auth-hash or x-auth-timestamp");
            }
            // A missing base URL is stored as null, so the next call sees an empty value and
            // fetches again.
            responseBaseUrl = response.header("x-baseurl");
            fvpAuthCredentials = new AuthCredentials(authHash, authTimestamp, responseBaseUrl);
            this.environment.log(Log.INFO, String.format("FvpAuthCredentials authUrl:%s", authConfigInfo[0]));
            // The hash is masked in the log, while the timestamp and base URL are logged as
            // received.
            this.environment.log(Log.INFO, String.format("FvpAuthCredentials authHash:%s", "***"));
            this.environment.log(Log.INFO, String.format("FvpAuthCredentials authTimestamp:%s", authTimestamp));
            this.environment.log(Log.INFO, String.format("FvpAuthCredentials baseURL:%s", responseBaseUrl));
        } finally {
            if (response != null) {
                // Closing the body releases the connection on both the success path and the
                // exception path.
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
            }
        }

        this.environment.log(Log.INFO, "saveAuthCredentials");
        // Values are saved only after the response passed every check above; apply writes
        // asynchronously, so the return does not wait for the disk write.
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("x-auth-hash", authHash);
        edit.putString("x-auth-timestamp", authTimestamp);
        edit.putString("x-baseurl", responseBaseUrl);
        edit.apply();
        return fvpAuthCredentials;
    }
}
