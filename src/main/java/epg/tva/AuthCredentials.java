package epg.tva;

/**
 * What the auth request answers: the hash and timestamp every request carries, and the base URL
 * of the API.
 */
public class AuthCredentials {
    /**
     * All three values are fixed at construction, and an instance never changes afterwards.
     */
    public final String authHash;
    public final String authTimestamp;
    public final String baseUrl;

    public AuthCredentials(String authHash, String authTimestamp, String baseUrl) {
        this.authHash = authHash;
        this.authTimestamp = authTimestamp;
        this.baseUrl = baseUrl;
    }
}
