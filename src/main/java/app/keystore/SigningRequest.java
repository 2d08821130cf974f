/*
 * Carries an encoded certification request together with the CertificateManager and
 * SslConfigurator that produced it, as one value for the installer.
 */
package app.keystore;

public final class SigningRequest {
    public final CertificateManager manager;
    public final byte[] csrBytes;
    public final SslConfigurator sslConfig;

    public SigningRequest(CertificateManager manager, byte[] csrBytes, SslConfigurator sslConfig) {
        this.manager = manager;
        this.csrBytes = csrBytes;
        this.sslConfig = sslConfig;
    }
}
