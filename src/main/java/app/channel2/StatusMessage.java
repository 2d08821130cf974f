/*
 * Holds a numeric code paired with a message text.
 */
package app.channel2;

public class StatusMessage {
    public int code;
    public String message;
}
