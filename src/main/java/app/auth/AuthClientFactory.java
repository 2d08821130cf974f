/*
 * Builds the OkHttp client that CredentialsStore uses for its auth HEAD request, with TLS client
 * authentication from the Android keystore key and the platform's default trust store. The static
 * client field holds one shared instance that CredentialsStore creates lazily while holding the
 * lock on this class.
 */
package app.auth;

import android.util.Log;
import android.util.Pair;

import app.channel2.AppLogger;
import app.keystore.SslConfigurator;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class AuthClientFactory {
    /**
     * In CredentialsStore this field is read and set only while holding the
     * AuthClientFactory.class lock.
     */
    public static OkHttpClient client;

    public static OkHttpClient createClient(AppLogger environment) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        environment.log(Log.INFO, "creating new auth okhttp client");
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Throws IllegalStateException when the keystore key or certificate is missing, so the key
        // pair must exist before the first call.
        Pair<SSLSocketFactory, X509TrustManager> factory = new SslConfigurator(environment).createSocketFactory();
        SSLSocketFactory sslSocketFactory = factory.first;
        X509TrustManager x509TrustManager = factory.second;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().add(loggingInterceptor);
        builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
        return builder.build();
    }
}
