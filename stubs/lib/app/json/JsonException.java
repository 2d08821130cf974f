// Stand-in for the bundled JSON library's exception (unchecked), which is not served under this name.
package app.json;

public class JsonException extends RuntimeException {
    public JsonException(String message) {
        super(message);
    }
}
