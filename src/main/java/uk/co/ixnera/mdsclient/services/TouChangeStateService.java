package uk.co.ixnera.mdsclient.services;

import android.content.Intent;

import app.service.BaseForegroundService;

/**
 * This class is responsible for forwarding a TOU change to the HomePage service
 */
public class TouChangeStateService extends BaseForegroundService {

    /**
     * Starts the HomePage service with the TOU change action
     * @param intent Intent
     */
    @Override
    public void doWork(Intent intent) {
        // Forwards the TOU change as its own action, which HomePageService treats like any action
        // outside the named cases.
        Intent startServiceIntent = new Intent(getApplicationContext(), HomePageService.class);
        startServiceIntent.setAction("uk.co.ixnera.action.TOU_CHANGE");
        getApplicationContext().startForegroundService(startServiceIntent);
    }

    @Override
    public int getNotificationId() {
        return 102;
    }
}
