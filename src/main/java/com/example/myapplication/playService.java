/*
 * Searches the app's active notifications on every start command and makes the one with id 1 this
 * service's foreground notification; binding is refused.
 */
package com.example.myapplication;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

/**
 * Keeps playback in the foreground. MainActivity.playMusic posts notification 1 just before it
 * starts this service, which puts that same notification in the foreground.
 */
public class playService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            // Without a posted notification 1, startForeground is never called.
            if (posted.getId() == 1)
                startForeground(1, posted.getNotification());
        }
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
