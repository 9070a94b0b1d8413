/*
 * Sets up the app's services once per process and tracks which activities are visible. onCreate
 * sets up the API client, version info and a session callback that takes the driver offline. It
 * adds leak detection in debug builds, analytics outside the dev API, deep links when enabled,
 * notification channels and the default theme, then registers itself for activity lifecycle
 * callbacks. Those callbacks keep ActivityUtils' open-activity count and in-chat flag.
 * DRFirebaseMessagingService reads them to choose notification priority and to hide notifications
 * for the chat on screen.
 */
package com.lantara.driver.template;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.analytics.FirebaseAnalytics;
import com.lantara.android.shared.analytics.SegmentAnalytics;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.DeepLinkUtils;
import com.lantara.android.shared.util.PackageUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.ThemeUtils;
import com.lantara.driver.template.utils.DriverUtils;
import com.lantara.driver.template.utils.NotificationChannelsHelper;
import com.lantara.driver.template.utils.VersionUtils;
import com.squareup.leakcanary.LeakCanary;

public class LantaraApp extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        boolean useDevApi = PackageUtils.isDev(getPackageName());
        // The dev flag from the package name picks the API environment and also skips all
        // analytics setup below.
        RequestHelper.initialize(this, getString(R.string.api_key), useDevApi);


        VersionUtils.initialize(this);

        SessionUtils.initialize(new SessionUtils.SessionInvalidCallback() {
            @Override
            public void onSessionInvalid() {
                DriverUtils.setOffline(LantaraApp.this);
            }
        });

        if (PackageUtils.isDebug(getPackageName())) {
            LeakCanary.install(this);
        }

        // Firebase analytics is always added here, Segment only when segment_enabled is true, and
        // initialize is called after every service has been added.
        if (!useDevApi) {
            AnalyticsHelper analyticsHelper = AnalyticsHelper.Companion.getInstance();

            FirebaseAnalytics firebaseAnalytics = new FirebaseAnalytics();
            analyticsHelper.addAnalyticsService(firebaseAnalytics);

            // setup segment analytics
            if (getResources().getBoolean(R.bool.segment_enabled)) {
                String key = getString(R.string.segment_apikey);
                SegmentAnalytics segmentAnalytics = new SegmentAnalytics(key);
                analyticsHelper.addAnalyticsService(segmentAnalytics);
            }

            analyticsHelper.initialize(this);
        }

        if (getResources().getBoolean(R.bool.branch_enabled)) {
            DeepLinkUtils.initialize(this);
        }

        // setup channels
        NotificationChannelsHelper.Companion.createNotificationChannels(this);
        ThemeUtils.setDefaultTheme(this);

        // Application.onCreate runs before any activity is created, so every activity start and
        // stop is counted.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before classes from secondary dex files are loaded, or
        // those classes fail to load on older Android versions.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity,Bundle savedInstanceState) {
    }

    /**
     * Incremented on start and decremented on stop, not pause. A paused but still visible
     * activity stays counted, and one paused and resumed again is not counted twice.
     */
    @Override
    public void onActivityStarted(Activity activity) {

        ActivityUtils.incrementOpenActivities();
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Chat is marked open on resume and closed on stop, so a chat paused under a dialog stays
        // open.
        if(activity instanceof ChatActivity)
            ActivityUtils.setInChat(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {

        // The in-chat flag is cleared before the count drops, so both change together when the
        // chat stops.
        if(activity instanceof ChatActivity)
            ActivityUtils.setInChat(false);

        // Keeps the count balanced with onActivityStarted; zero means no activity is started,
        // which the messaging service treats as the app being in the background.
        ActivityUtils.decrementOpenActivities();
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
