/*
 * Stand-in for the ad network, which is not rebuilt here: no ad is ever loaded, so the ad
 * layout stays empty and a refresh does nothing.
 */
package com.daldaro;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.removeAllViews();
    }

    static void refresh() {
    }
}
