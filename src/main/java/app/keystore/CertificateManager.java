package app.keystore;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.security.keystore.KeyGenParameterSpec;

import app.channel2.AppLogger;
import app.config.AppConfigContract;
import app.epg.CsrCertificateInstaller;
import app.epg.RemoteServiceCaller;
import app.service.Mode;
import app.signing.CsrSigner;

import u0.a1_2;
import u0.l_2;
import u0.n0_2;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CertificateManager {
    public AppLogger environment;
    public final Context context;

    public CertificateManager(AppLogger environment) {
        this.environment = environment;
        context = environment.appContext;
    }

    /**
     * Regenerates the key pair and requests a signed certificate when none is stored
     * or the stored one expires within a week.
     */
    public void ensureCertificate() throws RemoteServiceCaller.RemoteServiceException, IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // The expiry is stored in epoch milliseconds; -1 means none is stored.
        long certificate_not_after = context.getSharedPreferences("GENERAL_DATA", 0).getLong("CERTIFICATE_NOT_AFTER", -1);
        // 604800000 ms is 7 days, so a certificate expiring within a week is renewed early.
        if (certificate_not_after <= 0 || certificate_not_after < System.currentTimeMillis() + 604800000) {
            environment.log(4, "generating new certificate because a valid certificate was not accessible");
            AppLogger environment = this.environment;
            SslConfigurator sslConfigurator = new SslConfigurator(environment);
            environment.log(4, "Clearing keystore");
            KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            Cursor cursor = null;
            instance.load(null);
            // Deletes every alias in the app's keystore, not just the certificate alias, so any
            // other stored keys are lost too.
            for (String alias : Collections.list(instance.aliases())) {
                try {
                    instance.deleteEntry(alias);
                } catch (Exception e) {
                    sslConfigurator.environment.logThrowable(6, "Error deleting " + alias, e);
                }
            }
            sslConfigurator.environment.log(4, "Cleared keystore");
            sslConfigurator.environment.log(4, "============  Key Pair Generation Process Start  ==================");
            Calendar instance2 = new GregorianCalendar();
            Calendar instance3 = new GregorianCalendar();
            // Field 1 is Calendar.YEAR, so the self-signed certificate is valid for 25 years.
            instance3.add(1, 25);
            KeyPairGenerator instance4 = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // Purpose 4 is PURPOSE_SIGN; the SHA-256 digest and PKCS1 padding allowed here are
            // what SHA256withRSA signing in SslConfigurator needs.
            instance4.initialize(new KeyGenParameterSpec.Builder("DUK-MDS-CERT", 4).setDigests("NONE", "SHA-256", "SHA-512").setSignaturePaddings("PKCS1").setEncryptionPaddings("NoPadding").setCertificateSerialNumber(BigInteger.valueOf(1337)).setCertificateNotBefore(instance2.getTime()).setCertificateNotAfter(instance3.getTime()).build());
            sslConfigurator.environment.log(4, "Key Pair Instance is loaded!");
            instance4.generateKeyPair();
            sslConfigurator.environment.log(4, String.format("Key Pair is generated!, Alias: %s ", "DUK-MDS-CERT"));
            sslConfigurator.environment.log(4, "============  Key Pair Generation Process End ==================");
            // Reloading runs the sign and verify check on the newly generated key before it is
            // used.
            KeyStore keyStore = sslConfigurator.loadKeyStore();
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("DUK-MDS-CERT", null);
            PublicKey publicKey = keyStore.getCertificate("DUK-MDS-CERT").getPublicKey();
            KeyPair keyPair = new KeyPair(publicKey, privateKey);

            // subject of the certificate signing request
            b.c_2 nameStyle = x0.a_2.o;
            w0.d_2 nameBuilder = new w0.d_2(nameStyle);
            nameBuilder.a(x0.a_2.b_4, "GB");
            nameBuilder.a(x0.a_2.g, "England");
            nameBuilder.a(x0.a_2.f, "London");
            nameBuilder.a(x0.a_2.c, "ExampleCo");
            nameBuilder.a(x0.a_2.d, "EXC - MDS Client - Android TV");
            nameBuilder.a(x0.a_2.k, "androidtv@exampleco.example");
            int size = ((Vector) nameBuilder.b).size();
            w0.b_2[] nameParts = new w0.b_2[size];
            for (int i = 0; i != size; i++) {
                nameParts[i] = (w0.b_2) ((Vector) nameBuilder.b).elementAt(i);
            }
            w0.c_2 subject = new w0.c_2((b.c_2) nameBuilder.a, nameParts);
            PrivateKey signingKey = keyPair.getPrivate();
            PublicKey subjectKey = keyPair.getPublic();
            CsrContentSigner signer = new CsrContentSigner(signingKey, "SHA256withRSA");
            y0.e publicKeyInfo = y0.e.g(subjectKey.getEncoded());
            ArrayList attributes = new ArrayList<>();
            v0.c_2 requestInfo;
            // The attribute list is always empty here, so only the first branch runs.
            if (attributes.isEmpty()) {
                a1_2 attributeSet = new a1_2(0);
                requestInfo = new v0.c_2(subject, publicKeyInfo, attributeSet);
            } else {
                l.e attributeVector = new l.e(3);
                for (Object attribute : attributes) {
                    attributeVector.a(v0.a_2.g(attribute));
                }
                a1_2 attributeSet = new a1_2(attributeVector, 0);
                requestInfo = new v0.c_2(subject, publicKeyInfo, attributeSet);
            }
            l_2 csr;
            try {
                OutputStream signerStream = signer.outputStream;
                signerStream.write(requestInfo.f("DER"));
                signerStream.close();
                y0.a_2 algorithm = signer.algorithmIdentifier();
                byte[] signatureBytes;
                try {
                    signer.signature.update(signer.outputStream.toByteArray());
                    signatureBytes = signer.signature.sign();
                } catch (GeneralSecurityException e) {
                    // On a signing error the signature becomes null and the CSR is still built.
                    e.printStackTrace();
                    signatureBytes = null;
                }
                n0_2 signatureBits = new n0_2(signatureBytes);
                csr = new v0.b_2(requestInfo, algorithm, signatureBits);
            } catch (IOException e) {
                throw new IllegalStateException("cannot produce certification request signature");
            }
            csr.e();
            byte[] csrBytes = csr.e();
            if (csrBytes == null) {
                environment.log(6, "CsrBytes missing");
                throw new IllegalStateException("CsrBytes missing");
            }
            SigningRequest signingRequest = new SigningRequest(this, csrBytes, sslConfigurator);
            RemoteServiceCaller caller = new RemoteServiceCaller(context);

            // package and class of the signing service come from the config provider
            String[] signingInfo = {"Not Loaded!", "Not Loaded!"};
            Context appContext = environment.appContext;
            try {
                cursor = appContext.getContentResolver().query(AppConfigContract.contentUri, AppConfigContract.projection, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        signingInfo[0] = cursor.getString(cursor.getColumnIndex("application"));
                        signingInfo[1] = cursor.getString(cursor.getColumnIndex("clazz"));
                    }
                }
            } catch (Exception ignored) {
                // a failed query keeps whatever was read so far
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Rejects null, empty and every placeholder spelling, because all of them mean the
            // config provider had no signing entry.
            if (signingInfo[0] == null || signingInfo[1] == null || "".equals(signingInfo[0]) || "".equals(signingInfo[1]) || "Not Loaded!".equals(signingInfo[0])
                    || "Not Loaded!".equals(signingInfo[1]) || "Not Loaded".equals(signingInfo[0]) || "Not Loaded".equals(signingInfo[1])
                    || "N/A".equals(signingInfo[0]) || "N/A".equals(signingInfo[1])) {
                throw new IllegalStateException("signCSR info not loaded into Config Auth table");
            }
            environment.log(4, android.support.v4.media.a_2.e("signing[0]:<").append(signingInfo[0]).append(">").toString());
            environment.log(4, android.support.v4.media.a_2.e("signing[1]:<").append(signingInfo[1]).append(">").toString());
            Class signerClass = CsrSigner.class;
            String action = signingInfo[1];
            // Sends the CSR to the configured signing service; CsrCertificateInstaller receives
            // the result.
            caller.call(signerClass, new Intent(action).setPackage(signingInfo[0]), Mode.SIGN_CSR, new CsrCertificateInstaller(signingRequest));
        }
    }
}
