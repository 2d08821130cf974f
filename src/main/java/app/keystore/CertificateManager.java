/*
 * Makes sure the Android keystore holds an RSA key pair whose certificate is not close to expiry.
 * If it is, ensureCertificate rebuilds the key and hands a certificate signing request to a
 * signing component named by config. It wipes every keystore entry, generates a new key under the
 * DUK-MDS-CERT alias, and builds and signs a PKCS#10 certification request with that key. It then
 * reads the signing component's package and class from a config content provider and passes the
 * request, wrapped in a SigningRequest, to a CsrCertificateInstaller through RemoteServiceCaller.
 * When the stored expiry is still far enough away, the method does nothing.
 */
package app.keystore;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import app.api.ApiUrlBuilder;
import app.channel2.AppLogger;
import app.config.AppConfigContract;
import app.epg.CsrCertificateInstaller;
import app.epg.RemoteServiceCaller;
import app.service.Mode;
import app.signing.CsrSigner;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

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
        // A missing key yields -1. Regeneration runs when the value is not positive or falls
        // before now plus 604800000 ms, which is seven days. For example, an expiry three days
        // away triggers it, and one ten days away does not.
        long certificate_not_after = context.getSharedPreferences("GENERAL_DATA", Context.MODE_PRIVATE).getLong("CERTIFICATE_NOT_AFTER", -1);
        if (certificate_not_after <= 0 || certificate_not_after < System.currentTimeMillis() + 604800000) {
            environment.log(Log.INFO, "generating new certificate because a valid certificate was not accessible");
            SslConfigurator sslConfigurator = new SslConfigurator(environment);
            environment.log(Log.INFO, "Clearing keystore");
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            Cursor cursor = null;
            androidKeyStore.load(null);
            // Every alias is deleted, not only DUK-MDS-CERT; a failed deletion is logged and the
            // loop goes on to the next alias.
            for (String alias : Collections.list(androidKeyStore.aliases())) {
                try {
                    androidKeyStore.deleteEntry(alias);
                } catch (Exception e) {
                    sslConfigurator.environment.logThrowable(Log.ERROR, "Error deleting " + alias, e);
                }
            }
            sslConfigurator.environment.log(Log.INFO, "Cleared keystore");
            sslConfigurator.environment.log(Log.INFO, "============  Key Pair Generation Process Start  ==================");
            Calendar notBefore = new GregorianCalendar();
            Calendar notAfter = new GregorianCalendar();
            // The self-signed certificate is valid for 25 years.
            notAfter.add(Calendar.YEAR, 25);
            // Generating inside AndroidKeyStore keeps the private key in the keystore and stores a
            // certificate for it under the alias, with the serial and validity set in the spec.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // The SHA-256 digest and PKCS1 padding allowed here are what SHA256withRSA signing in
            // SslConfigurator needs.
            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("DUK-MDS-CERT", KeyProperties.PURPOSE_SIGN).setDigests("NONE", "SHA-256", "SHA-512").setSignaturePaddings("PKCS1").setEncryptionPaddings("NoPadding").setCertificateSerialNumber(BigInteger.valueOf(1337)).setCertificateNotBefore(notBefore.getTime()).setCertificateNotAfter(notAfter.getTime()).build());
            sslConfigurator.environment.log(Log.INFO, "Key Pair Instance is loaded!");
            keyPairGenerator.generateKeyPair();
            sslConfigurator.environment.log(Log.INFO, String.format("Key Pair is generated!, Alias: %s ", "DUK-MDS-CERT"));
            sslConfigurator.environment.log(Log.INFO, "============  Key Pair Generation Process End ==================");
            // loadKeyStore re-reads the new entry and throws if the key or certificate is missing
            // or a test signature with them fails.
            KeyStore keyStore = sslConfigurator.loadKeyStore();
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("DUK-MDS-CERT", null);
            PublicKey publicKey = keyStore.getCertificate("DUK-MDS-CERT").getPublicKey();
            KeyPair keyPair = new KeyPair(publicKey, privateKey);

            // subject of the certificate signing request
            X500NameStyle nameStyle = BCStyle.INSTANCE;
            // The builder collects one RDN per addOid call in its holder Vector, in call order,
            // and keeps the name style in helper.
            ApiUrlBuilder nameBuilder = new ApiUrlBuilder(nameStyle);
            nameBuilder.addOid(BCStyle.C, "GB");
            nameBuilder.addOid(BCStyle.ST, "England");
            nameBuilder.addOid(BCStyle.L, "London");
            nameBuilder.addOid(BCStyle.O, "ExampleCo");
            nameBuilder.addOid(BCStyle.OU, "EXC - MDS Client - Android TV");
            nameBuilder.addOid(BCStyle.E, "androidtv@exampleco.example");
            int size = ((Vector) nameBuilder.holder).size();
            RDN[] nameParts = new RDN[size];
            // Copying in index order keeps the subject order C, ST, L, O, OU, E in the encoded
            // name.
            for (int i = 0; i != size; i++) {
                nameParts[i] = (RDN) ((Vector) nameBuilder.holder).elementAt(i);
            }
            X500Name subject = new X500Name((X500NameStyle) nameBuilder.helper, nameParts);
            PrivateKey signingKey = keyPair.getPrivate();
            PublicKey subjectKey = keyPair.getPublic();
            // The signer buffers the bytes written to its stream and signs them with SHA256withRSA
            // using the keystore private key.
            CsrContentSigner signer = new CsrContentSigner(signingKey, "SHA256withRSA");
            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded());
            ArrayList attributes = new ArrayList<>();
            CertificationRequestInfo requestInfo;
            // The attribute list is empty here, so the request is built with an empty attribute
            // set.
            if (attributes.isEmpty()) {
                DERSet attributeSet = new DERSet();
                requestInfo = new CertificationRequestInfo(subject, publicKeyInfo, attributeSet);
            } else {
                ASN1EncodableVector attributeVector = new ASN1EncodableVector(3);
                for (Object attribute : attributes) {
                    attributeVector.add(Attribute.getInstance(attribute));
                }
                DERSet attributeSet = new DERSet(attributeVector);
                requestInfo = new CertificationRequestInfo(subject, publicKeyInfo, attributeSet);
            }
            ASN1Object csr;
            try {
                OutputStream signerStream = signer.outputStream;
                // The DER encoding of the request info is what the signature covers; the buffered
                // bytes are fed to the signature in one update.
                signerStream.write(requestInfo.getEncoded("DER"));
                signerStream.close();
                AlgorithmIdentifier algorithm = signer.algorithmIdentifier();
                byte[] signatureBytes;
                try {
                    signer.signature.update(signer.outputStream.toByteArray());
                    signatureBytes = signer.signature.sign();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    signatureBytes = null;
                }
                // The signature bytes become the bit string of the request, alongside the request
                // info and the signer's algorithm identifier.
                DERBitString signatureBits = new DERBitString(signatureBytes);
                csr = new CertificationRequest(requestInfo, algorithm, signatureBits);
            } catch (IOException e) {
                // An IOException while encoding or writing becomes an IllegalStateException,
                // without the cause attached.
                throw new IllegalStateException("cannot produce certification request signature");
            }
            byte[] csrBytes = csr.getEncoded();
            if (csrBytes == null) {
                environment.log(Log.ERROR, "CsrBytes missing");
                throw new IllegalStateException("CsrBytes missing");
            }
            // Bundles the encoded request with this manager and the configurator for the installer
            // callback.
            SigningRequest signingRequest = new SigningRequest(this, csrBytes, sslConfigurator);
            RemoteServiceCaller caller = new RemoteServiceCaller(context);

            // package and class of the signing service come from the config provider
            String[] signingInfo = {"Not Loaded!", "Not Loaded!"};
            Context appContext = environment.appContext;
            try {
                cursor = appContext.getContentResolver().query(AppConfigContract.contentUri, AppConfigContract.projection, null, null, null);
                if (cursor != null) {
                    // As with the auth config, each row overwrites the previous one, so the last
                    // row wins.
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
            // If either field is null, empty, or one of the placeholders "Not Loaded!", "Not
            // Loaded" or "N/A", the process stops before any service call.
            if (signingInfo[0] == null || signingInfo[1] == null || "".equals(signingInfo[0]) || "".equals(signingInfo[1]) || "Not Loaded!".equals(signingInfo[0])
                    || "Not Loaded!".equals(signingInfo[1]) || "Not Loaded".equals(signingInfo[0]) || "Not Loaded".equals(signingInfo[1])
                    || "N/A".equals(signingInfo[0]) || "N/A".equals(signingInfo[1])) {
                throw new IllegalStateException("signCSR info not loaded into Config Auth table");
            }
            environment.log(Log.INFO, "signing[0]:<" + signingInfo[0] + ">");
            environment.log(Log.INFO, "signing[1]:<" + signingInfo[1] + ">");
            // The Intent's action is the clazz value and its package is the application value,
            // which limits resolution to that package; the installer is given the signing request.
            caller.callService(CsrSigner.class, new Intent(signingInfo[1]).setPackage(signingInfo[0]), Mode.ON, new CsrCertificateInstaller(signingRequest));
        }
    }
}
