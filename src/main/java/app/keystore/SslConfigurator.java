/*
 * Turns the keystore key pair under DUK-MDS-CERT into TLS material, and parses X.509 certificates
 * from a stream. loadKeyStore opens the Android keystore and checks that the private key and
 * certificate are present and work together. createSocketFactory builds on it, pairing the
 * keystore's key managers with the platform default trust manager in a TLS context.
 */
package app.keystore;

import android.util.Log;
import android.util.Pair;

import app.channel2.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslConfigurator {
    public final AppLogger environment;

    public SslConfigurator(AppLogger environment) {
        this.environment = environment;
    }

    public Pair<SSLSocketFactory, X509TrustManager> createSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = loadKeyStore();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        // AndroidKeyStore keys have no password, so null is passed; the key managers present the
        // keystore's key and certificate during the handshake.
        keyManagerFactory.init(keyStore, null);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CA certificates.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one X509TrustManager is required because OkHttp's sslSocketFactory takes the
        // socket factory and its matching trust manager as a pair.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{x509TrustManager}, null);
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        // This check only logs; the pair is returned either way.
        if (socketFactory == null || x509TrustManager == null) {
            this.environment.log(Log.ERROR, "SSL Factory is null");
        }
        return new Pair<>(socketFactory, x509TrustManager);
    }

    public KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The checks run in order: key present, key not destroyed, certificate present,
        // certificate public key present. Each failure throws IllegalStateException with its own
        // message.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("DUK-MDS-CERT", null);
        if (privateKey == null) {
            throw new IllegalStateException("PrivateKey missing");
        } else if (privateKey.isDestroyed()) {
            throw new IllegalStateException("PrivateKey destroyed");
        } else {
            Certificate certificate = keyStore.getCertificate("DUK-MDS-CERT");
            if (certificate == null) {
                throw new IllegalStateException("Certificate missing");
            } else if (certificate.getPublicKey() == null) {
                throw new IllegalStateException("PublicKey missing");
            } else {
                // sign and verify a sample to make sure the key and certificate belong together
                try {
                    // getBytes uses the platform default charset; the same bytes are signed with
                    // the private key and then checked against the certificate's public key.
                    byte[] bytes = "Test string for encryption test".getBytes();
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(privateKey);
                    signature.update(bytes);
                    byte[] sign = signature.sign();
                    signature.initVerify(certificate);
                    signature.update(bytes);
                    signature.verify(sign);
                } catch (Exception e) {
                    // Any exception from the round trip, such as a key that cannot sign with
                    // SHA256withRSA, is rethrown with its cause.
                    throw new RuntimeException("Certificate(PublicKey) and PrivateKey do not match", e);
                }
                this.environment.log(Log.INFO, "Returning valid keyStore");
                return keyStore;
            }
        }
    }

    public final X509Certificate[] parseCertificates(InputStream inputStream) throws CertificateException {
        // generateCertificates reads every certificate in the stream, and the array is sized to
        // that count before the loop.
        Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(inputStream);
        Iterator<? extends Certificate> it = certificates.iterator();
        X509Certificate[] x509Certificates = new X509Certificate[certificates.size()];
        int i = 0;
        while (it.hasNext()) {
            try {
                // i grows only after a successful cast, so an entry that is not an X509Certificate
                // is logged and skipped, leaving a null at the end. With three certificates and
                // the second failing, the result is [first, third, null].
                X509Certificate x509Certificate = (X509Certificate) it.next();
                x509Certificates[i++] = x509Certificate;
                this.environment.log(Log.INFO, x509Certificate.toString());
            } catch (Exception e) {
                this.environment.logThrowable(Log.ERROR, "Error converting cert to X509Certificate", e);
            }
        }
        return x509Certificates;
    }
}
