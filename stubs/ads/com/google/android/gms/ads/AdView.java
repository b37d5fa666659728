/*
 * Stand-in for the ad SDK's banner view, which no registry here serves: an empty view that can
 * be placed in a layout by class name; loadAd loads and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the SDK, there is no ad size or ad unit ID check.
     */
    public void loadAd(AdRequest request) {
    }
}
