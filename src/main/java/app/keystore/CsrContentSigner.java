/*
 * Holds a Signature initialised for signing with the given key and a buffer for the bytes to be
 * signed. The same algorithm name both selects the Signature and is mapped to an ASN.1
 * AlgorithmIdentifier by Bouncy Castle, so it must be a name both know, such as "SHA256withRSA".
 */
package app.keystore;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Collects the bytes to sign and holds the signature, ready for signing with the private key.
 */
public class CsrContentSigner {
    public final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    public final Signature signature;
    public final String algorithm;

    public CsrContentSigner(PrivateKey privateKey, String algorithm) throws NoSuchAlgorithmException {
        this.algorithm = algorithm;
        // An unknown algorithm name reaches the caller as NoSuchAlgorithmException, while a key
        // that does not suit it becomes an IllegalArgumentException.
        this.signature = Signature.getInstance(algorithm);
        try {
            this.signature.initSign(privateKey);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("cannot sign with this key", e);
        }
    }

    public AlgorithmIdentifier algorithmIdentifier() {
        return new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
    }
}
