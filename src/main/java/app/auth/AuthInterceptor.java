/*
 * OkHttp interceptor that asks CredentialsStore for credentials on each request and copies the
 * hash and timestamp into the outgoing request's headers. Getting the credentials may read them
 * from preferences or run a blocking auth request.
 */
package app.auth;

import android.util.Log;

import app.channel2.AppLogger;
import epg.tva.AuthCredentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Objects;

/**
 * Adds the cached auth hash and timestamp headers to every outgoing request.
 */
public class AuthInterceptor implements Interceptor {
    public final AppLogger environment;
    public final CredentialsStore authProvider;

    public AuthInterceptor(AppLogger environment, CredentialsStore authProvider) {
        this.environment = environment;
        this.authProvider = authProvider;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        AuthCredentials authCredentials = null;
        Request request = chain.request();
        Objects.requireNonNull(request);

        Headers.Builder headersBuilder = request.headers().newBuilder();
        try {
            authCredentials = authProvider.fetchCredentials();
        } catch (Exception e) {
            environment.logThrowable(Log.ERROR, "couldn't get auth credentials", e);
        }
        if (authCredentials != null) {
            String authHash = authCredentials.authHash;

            // Removing before adding leaves exactly one value, even if the caller already set this
            // header.
            headersBuilder.removeAll("x-auth-hash");
            headersBuilder.add("x-auth-hash", authHash);

            String authTimestamp = authCredentials.authTimestamp;

            headersBuilder.removeAll("x-auth-timestamp");
            headersBuilder.add("x-auth-timestamp", authTimestamp);
        }
        return chain.proceed(request.newBuilder().headers(headersBuilder.build()).build());
    }
}
