// Stand-in for the signing app (another program): its CsrSigner service checks the CSR's
// signature and issues a certificate for its subject and key from a throwaway CA of its own.
package host;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class SigningApp extends Binder {
    static final String DESCRIPTOR = "uk.co.ixnera.signing.CsrSigner";
    public static final long VALIDITY_MS = 365L * 24 * 60 * 60 * 1000;

    public final KeyPair caKeys;
    public final X509Certificate ca;
    public volatile String lastSubject;

    public SigningApp() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(2048);
        caKeys = rsa.generateKeyPair();
        long now = System.currentTimeMillis();
        ca = AndroidKeyStoreProvider.certificate("CN=Throwaway Signing CA", caKeys.getPublic(), "CN=Throwaway Signing CA",
                caKeys.getPrivate(), BigInteger.ONE, new Date(now), new Date(now + 10 * VALIDITY_MS));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        byte[] chain;
        try {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(data.createByteArray());
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new SecurityException("CSR signature does not verify");
            }
            lastSubject = csr.getSubject().toString();
            long now = System.currentTimeMillis();
            X509Certificate leaf = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(ca,
                    BigInteger.valueOf(now), new Date(now), new Date(now + VALIDITY_MS), csr.getSubject(),
                    new JcaPKCS10CertificationRequest(csr).getPublicKey())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(leaf.getEncoded());
            out.write(ca.getEncoded());
            chain = out.toByteArray();
        } catch (Exception e) {
            reply.writeException(new IllegalStateException("cannot sign: " + e.getMessage()));
            return true;
        }
        reply.writeNoException();
        reply.writeByteArray(chain);
        return true;
    }
}
