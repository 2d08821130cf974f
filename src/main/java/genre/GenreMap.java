package genre;

import java.util.HashMap;

/**
 * Genre href of a programme to the name shown: the top-level terms of TV-Anytime's ContentCS.
 */
public class GenreMap {
    /**
     * Keyed by the exact href string. An href not listed here has no entry and get returns null,
     * including any finer sub-term of these.
     */
    public static final HashMap<String, String> genres = new HashMap<>();

    static {
        genres.put("urn:tva:metadata:cs:ContentCS:2011:3.1", "Non-fiction/Information");
        genres.put("urn:tva:metadata:cs:ContentCS:2011:3.2", "Sports");
        genres.put("urn:tva:metadata:cs:ContentCS:2011:3.3", "Leisure/Hobby/Lifestyle");
        genres.put("urn:tva:metadata:cs:ContentCS:2011:3.4", "Fiction/Drama");
        genres.put("urn:tva:metadata:cs:ContentCS:2011:3.5", "Amusement/Entertainment");
        genres.put("urn:tva:metadata:cs:ContentCS:2011:3.6", "Music");
    }
}
