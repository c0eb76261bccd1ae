// Stand-in for the ad library's AdView (not served here; an ad service is not rebuilt): a plain
// empty View that a layout can hold. loadAd shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here, so no ad loads, unlike the library's AdView, which requests and shows one.
     */
    public void loadAd(AdRequest request) {
    }
}
