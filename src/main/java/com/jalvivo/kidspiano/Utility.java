/*
 * Static helpers for one Android activity: interstitial ads throttled by a timestamp in a named
 * preferences file, string and int settings in the activity's own preferences, view margin and
 * size changes, a color-selector dialog, and drawable lookup across API levels. Init must run
 * before the preference getters and setters or SetMargins on LinearLayout params, because they
 * read the static activity field. StartInterstitial, the two timestamp helpers and
 * GetDrawableFromResource work from the Context passed in and do not need Init.
 */
package com.jalvivo.kidspiano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class Utility {
    private static String PREF_NAME = "com.jalvivo.kidspiano";
    /**
     * Set only by Init and read by the activity-preference helpers and ToPx.
     */
    private static Activity activity;

    //interstitial for ads
    private static InterstitialAd mInterstitialAd;

    /**
     * Writes the fixed key "last_time_show_ads" with asynchronous apply; a RuntimeException is
     * swallowed, so a failed write leaves the previous timestamp in place.
     */
    private static void SetLongInPreference(Context context, long value) {
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
            prefsPrivateEditor.putLong("last_time_show_ads", value);
            prefsPrivateEditor.apply();
        } catch (RuntimeException e) {

        }
    }

    /**
     * Returns 0 when the context is null, the key is absent or the read throws; StartInterstitial
     * treats 0 as "no time recorded yet".
     */
    private static long GetLongFromPreference(Context context) {
        long valueToReturn = 0;

        if (context != null) {
            try {
                SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (sharedPrefs.contains("last_time_show_ads"))
                    valueToReturn = sharedPrefs.getLong("last_time_show_ads", 0);
            } catch (RuntimeException e) {

            }
        }
        return valueToReturn;
    }

    /**
     * Integer division truncates at each step, e.g. 899999 ms gives 899 s and then 14 minutes.
     */
    private static int milliSecToMinuti(Long milliSec) {
        Long sec = milliSec / 1000;
        Long minuti = sec / 60;

        return minuti.intValue();
    }

    /**
     * Shows at most one interstitial per 15 minutes, measured with the wall clock, which a reboot
     * does not reset. The first qualifying call only records the time and shows nothing.
     */
    static void StartInterstitial(final Context context) {
        try {
            if (isNetworkConnected(context)) {


                long lastTime = GetLongFromPreference(context);
                long currentTime = System.currentTimeMillis();

                // A negative difference, from a clock set backwards, yields negative minutes and
                // so falls under the 15-minute return.
                int minuti = milliSecToMinuti(currentTime - lastTime);

                // With nothing stored, lastTime is 0 and the difference is the whole epoch time in
                // minutes, so this check passes and the branch below records the time.
                if (minuti < 15)
                    return;
                else {
                    if (lastTime == 0) {
                        SetLongInPreference(context, System.currentTimeMillis());
                        return;
                    }
                }
                // Each qualifying call creates a new ad object and replaces the static field.
                mInterstitialAd = new InterstitialAd(context);
                mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);

                // The timestamp is saved only when the ad has loaded and is about to show, so a
                // load that never completes does not restart the 15-minute wait.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (Utility.mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            SetLongInPreference(context, System.currentTimeMillis());
                            mInterstitialAd.show();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        // Dropping the reference after closing lets the next StartInterstitial
                        // create a fresh ad.
                        if (Utility.mInterstitialAd != null)
                            Utility.mInterstitialAd = null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts any active network as connected; getActiveNetworkInfo returns null when there is no
     * default network.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    static void Init(Activity _activity) {
        // Keeps the activity in a static field, so later helpers use whichever activity called
        // Init last.
        activity = _activity;

        // get device screen dimensions
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        int screenX, screenY;
        if (size.x > size.y) {
            screenX = size.x;
            screenY = size.y;
        } else {
            screenY = size.y;
            screenX = size.x;
        }
    }

    static void SaveInPreference(String key, String value) {
        // getPreferences uses a file private to this activity, separate from the PREF_NAME file
        // used for the ad timestamp.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    static String GetFromPreference(String key) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // "Lena_K" is returned whenever the key has never been saved.
        return prefs.getString(key, "Lena_K");
    }

    static void SaveIntInPreference(String key, int value) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    static int GetIntFromPreference(String key) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Returns -1 for a missing key, so callers can tell "unset" from any stored non-negative
        // value.
        return prefs.getInt(key, -1);
    }

    /**
     * Converts dp to pixels, truncating: 10 dp at density 2.75 gives 27.5, stored as 27.
     */
    private static int ToPx(int value) {
        Resources r = activity.getApplicationContext().getResources();
        return (int) (value * r.getDisplayMetrics().density);
    }

    private static void SetWidth(View view, int width) {
        //set width
        if (view != null) {
            // Assumes the view already has layout params; reassigning the same object makes the
            // view request a new layout.
            view.getLayoutParams().width = width;
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    private static void SetHeight(View view, int height) {
        //set height
        if (view != null) {
            view.getLayoutParams().height = height;
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    /**
     * Only the LinearLayout branch passes the values through ToPx; the RelativeLayout, FrameLayout
     * and fallback branches apply them as raw pixels.
     */
    static void SetMargins(View view, int left, int top, int right, int bottom) {
        try {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null) {
                // A view without params gets wrap_content LinearLayout params, so it takes the
                // dp-converting branch below.
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).setMargins(ToPx(left),
                        ToPx(top), ToPx(right), ToPx(bottom));
                view.setLayoutParams(layoutParams);
            } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).setMargins(left,
                        top, right, bottom);
                view.setLayoutParams(layoutParams);
            } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).setMargins(left,
                        top, right, bottom);
                view.setLayoutParams(layoutParams);
            } else {
                // Copies width and height into margin params, then wraps them as RelativeLayout
                // params, replacing the view's original params type.
                ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(layoutParams);
                marginLayoutParams.setMargins(left, top, right, bottom);
                view.setLayoutParams(new RelativeLayout.LayoutParams(marginLayoutParams));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //show message box
    static AlertDialog MsgBoxColor(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflating with a null root means the layout's root attributes for its parent are not
        // applied.
        View colorSelectorView = li.inflate(R.layout.color_selector, null);

        // A null view makes the method return null without building a dialog.
        if (colorSelectorView != null) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    context);

            alertDialogBuilder.setTitle("Select the color do you like");

            // set the color selector view to the dialog builder
            alertDialogBuilder.setView(colorSelectorView);

            // show it
            AlertDialog alertD = alertDialogBuilder.create();
            // The dialog is already showing when returned, so callers can find views inside it or
            // dismiss it.
            alertD.show();

            return alertD;
        } else
            return null;
    }

    static Drawable GetDrawableFromResource(Context context, int resource) {
        Drawable drawableToReturn;

        // Context.getDrawable exists from Lollipop; older devices fall back to
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawableToReturn = context.getDrawable(resource);
        else
            drawableToReturn = context.getResources().getDrawable(resource);

        return drawableToReturn;
    }
}
