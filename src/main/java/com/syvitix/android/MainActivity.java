/*
 * Hosts the app's four tab screens in one activity group and drives start-up, sign-in,
 * preferences, badges and shutdown. onCreate copies saved preferences into static fields, builds
 * the tab bar, then either restores a stored session or launches the sign-in screen with request
 * code 100, whose result comes back through onActivityResult. showSettings sets inSettings so that
 * the next onResume reloads the preferences. exitApp tears down the services and notifications and
 * then ends the process.
 */
package com.syvitix.android;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import org.acra.ErrorReporter;

/**
 * lastInstance is the most recently created instance, cleared in onDestroy only while it still
 * points at the dying one.
 */
public class MainActivity extends ActivityGroup {

    /**
     * Values for friendListSort, chosen from the "friendsOrder" preference.
     */
    public static final int FS_FIRSTNAME = 0;
    public static final int FS_LASTNAME = 1;
    public static final int FS_HINTS = 2;

    private static final int SETTINGS_REQUEST_CODE = 103;

    /**
     * Preference values copied into statics; they are set in onCreate and set again in onResume
     * after a trip to settings.
     */
    public static boolean showBack = false;
    public static int friendListSort = FS_HINTS;
    public static int updateInterval = 180000;
    public static boolean loadImages = true;
    public static boolean useHTTPS = false;
    public static boolean notifySound = true, notifyVibration = true, notifyLED = true;

    public static MainActivity lastInstance = null;

    boolean backp = false;
    boolean inSettings = false;

    boolean backAllowed = true;

    CallStateListener cl;
    ProgressDialog progrDlg;
    ExtendedTabBar tabbar;
    View slidingPlayerView;

    Vector<View> tabviews = new Vector<View>();

    /**
     * Each call inflates a new tab_bg view with no parent.
     */
    private static View createTabView(Context context, String text) {
        return LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
    }

