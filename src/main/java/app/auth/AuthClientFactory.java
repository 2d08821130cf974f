package app.auth;

import android.util.Pair;

import app.channel2.AppLogger;
import app.keystore.SslConfigurator;
import e0.w_2;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the shared client used for the auth request; CredentialsStore creates it lazily while
 * holding this class's lock.
 */
public class AuthClientFactory {
    public static w_2 client;

    /**
     * Each call builds a new client carrying the device key from the Android keystore, so the key
     * must already exist or loading the keystore throws.
     */
    public static w_2 createClient(AppLogger environment) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        environment.log(4, "creating new auth okhttp client");
        r0.b_2 loggingInterceptor = new r0.b_2();
        loggingInterceptor.b = 1;
        Pair<SSLSocketFactory, X509TrustManager> createSocketFactory = new SslConfigurator(environment).createSocketFactory();
        SSLSocketFactory sSLSocketFactory = createSocketFactory.first;
        X509TrustManager x509TrustManager = createSocketFactory.second;
        w_2.a_2 builder = new w_2(new w_2.a_2()).a();
        builder.c.add(loggingInterceptor);
        builder.a(sSLSocketFactory, x509TrustManager);
        return new w_2(builder);
    }
}
