/*
 * Keeps one shared object that passes VPN service events on to registered listeners and tracks how
 * long the current connection has lasted. The object is created on the first call to getServer.
 * handleStatChange records the state, then starts a once-a-second timer on Connected and stops it
 * on any other state. Each tick is posted to the main looper, where updateTimes works out the
 * elapsed time, takes stored time away from unpaid users and reports the total through
 * onConnectedGo. Every handle method walks the same listener list and skips null entries.
 */
package com.github.shadowsocks.server;

import android.os.Handler;
import android.os.Looper;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.TrafficStats;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.preference.DataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProxyServer {
    private static ProxyServer sInstance;
    private List<ProxyStatListener> mStatListeners = new ArrayList<>();
    /**
     * Reads as Idle until the first call to handleStatChange.
     */
    private BaseService.State mCurState = BaseService.State.Idle;
    private TimerTask mTimerTask;
    /**
     * The Timer is kept for the object's whole life; only single tasks are cancelled, so repeated
     * connects reuse its one background thread.
     */
    private Timer mTimer = new Timer();
    private long mStartTime;
    private long mConnectedTime;
    /**
     * Ticks are posted here so that updateTimes and the listener callbacks run on the main thread,
     * not on the Timer thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface ProxyStatListener {
        void stateChanged(BaseService.State state, String profileName, String msg);
        void onServiceConnected(IShadowsocksService service);
        void trafficUpdated(long profileId, TrafficStats stats);
        void trafficPersisted(long profileId);
        void onServiceDisconnected();
        void onBinderDied();
        void onConnectedGo(long connectTime);
    }

    public static ProxyServer getServer() {
        if (sInstance == null) {
            sInstance = new ProxyServer();
        }
        return sInstance;
    }

    public void registerListener(ProxyStatListener listener) {
        mStatListeners.add(listener);
    }

    public void unRegisterListener(ProxyStatListener listener) {
        mStatListeners.remove(listener);
    }

    public void handleStatChange(BaseService.State state, String profileName, String msg) {
        mCurState = state;
        if (state == BaseService.State.Connected) {
            startTimer();
        } else {
            stopTimer();
        }
        // ArrayList's iterator fails fast, so a listener must not register or unregister from
        // inside any callback.
        for (ProxyStatListener stat : mStatListeners) {
            if (stat != null) {
                stat.stateChanged(state, profileName, msg);
            }
        }
    }

    /**
     * Resets the start point, so the connected time counts from this Connected state. A task left
     * from an earlier Connected state is cancelled first, so only one task ticks.
     */
    private void startTimer() {
        stopTimer();
        mStartTime = System.currentTimeMillis();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mMainHandler.post(() -> updateTimes());
            }
        };
        // A delay of 0 makes the first tick run at once, so listeners hear a connected time near 0
        // right after connecting.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    // Runs once a second while connected; unpaid users use up their stored VIP time.
    final void updateTimes() {
        // Elapsed time since startTimer; for example, a start at 10 000 ms and a tick at 13 000 ms
        // gives 3 000.
        mConnectedTime = System.currentTimeMillis() - mStartTime;
        if (!PayServer.INSTANCE.isPaid()) {
            Long vipTime = DataStore.INSTANCE.getPublicStore().getLong("vipTime");
            // A missing value counts as 0.
            long totalTime = vipTime != null ? vipTime.longValue() : 0L;
            totalTime -= 1000;
            // Clamps at zero: 2 500 becomes 1 500, but 500 becomes -500 and is stored as 0.
            totalTime = Math.max(totalTime, 0);
            DataStore.INSTANCE.getPublicStore().putLong("vipTime", totalTime);
        }
        // Listeners are told on every tick, whether or not the user has paid.
        handleConnectGo();
    }

    private void stopTimer() {
        // Cancelling stops later runs only; a tick already posted to the handler can still run
        // once.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    public void handleConnect(IShadowsocksService service) {
        for (ProxyStatListener stat : mStatListeners) {
            if (stat != null) {
                stat.onServiceConnected(service);
            }
        }
    }

    public void handleTrafficUpdated(long profileId, TrafficStats stats) {
        for (ProxyStatListener stat : mStatListeners) {
            if (stat != null) {
                stat.trafficUpdated(profileId, stats);
            }
        }
    }

    public void handleTrafficPersisted(long profileId) {
        for (ProxyStatListener stat : mStatListeners) {
            if (stat != null) {
                stat.trafficPersisted(profileId);
            }
        }
    }

    public void handleDisconnected() {
        for (ProxyStatListener stat : mStatListeners) {
            if (stat != null) {
                stat.onServiceDisconnected();
            }
        }
    }

    public void handleDied() {
        for (ProxyStatListener stat : mStatListeners) {
            if (stat != null) {
                stat.onBinderDied();
            }
        }
    }

    public void handleConnectGo() {
        for (ProxyStatListener stat : mStatListeners) {
            if (stat != null) {
                stat.onConnectedGo(mConnectedTime);
            }
        }
    }

    public BaseService.State getCurState() {
        return mCurState;
    }

    public void stopVpn() {
        // Asks the service to stop only when the current state allows stopping.
        if (mCurState != null && mCurState.getCanStop()) {
            Core.INSTANCE.stopService();
        }
    }

    /**
     * stopTimer does not reset this value, so after a disconnect it keeps the last measured
     * duration.
     */
    public long getConnectedTime() {
        return mConnectedTime;
    }
}
