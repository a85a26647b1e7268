// A plain local stand-in for an ad request (carries nothing), used by this project's tests and start; not the real SDK.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
