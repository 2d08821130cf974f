package app.auth;

import app.channel2.AppLogger;
import epg.tva.AuthCredentials;
import e0.s_2;
import e0.t_2;
import e0.u_2;
import e0.y_2;
import e0.z_2;

import j0.f_2;
import t.k_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Adds the cached auth hash and timestamp headers to every outgoing request.
 */
public class AuthInterceptor implements u_2 {
    public final AppLogger environment;
    public final CredentialsStore authProvider;

    public AuthInterceptor(AppLogger environment, CredentialsStore authProvider) {
        this.environment = environment;
        this.authProvider = authProvider;
    }

    @Override
    public z_2 a(u_2.a_2 chain) {
        AuthCredentials authCredentials = null;
        f_2 realChain = (f_2) chain;
        y_2 request = realChain.f;
        Objects.requireNonNull(request);

        new LinkedHashMap<>();
        t_2 httpUrl = request.b;
        String method = request.c;
        b.c_2 body = request.e;
        Map map;
        // A request with no tags gets a fresh empty map; otherwise its tags are copied so the
        // original request is left unchanged.
        if (request.f.isEmpty()) {
            map = new LinkedHashMap<>();
        } else {
            Map tags = request.f;
            z.b_2.z(tags, "$this$toMutableMap");
            map = new LinkedHashMap<>(tags);
        }
        s_2.a_2 headersBuilder = request.d.c();
        // A failure to get credentials is only logged, so the request still goes out, just without
        // the auth headers.
        try {
            authCredentials = authProvider.fetchCredentials();
        } catch (Exception e) {
            environment.logThrowable(6, "couldn't get auth credentials", e);
        }
        if (authCredentials != null) {
            String authHash = authCredentials.authHash;
            z.b_2.z(authHash, "value");
            s_2.b_2 headerChecks = s_2.b;
            headerChecks.a("x-auth-hash");
            headerChecks.b(authHash, "x-auth-hash");

            // Existing values are removed before adding, so each auth header appears at most once.
            headersBuilder.e("x-auth-hash");
            headersBuilder.b("x-auth-hash", authHash);

            String authTimestamp = authCredentials.authTimestamp;
            z.b_2.z(authTimestamp, "value");
            headerChecks.a("x-auth-timestamp");
            headerChecks.b(authTimestamp, "x-auth-timestamp");

            headersBuilder.e("x-auth-timestamp");
            headersBuilder.b("x-auth-timestamp", authTimestamp);
        }
        // Rebuilds the request with the new headers, keeping the URL, method, body and tags
        // unchanged.
        if (httpUrl != null) {
            s_2 headers = headersBuilder.c();
            byte[] emptyBytes = f0.c_2.a;
            Map tagMap;
            // An empty tag map is replaced by the shared k_2.a instance instead of allocating a
            // new map.
            if (map.isEmpty()) {
                tagMap = k_2.a;
            } else {
                tagMap = Collections.unmodifiableMap(new LinkedHashMap<>(map));
                z.b_2.y(tagMap, "Collections.unmodifiableMap(LinkedHashMap(this))");
            }
            return realChain.c(new y_2(httpUrl, method, headers, body, tagMap));
        }
        throw new IllegalStateException("url == null".toString());
    }
}
