/*
 * Runs as a RemoteCall on the bound signing service. It sends the request's CSR bytes and parses
 * the returned chain with the request's SSL config. It then writes the existing private key back
 * under the same alias, now paired with the new chain. Finally it saves the leaf's expiry time in
 * epoch milliseconds.
 */
package app.epg;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import app.keystore.SigningRequest;
import app.signing.CsrSigner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Has the signing app sign the CSR, then stores the returned chain with the private key and keeps
 * the leaf's expiry.
 */
public class CsrCertificateInstaller implements RemoteCall {
    public final SigningRequest request;

    public CsrCertificateInstaller(SigningRequest request) {
        this.request = request;
    }

    @Override
    public Object call(Object service) throws RemoteException {
        // The caller must pass a CsrSigner; a RemoteException from the signing service propagates
        // to RemoteServiceCaller, which wraps it.
        byte[] chainBytes = ((CsrSigner) service).signCsr(request.csrBytes);
        try {
            X509Certificate[] chain = request.sslConfig.parseCertificates(new ByteArrayInputStream(chainBytes));
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded, with a null parameter, before its entries can be
            // read or written.
            keyStore.load(null);
            // The key is read back so that setKeyEntry replaces the alias with the same key, now
            // carrying the signed chain instead of its previous certificate.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("DUK-MDS-CERT", null);
            keyStore.setKeyEntry("DUK-MDS-CERT", privateKey, null, chain);
            // chain[0] is the leaf, because the signing service returns the chain leaf first;
            // apply() writes the expiry to disk asynchronously.
            request.manager.context.getSharedPreferences("GENERAL_DATA", Context.MODE_PRIVATE).edit()
                    .putLong("CERTIFICATE_NOT_AFTER", chain[0].getNotAfter().getTime()).apply();
            request.manager.environment.log(Log.INFO, "Signed certificate installed, valid until " + chain[0].getNotAfter());
            return chain;
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O failures become an unchecked exception, which RemoteServiceCaller
            // turns into a RemoteServiceException.
            throw new IllegalStateException("cannot install the signed certificate", e);
        }
    }
}
