/*
 * Reads colors and resource ids from a context's theme attributes, and wraps contexts in another
 * theme.
 */
package com.daldaro;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        // Resolves attr against the context's theme. getColor gives 0 when the attribute is
        // absent, and recycle in finally releases the array even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true for resolveRefs follows attribute references down to the final resource. A
        // false from resolveAttribute maps to 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or primaryColor when the theme has none.
     */
    static int getSecondaryColor(Context context, int primaryColor) {
        // A theme whose secondary color is 0 (fully transparent black) is treated like one without
        // it and gets primaryColor.
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        return color != 0 ? color : primaryColor;
    }
}
