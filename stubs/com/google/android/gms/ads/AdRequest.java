// Stand-in for the ad library's AdRequest (not served here; an ad service is not rebuilt): an
// empty request that AdView.loadAd takes.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
