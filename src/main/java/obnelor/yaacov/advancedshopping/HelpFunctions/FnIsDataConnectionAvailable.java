/*
 * Reports whether the device has an active network that is connected or still connecting, as given
 * by the system connectivity service.
 */
package obnelor.yaacov.advancedshopping.HelpFunctions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/* It check for the availability of the internet */

public class FnIsDataConnectionAvailable {




    public boolean isDataConnectionAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the result is null, which counts as no connection.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

    }


}
