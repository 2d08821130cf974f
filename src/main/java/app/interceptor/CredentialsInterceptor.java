/*
 * An OkHttp interceptor that passes each request on unchanged. On a 401 or 403 response it removes
 * the stored auth hash, timestamp and base URL from the credentials store's preferences. The
 * response is still returned to the caller as it is, so the refused request is not repeated here.
 */
package app.interceptor;

import android.util.Log;

import app.auth.CredentialsStore;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Forgets the cached credentials when the server refuses them, so the next request
 * authenticates again.
 */
public class CredentialsInterceptor implements Interceptor {
    public final CredentialsStore credentialsStore;

    public CredentialsInterceptor(CredentialsStore credentialsStore) {
        this.credentialsStore = credentialsStore;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401 || response.code() == 403) {
            credentialsStore.environment.log(Log.INFO, "credentials refused with " + response.code() + ", clearing them");
            // apply() updates the in-memory preferences at once and writes them to disk later, so
            // the next request already finds no credentials.
            credentialsStore.getPreferences().edit().remove("x-auth-hash").remove("x-auth-timestamp").remove("x-baseurl").apply();
        }
        return response;
    }
}
