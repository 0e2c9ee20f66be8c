// Stand-in for the ATAK host: posts a notification through Android's NotificationManager, in the
// context of the current map view.
package com.atakmap.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import com.atakmap.android.maps.MapView;

public class NotificationUtil {
    private static final NotificationUtil INSTANCE = new NotificationUtil();
    private static final String CHANNEL = "atak";

    public static NotificationUtil getInstance() { return INSTANCE; }

    public void postNotification(int id, int icon, String title, String ticker, String message) {
        Context context = MapView.getMapView().getContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
            new NotificationChannel(CHANNEL, "ATAK", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(id, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setTicker(ticker)
            .setContentText(message)
            .build());
    }
}
