// A plain local stand-in for the mobile ads SDK entry point (does nothing), used by this project's tests and start;
// not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
