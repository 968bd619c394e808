// Replacement for the ActionBar-PullToRefresh library (no registry serves it): only the header transformer type the program extends.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Only the nested transformer type exists here, unlike the library class, which also attaches the
 * refresh header.
 */
public class PullToRefreshAttacher {

    /**
     * Drives the pull-to-refresh header view through the states of a pull.
     */
    public static abstract class HeaderTransformer {

        public abstract void onViewCreated(Activity activity, View headerView);

        public abstract void onReset();

        public abstract void onPulled(float percentagePulled);

        public abstract void onRefreshStarted();

        public abstract void onReleaseToRefresh();

        public abstract void onRefreshMinimized();

        public abstract void setBackground(Drawable background);

        public abstract void configurationChanged(Activity activity);
    }
}
