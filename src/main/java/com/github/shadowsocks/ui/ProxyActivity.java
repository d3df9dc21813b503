/*
 * Drives the VPN home screen: it draws the idle, connecting, connected and disconnecting layouts
 * and moves between them on user taps and on ProxyServer state callbacks. A tap on the idle button
 * goes through manualConnect, which may stop at the VIP dialog for VIP nodes, and then launches
 * the StartService contract. Service state arrives through stateChanged and changeState, and the
 * connecting-tips loop polls ProxyServer until it can pick the connected or disconnected layout.
 * Reward time is stored in milliseconds under vipTime in DataStore's public store, whose change
 * listener refreshes the node title and the remaining-time text. The region lock check in onCreate
 * returns before any view is inflated, so onStart, onBackPressed and onDestroy repeat it before
 * they touch views or listeners.
 */
package com.github.shadowsocks.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceDataStore;

import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.TrafficStats;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.preference.DataStore;
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener;
import com.github.shadowsocks.server.AdInnerServer;
import com.github.shadowsocks.server.InterServer;
import com.github.shadowsocks.server.LockerService;
import com.github.shadowsocks.server.MbRewardServer;
import com.github.shadowsocks.server.NativeServer;
import com.github.shadowsocks.server.NetServer;
import com.github.shadowsocks.server.NodeInfo;
import com.github.shadowsocks.server.NodeServer;
import com.github.shadowsocks.server.PayServer;
import com.github.shadowsocks.server.ProxyServer;
import com.github.shadowsocks.server.RewardServer;
import com.github.shadowsocks.server.SelfServer;
import com.github.shadowsocks.utils.ActionServer;
import com.github.shadowsocks.utils.StartService;
import com.github.shadowsocks.widget.ProtectDialog;
import com.github.shadowsocks.widget.RateDialog;
import com.github.shadowsocks.widget.ServerLockDialog;
import com.github.shadowsocks.widget.SpinGetDialog;
import com.github.shadowsocks.widget.VipDialog;
import com.github.shadowsocks.widget.WifiCheckDialog;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import proxy.vpn.network.safe.R;

