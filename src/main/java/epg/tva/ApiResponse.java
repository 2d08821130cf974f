package epg.tva;

/**
 * Holds a fetched body and its absolute expiry in epoch milliseconds.
 */
public class ApiResponse {
    public final String body;
    public final long expiry; // Time in milliseconds until which the response may be cached

    public ApiResponse(String body, long expiry) {
        this.body = body;
        this.expiry = expiry;
    }
}
