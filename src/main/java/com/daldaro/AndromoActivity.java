/*
 * Runs a fixed two-step setup for every screen. onCreate first lets the subclass inflate its
 * layout, then finds the toolbar view and keeps it in a field. onPostCreate runs later and reads
 * that same field, so it depends on onCreate having stored it. Whether the toolbar is used, and
 * whether it shows an up arrow, is decided by the subclass through isToolbarEnabled and
 * isParentReachable. The remaining abstract members are only declared here and are never called.
 */
package com.daldaro;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the content view comes from setContentView(), and a v7 Toolbar with
 * the id toolbar becomes the action bar. Once the screen is created its colours are handed to
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeHelper {
        /**
         * True when the app's theme has the given name, ignoring case.
         */
        public boolean isTheme(Context context, String name) {
            // The theme id is 0 when the application declares no theme, and the check means
            // getResourceEntryName is never given 0.
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).equalsIgnoreCase(name);
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, because the toolbar exists only once the subclass's
        // layout is inflated.
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar leaves the field null, and then both onCreate and
        // onPostCreate skip all toolbar work.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // The up arrow is shown only when the subclass reports its parent as reachable.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) {
            // The text colour is read from the toolbar's own context, which carries any theme set
            // on the toolbar. The primary colour is read from the activity.
            Context toolbarContext = toolbar.getContext();
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    ThemeUtils.getForegroundColor(toolbarContext));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called with the toolbar's background and text colours; color is -1 when there is none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * By default the inflater and the flag are ignored, and the call only defers to the
     * framework's onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