public class ProxyActivity extends AppCompatActivity implements ProxyServer.ProxyStatListener,
        OnPreferenceDataStoreChangeListener, NodeFragment.NodeCallback {

    /**
     * Main-looper handler that runs the one-second steps of the connecting-tips loop on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Day-only pattern in the default locale, so two timestamps format equal exactly when they
     * fall on the same local calendar day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    /**
     * Registered as a field initializer so it is in place before the activity starts; only a true
     * result resets the home layout to the disconnected state, and false or null leaves it
     * unchanged.
     */
    private ActivityResultLauncher mProxyChecker = registerForActivityResult(new StartService(), granted -> {
        if (granted != null && granted) {
            changeToDisconnected();
        }
    });

    /**
     * NEW_TASK lets callers that hold only an application or service context start this screen.
     */
    public static void goProxyAct(Context context) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pay state is synced first so that initUi's isPaid check, a few lines below, can decide
        // whether to show the VIP and pay views.
        PayServer.INSTANCE.syncPaid();
        PayServer.INSTANCE.syncPayInfo();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4002);

        // Returning here skips setContentView, so no view fields or listeners exist for a
        // region-locked launch; finish runs from the dialog's callback.
        if (NetServer.INSTANCE.needsRegionLock(this)) {
            ServerLockDialog mLockDlg = new ServerLockDialog(this);
            mLockDlg.show(this::finish);
            return;
        }
        LockerService.Companion.startLockerListener(this);
        setContentView(R.layout.layout_proxy);
        ProxyServer.getServer().registerListener(this);
        initUi();
        initEvent();

        // A failure in ensureNotEmpty is only printed, and the screen still starts in the idle
        // state.
        try {
            ProfileManager.INSTANCE.ensureNotEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        changeState(BaseService.State.Idle);
        DataStore.INSTANCE.getPublicStore().registerChangeListener(this);
        if (getIntent() != null && "proxy.vpn.network.safe.reward".equals(getIntent().getAction())) {
            getVip();
        }
        // Cycles through the protect dialog, the spin page and nothing on successive launches
        int showProStatus = DataStore.INSTANCE.getPublicStore().getInt("lastMainProtect", 0);
        // Java's remainder keeps the sign, so a stored 0 gives -1 and nothing is shown; stored 1,
        // 2 and 3 give 0, 1 and 2, and stored 4 wraps back to 0.
        showProStatus = (showProStatus - 1) % 3;
        if (showProStatus == 0 && InterServer.INSTANCE.isCached("MAIN_PRO_INTER")) {
            showProtectDlg();
        } else if (showProStatus == 1) {
            showSpinAct("FROM_PROTECT");
        }
        // The counter is read again instead of reusing showProStatus, because showProStatus has
        // already been shifted and reduced.
        DataStore.INSTANCE.getPublicStore().putInt("lastMainProtect",
                DataStore.INSTANCE.getPublicStore().getInt("lastMainProtect", 0) + 1);
        showSpinVip();
        prepareAds();
    }

    /**
     * Runs on every return to the screen, so the Wi-Fi badge, the rate prompt and the connection
     * layout are rebuilt from stored state each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActionServer.INSTANCE.report("MAIN");
        if (NetServer.INSTANCE.needsRegionLock(this)) {
            return;
        }
        // The rate dialog is held back while the VIP dialog is on screen, so the two never stack.
        if (RateDialog.Companion.needAutoShow() && mRateDlg != null && !mVipDlg.isShown()) {
            mRateDlg.show();
        }
        boolean wifiChecked = DataStore.INSTANCE.getPublicStore().getBoolean("lastWifiChecked", false);
        if (wifiChecked) {
            showWifiCheckAnim("wifichecked.svga");
            showWifiInfo();
        } else {
            showWifiCheckAnim("wifinotchecked.svga");
        }
        // jumpAnim is true here, so returning to an already connected session skips the fade and
        // the interstitial ad.
        if (ProxyServer.getServer().getCurState() == BaseService.State.Connected) {
            changeToConnected(true);
        } else {
            changeToDisconnected();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The spin native ad is prepared only while spinShown is false, the same flag that makes
     * showSpinAct return early.
     */
    private void prepareAds() {
        InterServer.INSTANCE.prepare(this, "MAIN_INTER");
        MbRewardServer.INSTANCE.initMopub(this, "YOUR_MOPUB_REWARDED_AD_UNIT_ID");
        RewardServer.INSTANCE.prepare(this);
        boolean spinShown = DataStore.INSTANCE.getPublicStore().getBoolean("spinShown", false);
        if (!spinShown) {
            NativeServer.INSTANCE.prepare(this, "SPIN_BAN");
        }
    }

    /**
     * The click is reported even when the spin page has already been shown and nothing opens.
     */
    private void showSpinAct(String from) {
        ActionServer.INSTANCE.report("SPIN_MANUAL", from);
        boolean spinShown = DataStore.INSTANCE.getPublicStore().getBoolean("spinShown", false);
        if (spinShown) {
            return;
        }
        SpinActivity.Companion.goSpin(this, from);
    }

    /**
     * Pays out a pending spin prize once, on the first launch that falls on a different local day
     * than spinGaidDay; clearing spinGaid stops it from paying again.
     */
    private void showSpinVip() {
        if (!DataStore.INSTANCE.getPublicStore().getBoolean("spinGaid", false)) {
            return;
        }
        long gaidDay = DataStore.INSTANCE.getPublicStore().getLong("spinGaidDay", 0L);
        if (gaidDay == 0) {
            return;
        }
        long curDay = new Date().getTime();
        if (dateFormat.format(gaidDay).equals(dateFormat.format(curDay))) {
            return;
        }
        ActionServer.INSTANCE.report("SPIN_YEAR_DONE");
        DataStore.INSTANCE.getPublicStore().putBoolean("spinGaid", false);
        if (mSpinGetDlg != null) {
            mSpinGetDlg.show();
        }
        int spinDay = DataStore.INSTANCE.getPublicStore().getInt("spinDay", 0);
        int spinYear = DataStore.INSTANCE.getPublicStore().getInt("spinYear", 0);
        // spinYear years count as 365 days each; for example spinYear 1 and spinDay 3 add 368 ×
        // 86,400,000 = 31,795,200,000 ms.
        long addTimes = spinYear * 365 * 86400000L + spinDay * 86400000L;
        addVipTime(addTimes);
    }

    /**
     * The animation loops forever once decoded; when decoding fails the view keeps whatever it
     * already showed.
     */
    private void showWifiCheckAnim(String anim) {
        new SVGAParser(this).decodeFromAssets(anim, new SVGAParser.ParseCompletion() {
            @Override
            public void onComplete(SVGAVideoEntity videoEntity) {
                mWifiCheckAnim.setLoops(-1);
                mWifiCheckAnim.setImageDrawable(new SVGADrawable(videoEntity));
                mWifiCheckAnim.startAnimation();
            }

            @Override
            public void onError() {}
        });
    }

    /**
     * The badge shows the slowest of the three stored regional pings, each defaulting to 50; for
     * example 80, 140 and 60 show 140ms in the warning colour.
     */
    private void showWifiInfo() {
        int us = DataStore.INSTANCE.getPublicStore().getInt("lastUsPing", 50);
        int eur = DataStore.INSTANCE.getPublicStore().getInt("lastEuroPing", 50);
        int asia = DataStore.INSTANCE.getPublicStore().getInt("lastAsiaPing", 50);
        us = us > eur ? us : eur;
        us = us > asia ? us : asia;
        mWifiCheckInfo.setText(us + "ms");
        // Above 200 ms the error colour is used, above 100 ms the warning colour, and otherwise
        // the normal colour.
        if (us > 200) {
            mWifiCheckInfo.setTextColor(getResources().getColor(R.color.check_error));
        } else if (us > 100) {
            mWifiCheckInfo.setTextColor(getResources().getColor(R.color.check_warn));
        } else {
            mWifiCheckInfo.setTextColor(getResources().getColor(R.color.check_tv_normal));
        }
    }

    private void goWifiCheck(int from) {
        WifiCheckActivity.Companion.goWifiCheck(this, from);
    }

    private void initUi() {
        mOverView = findViewById(R.id.proxy_home_over);
        mDisConnect = findViewById(R.id.proxy_home_disconnect);
        mConnecting = findViewById(R.id.proxy_connecting_anim);
        mDisconnecting = findViewById(R.id.proxy_disconnecting_anim);
        mConnected = findViewById(R.id.proxy_connected_anim);
        mConnectedMid = findViewById(R.id.proxy_connected_mid);
        mConnectedGroup = findViewById(R.id.group_connnected);
        mNodeTitleContainer = findViewById(R.id.proxy_node_container);
        mNodeIconView = findViewById(R.id.proxy_node_icon);
        mNodeVipView = findViewById(R.id.proxy_node_vip);
        mNodeNameView = findViewById(R.id.proxy_node_name);
        mVipView = findViewById(R.id.proxy_free_anim);
        mVipTimeView = findViewById(R.id.proxy_free_info);
        mSettingView = findViewById(R.id.proxy_home_setting);
        mConnectedTime = findViewById(R.id.proxy_connected_time);
        mConnectTips = findViewById(R.id.proxy_open_tips);
        mDrawer = findViewById(R.id.proxy_drawer);
        mNodeContainer = findViewById(R.id.node_change_fragment);
        mParent = findViewById(R.id.proxy_home_ad);
        mNaviRate = findViewById(R.id.navi_rate);
        mNaviPrivacy = findViewById(R.id.navi_privacy);
        mWifiCheckAnim = findViewById(R.id.proxy_check_anim);
        mWifiCheckInfo = findViewById(R.id.proxy_check_info);
        mPayAnim = findViewById(R.id.proxy_pay_anim);

        // All dialogs are built here, before onStart, which reads mRateDlg and mVipDlg.
        mVipDlg = new VipDialog(this);
        mRateDlg = new RateDialog(this, () -> {
            Toast.makeText(this, R.string.rate_low_back, Toast.LENGTH_SHORT).show();
        });
        mProDlg = new ProtectDialog(this);
        mWifiCheckDlg = new WifiCheckDialog(this);
        mSpinGetDlg = new SpinGetDialog(this);

        // The node fragment is added before changeNode(true), which fills the title bar without
        // the reconnect step.
        addNodeFragment();
        changeNode(true);
        updateVipTimes();
        // Paid users never see the reward and pay entry points.
        if (PayServer.INSTANCE.isPaid()) {
            mPayAnim.setVisibility(View.INVISIBLE);
            mVipView.setVisibility(View.INVISIBLE);
            mVipTimeView.setVisibility(View.INVISIBLE);
        } else {
            mPayAnim.setVisibility(View.VISIBLE);
            mVipView.setVisibility(View.VISIBLE);
            mVipTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void initEvent() {
        mNodeTitleContainer.setOnClickListener(view -> {
            ActionServer.INSTANCE.report("MAIN_ROUTE_CLICK");
            showNodeFragment();
        });
        mSettingView.setOnClickListener(view -> {
            mDrawer.openDrawer(Gravity.END);
        });
        mDisConnect.setOnClickListener(view -> {
            ActionServer.INSTANCE.report("CONNECT_CLICK");
            manualConnect();
        });
        // A cancel during connecting swaps the layout straight to disconnected and then stops the
        // VPN; hiding mConnecting also ends the tips loop.
        mConnecting.setOnClickListener(view -> {
            ActionServer.INSTANCE.report("CONNECT_CANCEL");
            changeToDisconnected();
            manualDisconnected();
        });
        // A tap while connected plays the disconnecting animation first; that animation's end
        // callback leads to the disconnected layout.
        mConnected.setOnClickListener(view -> {
            ActionServer.INSTANCE.report("DISCONNECT_CLICK");
            changeToDisconnecting();
            manualDisconnected();
        });
        mVipView.setOnClickListener(view -> {
            ActionServer.INSTANCE.report("MAIN_VIP_CLICK");
            getVip();
        });
        mNaviRate.setOnClickListener(view -> {
            if (mRateDlg != null) {
                mRateDlg.show();
            }
        });
        mNaviPrivacy.setOnClickListener(view -> {
            startActivity(new Intent(this, PrivacyActivity.class));
        });
        mWifiCheckAnim.setOnClickListener(view -> {
            ActionServer.INSTANCE.report("MAIN_WIFI_CLICK");
            goWifiCheck(1);
        });
        mPayAnim.setOnClickListener(view -> {
            ActionServer.INSTANCE.report("MAIN_PAY_CLICK");
            startActivity(new Intent(this, PayActivity.class));
        });
    }

    /**
     * Only the rewarded callback does anything: it credits one day through addVipTime, and errors
     * or closes without a reward change nothing.
     */
    private void getVip() {
        RewardServer.INSTANCE.showIfAvailable(this, new AdInnerServer.RewardListener() {
            @Override
            public void showErr() {}

            @Override
            public void shown() {}

            @Override
            public void rewarded() {
                ActionServer.INSTANCE.report("VIP_DIALOG_OK");
                addVipTime();
            }

            @Override
            public void close() {}
        });
    }

    /**
     * Adds 24 hours, which is 86,400,000 ms, to the stored balance; a missing value counts as 0.
     */
    private void addVipTime() {
        Long currentTimes = DataStore.INSTANCE.getPublicStore().getLong("vipTime");
        long timesL = currentTimes != null ? currentTimes : 0L;
        DataStore.INSTANCE.getPublicStore().putLong("vipTime", timesL + 24 * 1000 * 60 * 60L);
    }

    /**
     * Adds an arbitrary number of milliseconds; showSpinVip uses it for spin prizes.
     */
    private void addVipTime(long timesA) {
        Long currentTimes = DataStore.INSTANCE.getPublicStore().getLong("vipTime");
        long timesL = currentTimes != null ? currentTimes : 0L;
        DataStore.INSTANCE.getPublicStore().putLong("vipTime", timesL + timesA);
    }

    private void addNodeFragment() {
        mNodeFragment = new NodeFragment(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.node_change_fragment, mNodeFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The node list is shown and hidden by switching the container's visibility.
     */
    private void showNodeFragment() {
        getSupportFragmentManager().beginTransaction().show(mNodeFragment);
        mNodeContainer.setVisibility(View.VISIBLE);
    }

    private void hideNodeFragment() {
        getSupportFragmentManager().beginTransaction().hide(mNodeFragment);
        mNodeContainer.setVisibility(View.GONE);
    }

    /**
     * A VIP node needs either a positive vipTime balance or a paid account; otherwise the VIP
     * dialog opens without the Wi-Fi check follow-up and no connection is attempted.
     */
    private void manualConnect() {
        NodeInfo node = NodeServer.INSTANCE.getCurNode();
        Long currentTimes = DataStore.INSTANCE.getPublicStore().getLong("vipTime");
        long timesL = currentTimes != null ? currentTimes : 0L;
        if (node != null && node.isvip && timesL <= 0 && !PayServer.INSTANCE.isPaid()) {
            showVipDlg(false);
            return;
        }
        if (mProxyChecker != null) {
            ActionServer.INSTANCE.report("VPN_CHECKER_LAUNCH");
            mProxyChecker.launch(null);
        }
    }

    /**
     * needShowCheck chains the Wi-Fi check dialog after either choice; it is true only when the
     * dialog follows a successful connection.
     */
    private void showVipDlg(boolean needShowCheck) {
        ActionServer.INSTANCE.report("VIP_DIALOG");
        mVipDlg.show(this, new VipDialog.VipDialogResult() {
            @Override
            public void onRewardClick() {
                ActionServer.INSTANCE.report("VIP_DIALOG_CLICK");
                getVip();
                if (needShowCheck) {
                    showCheckDlg();
                }
            }

            @Override
            public void onRefuse() {
                ActionServer.INSTANCE.report("VIP_DIALOG_CANCEL");
                if (needShowCheck) {
                    showCheckDlg();
                }
            }
        });
    }

    private void showProtectDlg() {
        mProDlg.show(this::showProtectAd);
    }

    private void showCheckDlg() {
        ActionServer.INSTANCE.report("WIFI_DIALOG");
        mWifiCheckDlg.show(() -> {
            goWifiCheck(1);
        });
    }

    private void showProtectAd() {
        InterServer.INSTANCE.showIfAvailable(this, "MAIN_PRO_INTER",
                new AdInnerServer.ShowListener() {
                    @Override
                    public void showErr() {}

                    @Override
                    public void shown() {}

                    @Override
                    public void close() {}

                    @Override
                    public void click() {}
                });
    }

    private void manualDisconnected() {
        ProxyServer.getServer().stopVpn();
    }

    /**
     * Puts the overlay and the connecting animation up, clears the other states and starts the tip
     * loop at the first tip.
     */
    private void changeToConnecting() {
        ActionServer.INSTANCE.report("MAIN_UI_CONNECTING");
        mDisConnect.setVisibility(View.INVISIBLE);
        mDisConnect.setEnabled(false);
        mOverView.setVisibility(View.VISIBLE);
        mConnectedGroup.setVisibility(View.GONE);
        mConnecting.setVisibility(View.VISIBLE);
        mConnecting.startAnimation();
        mDisconnecting.setVisibility(View.GONE);
        mDisconnecting.stopAnimation();
        mConnected.stopAnimation();
        changeConnectingTips(0);
    }

    /**
     * The four messages shown one per second while connecting.
     */
    private int[] mConnectingTips = {
            R.string.coning_one,
            R.string.coning_two,
            R.string.coning_three,
            R.string.coning_four
    };

    /**
     * The loop ends by itself as soon as mConnecting leaves the visible state, for example after a
     * cancel or a state change that hides it.
     */
    private void changeConnectingTips(int currentTip) {
        if (mConnecting.getVisibility() != View.VISIBLE) {
            return;
        }
        // All four tips have shown, about 4 seconds at 1000 ms each. The real service state now
        // picks the connected or the disconnected layout; while it is still connecting, the
        // state is checked again each second.
        if (currentTip >= mConnectingTips.length) {
            boolean connected = ProxyServer.getServer().getCurState() == BaseService.State.Connected;
            if (connected) {
                changeToConnected(false);
            } else if (ProxyServer.getServer().getCurState() == BaseService.State.Connecting) {
                mHandler.postDelayed(() -> changeConnectingTips(currentTip), 1000);
            } else {
                changeToDisconnected();
            }
        } else {
            mConnectTips.setText(mConnectingTips[currentTip]);
            mHandler.postDelayed(() -> {
                changeConnectingTips(currentTip + 1);
            }, 1000);
        }
    }

    /**
     * jumpAnim true just swaps the layouts; false cross-fades them over 300 ms and then offers the
     * main interstitial ad.
     */
    private void changeToConnected(boolean jumpAnim) {
        ActionServer.INSTANCE.report("MAIN_UI_CONNECTED");
        // The connection is recorded in the public store under vpnConnected.
        DataStore.INSTANCE.getPublicStore().putBoolean("vpnConnected", true);
        mDisConnect.setVisibility(View.INVISIBLE);
        mDisConnect.setEnabled(false);
        mDisconnecting.setVisibility(View.GONE);
        mDisconnecting.stopAnimation();
        mConnectedGroup.setVisibility(View.VISIBLE);
        mConnected.setVisibility(View.VISIBLE);
        mConnected.setEnabled(true);
        mConnected.startAnimation();
        // Seeds the timer text from the service; later values come in through onConnectedGo.
        mConnectedTime.setText(formatTime(ProxyServer.getServer().getConnectedTime()));
        mConnectTips.setText(R.string.coned_tips);
        if (!jumpAnim) {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                // The connecting views are hidden only after the fade ends, so they do not vanish
                // before it finishes.
                @Override
                public void onAnimationEnd(Animation animation) {
                    mConnecting.setVisibility(View.GONE);
                    mConnecting.stopAnimation();
                    mOverView.setVisibility(View.GONE);
                }
            });
            mConnecting.startAnimation(anim);
            mOverView.startAnimation(anim);
            AlphaAnimation animCon = new AlphaAnimation(0, 1);
            animCon.setDuration(300);
            mConnected.startAnimation(animCon);
            mConnectedMid.startAnimation(animCon);
            // Whether the ad fails or is closed, the VIP dialog and then the spin page follow; a
            // shown ad defers both until close.
            InterServer.INSTANCE.showIfAvailable(this, "MAIN_INTER",
                    new AdInnerServer.ShowListener() {
                        @Override
                        public void showErr() {
                            showVipDlg(true);
                            showSpinAct("FROM_CONNECT");
                        }

                        @Override
                        public void shown() {}

                        @Override
                        public void close() {
                            showVipDlg(true);
                            showSpinAct("FROM_CONNECT");
                        }

                        @Override
                        public void click() {}
                    });
        } else {
            mConnecting.setVisibility(View.GONE);
            mConnecting.stopAnimation();
            mOverView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the connected group visible under the disconnecting animation so the two can
     * cross-fade.
     */
    private void changeToDisconnecting() {
        mDisConnect.setVisibility(View.INVISIBLE);
        mDisConnect.setEnabled(false);
        mOverView.setVisibility(View.GONE);
        mConnecting.setVisibility(View.GONE);
        mConnecting.stopAnimation();
        mDisconnecting.setVisibility(View.VISIBLE);
        mConnectedGroup.setVisibility(View.VISIBLE);
        mConnected.setEnabled(false);
        new SVGAParser(this).decodeFromAssets("animconnecting.svga", new SVGAParser.ParseCompletion() {
            @Override
            public void onComplete(SVGAVideoEntity videoEntity) {
                // The disconnect animation plays once; its onFinished callback moves the screen to
                // the disconnected layout.
                mDisconnecting.setLoops(1);
                mDisconnecting.setImageDrawable(new SVGADrawable(videoEntity));
                mDisconnecting.startAnimation();
                AlphaAnimation outAnim = new AlphaAnimation(1, 0);
                outAnim.setDuration(300);
                outAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mConnected.setVisibility(View.INVISIBLE);
                        mConnected.stopAnimation();
                    }
                });
                mConnected.startAnimation(outAnim);
                AlphaAnimation inAnim = new AlphaAnimation(0, 1);
                inAnim.setDuration(300);
                mDisconnecting.startAnimation(inAnim);
                mDisconnecting.setCallback(new SVGACallback() {
                    @Override
                    public void onFinished() {
                        changeToDisconnected();
                    }

                    @Override
                    public void onRepeat() {}

                    @Override
                    public void onStep(int i, double v) {}
                });
            }

            @Override
            public void onError() {}
        });
    }

    /**
     * Restores the idle layout with the connect button enabled and every animation stopped.
     */
    final void changeToDisconnected() {
        ActionServer.INSTANCE.report("MAIN_UI_DISCONNECT");
        mOverView.setVisibility(View.VISIBLE);
        mDisConnect.setVisibility(View.VISIBLE);
        mDisConnect.setEnabled(true);
        mConnectedGroup.setVisibility(View.GONE);
        mConnecting.setVisibility(View.GONE);
        mConnecting.stopAnimation();
        mDisconnecting.setVisibility(View.GONE);
        mDisconnecting.stopAnimation();
        mConnected.stopAnimation();
        mConnectTips.setText(R.string.proxy_connect_tips);
    }

    /**
     * Formats milliseconds as HH:MM:SS, capped at 99:59:59 from 99 hours on; for example 3,725,000
     * ms gives 01:02:05.
     */
    private String formatTime(long time) {
        if (time >= 99 * 60 * 60 * 1000L) {
            return "99:59:59";
        }
        long hour = time / (60 * 60 * 1000);
        String hours = String.format(Locale.US, "%02d", hour);
        long minute = (time - hour * 60 * 60 * 1000) / (60 * 1000);
        String minutes = String.format(Locale.US, "%02d", minute);
        long second = (time - hour * 60 * 60 * 1000 - minute * 60 * 1000) / 1000;
        String seconds = String.format(Locale.US, "%02d", second);
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Formats milliseconds as hours and zero-padded minutes with no seconds, capped at 999:59; for
     * example 90,000,000 ms gives 25:00.
     */
    private String formatVipTime(long time) {
        if (time >= 999 * 60 * 60 * 1000L) {
            return "999:59";
        }
        long hour = time / (60 * 60 * 1000);
        long min = (time - hour * 60 * 60 * 1000) / (60 * 1000);
        String minutes = String.format(Locale.US, "%02d", min);
        return hour + ":" + minutes;
    }

    /**
     * Up to one minute shows the prompt text; from 31,449,600,000 ms (364 days) a whole-year
     * count; from 2,592,000,000 ms (30 days) a whole-month count; otherwise hours and minutes.
     */
    private void updateVipTimes() {
        Long currentTimes = DataStore.INSTANCE.getPublicStore().getLong("vipTime");
        long timesL = currentTimes != null ? currentTimes : 0L;
        if (timesL <= 60 * 1000) {
            mVipTimeView.setText(R.string.proxy_vip_tips);
        } else if (timesL >= 31449600000L) {
            // Integer division drops the remainder, so 40 days counted in the month branch below
            // would show 1 month.
            mVipTimeView.setText(getString(R.string.vip_year, timesL / 31449600000L));
        } else if (timesL >= 2592000000L) {
            mVipTimeView.setText(getString(R.string.vip_month, timesL / 2592000000L));
        } else {
            mVipTimeView.setText(formatVipTime(timesL));
        }
    }

    @Override
    public void onBackPressed() {
        // For a region-locked launch mDrawer was never looked up, so the default back handling is
        // used.
        if (NetServer.INSTANCE.needsRegionLock(this)) {
            super.onBackPressed();
            return;
        }
        if (mDrawer == null) {
            super.onBackPressed();
            return;
        }
        // Back first closes whichever side of the drawer is open; the settings button opens the
        // END side.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else if (mDrawer.isDrawerOpen(Gravity.END)) {
            mDrawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A region-locked launch never registered either listener, so there is nothing to remove.
        if (NetServer.INSTANCE.needsRegionLock(this)) {
            return;
        }
        ProxyServer.getServer().unRegisterListener(this);
        DataStore.INSTANCE.getPublicStore().unregisterChangeListener(this);
    }

    @Override
    public void stateChanged(BaseService.State state, String profileName, String msg) {
        changeState(state);
    }

    /**
     * The service reports its state as an ordinal into BaseService.State; a failed call or an
     * out-of-range index falls back to Idle.
     */
    @Override
    public void onServiceConnected(@NonNull IShadowsocksService iShadowsocksService) {
        try {
            changeState(BaseService.State.values()[iShadowsocksService.getState()]);
        } catch (Exception e) {
            changeState(BaseService.State.Idle);
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected() {
        changeState(BaseService.State.Idle);
    }

    /**
     * Called with the session's running time in milliseconds, which formatTime renders.
     */
    @Override
    public void onConnectedGo(long goTime) {
        mConnectedTime.setText(formatTime(goTime));
    }

    @Override
    public void trafficPersisted(long l) {}

    @Override
    public void trafficUpdated(long l, @NonNull TrafficStats trafficStats) {}

    @Override
    public void onBinderDied() {}

    /**
     * Connected does nothing here: the connected layout is chosen by the tips loop or by onStart,
     * so the connect animation and the tips can finish first.
     */
    private void changeState(BaseService.State state) {
        switch (state) {
            case Connecting:
                changeToConnecting();
                break;
            case Connected:
                break;
            default:
                // Other states leave the screen alone while the disconnect animation or the idle
                // button is already visible, so the disconnect animation is not cut short and the
                // idle layout is not redrawn.
                if (mDisconnecting.getVisibility() == View.VISIBLE
                        || mDisConnect.getVisibility() == View.VISIBLE) {
                    break;
                }
                changeToDisconnected();
                break;
        }
    }

    /**
     * Without a current node the title falls back to the US icon and name.
     */
    private void changeNode(boolean jumpOpen) {
        NodeInfo node = NodeServer.INSTANCE.getCurNode();
        if (node == null) {
            mNodeIconView.setImageResource(R.mipmap.ic_us);
            mNodeNameView.setText(R.string.name_us);
            return;
        }
        // Resource ids at or below zero mean no match, and then the current icon is kept and the
        // plain node name is used.
        int iconRes = SelfServer.INSTANCE.getIconId(node.iconname);
        if (iconRes > 0) {
            mNodeIconView.setImageResource(iconRes);
        }
        int nameRes = SelfServer.INSTANCE.getStringId(node.titlename);
        if (nameRes > 0) {
            mNodeNameView.setText(nameRes);
        } else if (!TextUtils.isEmpty(node.name)) {
            mNodeNameView.setText(node.name);
        }
        if (node.isvip) {
            mNodeVipView.setVisibility(View.VISIBLE);
        } else {
            mNodeVipView.setVisibility(View.GONE);
        }
        // jumpOpen true is the first fill from initUi; a later node change while connected stops
        // the VPN and goes through manualConnect again, including its VIP check.
        if (jumpOpen) {
            return;
        }
        boolean connected = ProxyServer.getServer().getCurState() == BaseService.State.Connected;
        if (connected) {
            manualDisconnected();
            manualConnect();
        }
    }

    @Override
    public void onPreferenceDataStoreChanged(@NonNull PreferenceDataStore preferenceDataStore, @NonNull String key) {
        // Only the selected-node key and the VIP balance key refresh the screen; all other keys
        // are ignored.
        if ("cur.node".equals(key)) {
            changeNode(false);
        } else if ("vipTime".equals(key)) {
            updateVipTimes();
        }
    }

    /**
     * Called by the node fragment when it closes.
     */
    @Override
    public void nodeDismiss() {
        hideNodeFragment();
    }

    private ProtectDialog mProDlg;
    private WifiCheckDialog mWifiCheckDlg;
    private SpinGetDialog mSpinGetDlg;
    /**
     * Added once in addNodeFragment and never replaced, so show and hide act on the same instance.
     */
    private Fragment mNodeFragment;
    private DrawerLayout mDrawer;
    private View mOverView;
    /**
     * The idle connect button; changeState also reads its visibility as a sign that the screen is
     * already in the idle layout.
     */
    private View mDisConnect;
    private SVGAImageView mConnecting;
    /**
     * Plays the one-shot disconnect animation; while it is visible changeState does not reset the
     * screen.
     */
    private SVGAImageView mDisconnecting;
    /**
     * The connected animation, which is also the tap target for disconnecting.
     */
    SVGAImageView mConnected;
    private TextView mConnectedTime;
    private View mConnectedGroup;
    private View mConnectedMid;
    private View mSettingView;
    private View mNaviRate;
    private View mNaviPrivacy;
    private View mNodeContainer;
    private View mNodeTitleContainer;
    private View mVipView;
    private View mPayAnim;
    private ImageView mNodeIconView;
    private ImageView mNodeVipView;
    private TextView mNodeNameView;
    private TextView mVipTimeView;
    private TextView mConnectTips;
    private VipDialog mVipDlg;
    private RateDialog mRateDlg;
    private ViewGroup mParent;
    private SVGAImageView mWifiCheckAnim;
    private TextView mWifiCheckInfo;
}
