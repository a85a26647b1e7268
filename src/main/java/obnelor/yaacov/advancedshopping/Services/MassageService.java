/*
 * Turns incoming Firebase messages that carry a notification part into a system notification whose
 * tap relays a list key. onMessageReceived reads the title, the body and an optional "listKey"
 * data entry, then hands them to sendNotification. That method wraps the key in an Intent for
 * NotifClickService and attaches it as the tap action. On Android O and later it registers a
 * channel first and uses the framework builder; earlier versions use the compat builder.
 */
package obnelor.yaacov.advancedshopping.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import obnelor.yaacov.advancedshopping.R;

public class MassageService extends FirebaseMessagingService {
    public static final String NOTIF_PENDIG_EXTRA_LIST_KEY = "notifPendingExtraListKey";
    static final int NOTIF_PENDING_REQ_CODE = 23;
    final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages have no notification part, so they are dropped here and nothing is
        // shown.
        if (remoteMessage.getNotification() != null) {

            String title = remoteMessage.getNotification().getTitle();
            String massage = remoteMessage.getNotification().getBody();

            // Kept when the message's data map carries no list key.
            String listKey = "NO List Key";

            if (remoteMessage.getData().containsKey("listKey")) {
                listKey = remoteMessage.getData().get("listKey");
            }

            Log.e(TAG, listKey);
            sendNotification(title, massage, listKey);

        }
    }

    private void sendNotification(String title, String massage, String listKey) {
        String CHANNEL_ID = "my_channel_01";


        Intent intent = new Intent(this, NotifClickService.class);
        intent.putExtra(NOTIF_PENDIG_EXTRA_LIST_KEY, listKey);

        // Because the request code is fixed, each call reuses the same PendingIntent, and
        // FLAG_UPDATE_CURRENT overwrites its extra with the newest list key.
        PendingIntent pendingIntent = PendingIntent.getService(this, NOTIF_PENDING_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From O on, a notification needs a registered channel; creating a channel whose ID
        // already exists again leaves it as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Hello";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);


            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);

            builder.setSmallIcon(R.drawable.small_icon)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText(massage)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            if (mNotificationManager != null) {
                // The ID is always 1, so a new notification replaces the one already showing
                // instead of stacking.
                mNotificationManager.notify(1, builder.build());
            }
        } else if (mNotificationManager != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.small_icon).setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_MAX);
            // The color and visibility calls are applied only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(getResources().getColor(R.color.colorApp)).setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            builder.setContentTitle(title).setContentText(massage).setAutoCancel(true).setContentIntent(pendingIntent);
            mNotificationManager.notify(1, builder.build());
        }
    }


}
