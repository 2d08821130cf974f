package app.request;

import app.channel2.AppLogger;
import app.recommendation.RefreshPreferences;

/**
 * One refresh of the recommendation rows, handed from package to package.
 */
public class RecommendationRequest {
    public boolean firstTimeInstall;
    public boolean includeHidden;
    public boolean featureAvailable;
    public boolean initialRefresh;
    public String packageName;
    public final RefreshPreferences refreshPreferences;

    /**
     * The flags start false and packageName starts null until a handler sets them. Each request
     * gets its own RefreshPreferences.
     */
    public RecommendationRequest(AppLogger logger) {
        this.refreshPreferences = new RefreshPreferences(logger);
    }
}
