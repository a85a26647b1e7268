/*
 * Handles a notification tap on IntentService's worker thread. It forwards the list key it was
 * started with as a local "message_arrived" broadcast, under the same extra name, to receivers in
 * this process.
 */
package obnelor.yaacov.advancedshopping.Services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class NotifClickService extends IntentService {

    public NotifClickService() {
        super("NotifClickService");
    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // An intent without the list-key extra produces no broadcast.
        if (intent.hasExtra(MassageService.NOTIF_PENDIG_EXTRA_LIST_KEY)) {

            Log.i("cms frm MassageService ", intent.getStringExtra(MassageService.NOTIF_PENDIG_EXTRA_LIST_KEY));
            String listKey = intent.getStringExtra(MassageService.NOTIF_PENDIG_EXTRA_LIST_KEY);


            Intent localBroadcastIntent = new Intent("message_arrived");
            localBroadcastIntent.putExtra(MassageService.NOTIF_PENDIG_EXTRA_LIST_KEY, listKey);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    localBroadcastIntent);
        }
    }
}