    /**
     * Stops the long-poll service, closes this screen and clears all notifications before the
     * process is killed.
     */
    public void exitApp() {
        stopService(new Intent(this, LongPollService.class));
        finish();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        // The exit runs on a separate thread so the audio service gets about 500 ms to stop before
        // System.exit ends the whole process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AudioPlayerService.sharedInstance != null)
                    AudioPlayerService.sharedInstance.stopSelf();
                try {
                    Thread.sleep(500);
                } catch (Exception x) {
                }
                System.exit(0);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the sign-in screen started from onCreate when no stored session exists;
        // cancelling it quits the app.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {

                Connector.loadMyInfo(this);
                Connector.newsfeedActivity.update();

                // Tags crash reports with the user id under the custom key "vk_uid".
                ErrorReporter.getInstance().putCustomData("vk_uid", Connector.uid + "");
                SharedPreferences prefs = getApplicationContext().getSharedPreferences((String) null, Context.MODE_PRIVATE);
                // The welcome screen is shown once per user id, keyed by "welcome_screen_shown"
                // plus the uid.
                if (!prefs.contains("welcome_screen_shown" + Connector.uid)) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                }
            } else {
                exitApp();
            }
        }
        if (requestCode == 101 && resultCode == RESULT_OK) {
            Connector.authOK = true;
        }
        // A result code of 2 from settings recreates this activity; the new instance replaces
        // lastInstance in its own onCreate.
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == 2) {
            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Asks for a 32-bit window format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so code reached during creation can already find this
        // instance.
        lastInstance = this;
        super.onCreate(savedInstanceState);

        Connector.res = getResources();
        Connector.appContext = getApplicationContext();

        // Pre-inflates 20 dialog list rows off the main thread into DialogsActivity.reusableViews.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 20; i++) {
                    DialogsActivity.reusableViews.add(View.inflate(getApplicationContext(), R.layout.dialogs_item, null));
                }
            }
        }).start();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        showBack = false;
        loadImages = prefs.getBoolean("loadImages", true);
        useHTTPS = prefs.getBoolean("useHTTPS", false);
        notifySound = prefs.getBoolean("notifySound", true);
        notifyVibration = prefs.getBoolean("notifyVibrate", true);
        notifyLED = prefs.getBoolean("notifyLED", true);
        // A ringtone preference that fails to parse leaves the previous
        // Connector.prefNotifyRingtone unchanged.
        try {
            Connector.prefNotifyRingtone = Uri.parse(prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        } catch (Exception x) {
        }
        String fsort = prefs.getString("friendsOrder", "hints");
        Log.d("vk", "sort=" + fsort);
        // Any value other than "hints" or "lastname" falls back to first-name order.
        if (fsort.equals("hints"))
            friendListSort = FS_HINTS;
        else if (fsort.equals("lastname"))
            friendListSort = FS_LASTNAME;
        else
            friendListSort = FS_FIRSTNAME;

        // A stored value that is not an integer makes parseInt throw here.
        updateInterval = Integer.parseInt(prefs.getString("updateInterval", "180000"));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tabbar = new ExtendedTabBar(this);
        setContentView(tabbar);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Connector.displayDensity = metrics.density;

        // The tab order fixes the indexes used elsewhere: 0 news, 1 profile, 2 messages, 3
        // friends.
        tabbar.addTab(R.string.tab_news, R.drawable.tab_news, NewsfeedActivity.class);
        tabbar.addTab(R.string.tab_profile, R.drawable.tab_profile, WallActivity.class);
        tabbar.addTab(R.string.tab_messages, R.drawable.tab_messages, DialogsActivity.class);
        tabbar.addTab(R.string.tab_friends, R.drawable.tab_friends, FriendsActivity.class);

        // A running long-poll connection already has counts, so the badges for messages (2) and
        // friends (3) are filled in at once.
        if (Connector.longPoll != null) {
            setTabBadge(2, Connector.longPoll.numNewMessages);
            setTabBadge(3, Connector.longPoll.numFriendRequests);
        }

        // On first start the tabs stay invisible until the session is known; a saved "sid"
        // restores uid, sid and secret without asking the user to sign in.
        if (!Connector.inited) {
            tabbar.getTabsView().setVisibility(View.INVISIBLE);
            SharedPreferences prefs2 = getApplicationContext().getSharedPreferences((String) null, Context.MODE_PRIVATE);
            if (prefs2.contains("sid")) {
                Connector.uid = prefs2.getInt("uid", 0);
                Connector.sid = prefs2.getString("sid", null);
                Connector.secret = prefs2.getString("secret", null);
                Connector.loadMyInfo(this);
                Connector.newsfeedActivity.update();
                ErrorReporter.getInstance().putCustomData("vk_uid", Connector.uid + "");
                if (!prefs2.contains("welcome_screen_shown" + Connector.uid)) {
                    startActivity(new Intent(this, WelcomeActivity.class));
                }
            } else {
                startActivityForResult(new Intent(this, AuthActivity.class), 100);
            }
            // The call-state listener is registered only on this first-start path.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            cl = new CallStateListener();
            tm.listen(cl, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            // On a later start the session already exists, so the tabs and the news top bar are
            // shown straight away.
            Connector.newsfeedActivity.findViewById(R.id.news_top_bar).setVisibility(View.VISIBLE);
            tabbar.getTabsView().setVisibility(View.VISIBLE);
            userInfoLoaded();
            Connector.newsfeedActivity.update();
        }

        // On the first-start path the tabs were just hidden, so this userInfoLoaded call fades
        // them in; if they are already visible it does nothing.
        Connector.inited = true;
        userInfoLoaded();
        // With no cached news.json there is nothing to show, so the news screen shows its progress
        // bar.
        if (!(new File(getCacheDir(), "news.json")).exists())
            Connector.newsfeedActivity.showProgressbar();
        slidingPlayerView = View.inflate(this, R.layout.sliding_player, null);
        // Delayed 100 ms so the decor view has measured its visible frame; r.top becomes the top
        // margin, which keeps the player below that offset, and the player is added hidden at the
        // bottom of the decor FrameLayout.
        tabbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.topMargin = r.top;
                lp.gravity = Gravity.BOTTOM;
                slidingPlayerView.setLayoutParams(lp);
                slidingPlayerView.setVisibility(View.GONE);
                ((FrameLayout) getWindow().getDecorView()).addView(slidingPlayerView);
            }
        }, 100L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        Log.e("vk", "Main activity destroy");
        // A restart from settings can create a new instance before the old one is destroyed, so
        // the static reference is cleared only if it still points here.
        if (lastInstance == this)
            lastInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_menu_settings:
                showSettings();
                break;
            case R.id.main_menu_about:
                showAbout();
                break;
            case R.id.main_menu_exit:
                exitApp();
                break;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("vk", "Restore instance state");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume; the shown code only ever sets it to false here.
        backAllowed = false;
        // inSettings is set by showSettings, so the preferences are re-read only after returning
        // from the settings screen.
        if (inSettings) {
            inSettings = false;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            showBack = false;
            loadImages = prefs.getBoolean("loadImages", true);
            useHTTPS = prefs.getBoolean("useHTTPS", false);
            notifySound = prefs.getBoolean("notifySound", true);
            notifyVibration = prefs.getBoolean("notifyVibrate", true);
            notifyLED = prefs.getBoolean("notifyLED", true);
            try {
                Log.d("vk", prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                Connector.prefNotifyRingtone = Uri.parse(prefs.getString("notifyRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            } catch (Exception x) {
            }
            // Keeps the previous order so that the change check below can compare against it.
            int ofs = friendListSort;
            String fsort = prefs.getString("friendsOrder", "hints");
            Log.d("vk", "sort=" + fsort);
            if (fsort.equals("hints"))
                friendListSort = FS_HINTS;
            else if (fsort.equals("lastname"))
                friendListSort = FS_LASTNAME;
            else
                friendListSort = FS_FIRSTNAME;

            // re-sort the friend list in the background only when the order changed
            if (friendListSort != ofs) {
                new Thread(new Runnable() {
                    public void run() {
                        Connector.sortFriendList();
                    }
                }).start();
            }

            updateInterval = Integer.parseInt(prefs.getString("updateInterval", "180000"));
        }
        // A "messages" intent opens the messages tab (index 2); the action is cleared first so
        // that later resumes do not switch tabs again.
        if ("messages".equals(getIntent().getAction())) {
            Log.d("vk", "messages");
            Intent i = getIntent();
            i.setAction(null);
            setIntent(i);
            tabbar.setCurrentTab(2, false);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("vk", "Save instance state");
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, UsersSearchActivity.class));
        // Opens user search and returns false, so the default search UI is not shown.
        return false;
    }

    public void setTabBadge(int tab, int value) {
        // Zero or negative removes the badge; up to 9999 the number is shown as is; from 10000 it
        // is shown in thousands rounded down, e.g. 12345 → floor(12.345) = 12 → "12K".
        if (value <= 0)
            tabbar.setTabBadge(tab, null);
        else if (value < 10000)
            tabbar.setTabBadge(tab, value + "");
        else
            tabbar.setTabBadge(tab, ((int) Math.floor(value / 1000f)) + "K");
    }

    public void showAbout() {
        try {
            // Returns the about icon for any img source, so the placeholder tag in the message
            // becomes that icon.
            Html.ImageGetter ig = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String s) {
                    Drawable d = getResources().getDrawable(R.drawable.ic_about);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
            };
            AlertDialog.Builder bldr = new AlertDialog.Builder(this);
            bldr.setTitle(getResources().getString(R.string.menu_about));
            // The app's version name from the package manager is put into the about text.
            bldr.setMessage(Html.fromHtml("<img src='1'/><br/>" + getResources().getString(R.string.about_text, getPackageManager().getPackageInfo(getPackageName(), 0).versionName), ig, null));
            bldr.setPositiveButton("OK", null);
            bldr.setIcon(android.R.drawable.ic_dialog_info);
            // The message TextView exists only after show(), so link colours, centring and
            // clickable links are applied afterwards; any exception drops the dialog setup
            // silently.
            AlertDialog d = bldr.show();
            ((TextView) d.findViewById(android.R.id.message)).setLinkTextColor(0xff9fdbfc);
            ((TextView) d.findViewById(android.R.id.message)).setHighlightColor(0x809fdbfc);
            ((TextView) d.findViewById(android.R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL);
            ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) d.findViewById(android.R.id.message)).setTextColor(getResources().getColor(android.R.color.primary_text_dark));
        } catch (Exception x) {
        }
    }

    public void showSettings() {
        // Marks that settings are open so onResume reloads the preferences; a result code of 2
        // instead restarts the activity.
        inSettings = true;
        startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
    }

    public void startLongPoll() {
        startService(new Intent(this, LongPollService.class));
    }

    public void userInfoLoaded() {
        // Fades the tabs and the news top bar in over 300 ms, but only while the tabs are still
        // hidden, so repeat calls do nothing.
        if (tabbar.getTabsView().getVisibility() == View.INVISIBLE) {
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(300);
            tabbar.getTabsView().setVisibility(View.VISIBLE);
            tabbar.getTabsView().startAnimation(anim);
            Connector.newsfeedActivity.findViewById(R.id.news_top_bar).setVisibility(View.VISIBLE);
            Connector.newsfeedActivity.findViewById(R.id.news_top_bar).startAnimation(anim);
        }
    }

    public void userPhotoLoaded() {
    }
}
