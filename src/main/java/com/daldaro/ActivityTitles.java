/*
 * Looks up a screen's title by index in the activity_000_titles string array and needs no
 * instance, only a Context for the resources.
 */
package com.daldaro;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the app's activity at the given index of activity_000_classes, or the app's
     * name for an index outside it.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index that is negative or at or past the array length falls back to app_name; with
        // five titles, index 5 gives the app name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
