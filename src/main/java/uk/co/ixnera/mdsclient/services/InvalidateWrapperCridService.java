/*
 * Asks InstalledPackageScanner, using the logger inherited from BaseForegroundService, for the
 * packages with the multiplecridvalues feature. Each returned package name goes to one shared
 * InvalidateCridConsumer built with this service; an empty list does nothing.
 */
package uk.co.ixnera.mdsclient.services;

import android.content.Intent;

import java.util.List;

import app.recommendation.InstalledPackageScanner;

import app.service.BaseForegroundService;
import app.service.InvalidateCridConsumer;

/**
 * Invalidates the CRIDs of installed packages that support multiple CRID values
 */
public class InvalidateWrapperCridService extends BaseForegroundService {

    public static final int DEFAULT_FLAGS = 0;

    @Override
    public void doWork(Intent intent) {
        List<String> wrappers = new InstalledPackageScanner(logger).findPackagesWithFeature("freeview.features.multiplecridvalues");
        InvalidateCridConsumer invalidateCridConsumer = new InvalidateCridConsumer(this);
        wrappers.forEach(invalidateCridConsumer);
    }

    @Override
    public int getNotificationId() {
        return 101;
    }

}
