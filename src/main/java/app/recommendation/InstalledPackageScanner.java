package app.recommendation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.channel2.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists installed packages that declare a given feature as a required feature in their manifest.
 */
public class InstalledPackageScanner {

    public final AppLogger appContext;

    public InstalledPackageScanner(final AppLogger appContext) {
        this.appContext = appContext;
    }

    /**
     * Finds all packages which have defined the requested feature in their manifest
     *
     * @param featureName the name of the feature of interest
     * @return the list of packages defined that feature
     */
    public List<String> findPackagesWithFeature(final String featureName) {
        final Context c = appContext.appContext;
        final PackageManager packageManager = c.getPackageManager();
        final List<String> packageNames = new ArrayList<>();
        // Flag 0 returns all installed applications without extra data. Each one is then queried
        // for its required features.
        final List<ApplicationInfo> installed = packageManager.getInstalledApplications(0);

        for (final ApplicationInfo appInfo : installed) {
            boolean hasThisFeature = false;
            PackageInfo packageInfo;

            try {
                // A package removed between the listing and this query is skipped.
                packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_CONFIGURATIONS);
            } catch (PackageManager.NameNotFoundException exc) {
                final String errorMessage = "Could not find installed package: " + appInfo.packageName;
                appContext.log(Log.WARN, errorMessage);
                continue;
            }

            // reqFeatures is null for packages that declare no features.
            if (packageInfo.reqFeatures != null) {
                for (final FeatureInfo featureInfo : packageInfo.reqFeatures) {
                    if (featureName.equals(featureInfo.name)) {
                        hasThisFeature = true;
                        break;
                    }
                }
            }
            if (hasThisFeature) {
                packageNames.add(appInfo.packageName);
            }
        }

        return packageNames;
    }



}
