package rating;

/**
 * Parental rating hrefs and the rating shown for each, at the same positions.
 */
public class RatingMap {
    public static final String[] ratingHrefs = {
            "urn:fvc:metadata:cs:ContentRatingCS:2014-07:u",
            "urn:fvc:metadata:cs:ContentRatingCS:2014-07:pg",
            "urn:fvc:metadata:cs:ContentRatingCS:2014-07:12",
            "urn:fvc:metadata:cs:ContentRatingCS:2014-07:15",
            "urn:fvc:metadata:cs:ContentRatingCS:2014-07:18"};
    /**
     * Index-aligned with ratingHrefs: the value at position i is shown for the href at i. Both
     * arrays must change together and keep equal length.
     */
    public static final String[] ratingValues = {"U", "PG", "12", "15", "18"};
}
