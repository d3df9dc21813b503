/*
 * Keeps a count of started activities and, only on the move from none to one while fromMain is
 * true, asks InterServer to show the OPEN_INTER position in the activity just started. The ad's
 * shown and close callbacks set mOpenShowing and pass the event to every registered
 * AppOpenListener, and isInApp and isOpenShowing let other code read this state. The single
 * instance does nothing until it is passed to registerActivityLifecycleCallbacks, as App.onCreate
 * does.
 */
package com.github.shadowsocks.server;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the app's started activities and shows the app-open ad when the app comes to the
 * foreground, unless fromMain has been cleared (LockerService clears it after a notification tap).
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private static AppOpenManager sInstance;
    private final List<AppOpenListener> mListeners = new ArrayList<>();
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped. Going from activity A to B
     * starts B before A stops, so the count goes 1, 2, 1 and no ad is shown.
     */
    private int mStartedCount = 0;
    // An activity is being created and not yet started, as when the app is launched.
    private boolean mLaunching = false;
    private boolean mOpenShowing = false;
    public boolean fromMain = true;

    public interface AppOpenListener {
        void openDismiss();

        void openShown();
    }

    public static AppOpenManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppOpenManager();
        }
        return sInstance;
    }

    /**
     * A listener added twice is called twice, and unRegisterListener removes one occurrence.
     */
    public void registerListener(AppOpenListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterListener(AppOpenListener listener) {
        mListeners.remove(listener);
    }

    public boolean isInApp() {
        return mStartedCount > 0 || mLaunching;
    }

    public boolean isOpenShowing() {
        return mOpenShowing;
    }

    private void showOpenAd(Activity activity) {
        InterServer.INSTANCE.showIfAvailable(activity, "OPEN_INTER", new AdInnerServer.ShowListener() {
            @Override
            public void shown() {
                mOpenShowing = true;
                // Iterates a copy so a listener may unregister itself inside the callback without
                // breaking the loop.
                for (AppOpenListener listener : new ArrayList<>(mListeners)) {
                    listener.openShown();
                }
            }

            @Override
            public void showErr() {
                // Listeners hear openDismiss only when they were told openShown first.
                if (mOpenShowing) {
                    close();
                }
            }

            @Override
            public void close() {
                mOpenShowing = false;
                for (AppOpenListener listener : new ArrayList<>(mListeners)) {
                    listener.openDismiss();
                }
            }

            @Override
            public void click() {}
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mLaunching = false;
        mStartedCount++;
        if (mStartedCount == 1 && fromMain) {
            showOpenAd(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Cleared again by onActivityStarted or onActivityDestroyed, so an activity finished
        // before it starts does not leave isInApp true.
        mLaunching = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        mLaunching = false;
    }
}
