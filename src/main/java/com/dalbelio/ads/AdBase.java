/*
 * Shared base for ad providers: subclasses override hasInterstitial, hasVideo and hasOffer and the
 * matching show methods, which here do nothing or return false. Callers go through
 * showInterstitialBase, showVideoBase or showOfferBase, which record the bonus string in m_bonus
 * before dispatching, so the provider can read it or pass it into makeJSON. Earned points live in
 * the default SharedPreferences under the provider's AD_NAME key, added by addPoints_, read by
 * getPoints_ and reset to zero by spendPoints_. An elapsed-time timer exists only when constructed
 * with backShot.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalbelio.Utils.Utils;
import com.dalbelio.iad.IAdsManager;

public abstract class AdBase {
    /**
     * Activity used for preferences; the points methods do nothing when it is null.
     */
    final Activity m_context;
    IAdsManager m_listener;
    /**
     * Bonus string of the latest show request; read by isBonusVideoHint and the three-argument
     * makeJSON.
     */
    protected String m_bonus;
    /**
     * Non-null only when constructed with backShot; getMillis and resstart check for null.
     */
    TimerElapsed timer = null;
    boolean isOffer = false;
    /**
     * Log tag suffix and also the preference key for points, so each provider name keeps its own
     * total.
     */
    String AD_NAME = "";
    boolean tested_ID = false;
    static boolean DEBUG = false;

    // ---------------- bool value check -----------------
    public static final boolean valid(String s) {
        return Utils.valid(s);
    }

    // ---------------------------------------------------------

    void log(String msg) {
        // Silent unless the static DEBUG flag is set.
        if (DEBUG) {
            Log.i("AdManager " + AD_NAME, msg);
        }
    }

    public AdBase(Activity activity, IAdsManager listener, String name, boolean backShot) {
        m_context = activity;
        m_listener = listener;
        AD_NAME = name;
        if (backShot) {
            timer = new TimerElapsed();
        } else {
            timer = null;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    public AdBase(Activity activity, IAdsManager listener, String name) {
        // Delegates with backShot false, so no timer is created.
        this(activity, listener, name, false);
    }

    //------------------------------------------------------------------------------------------------------------
    void addPoints_(int points) {
        if (m_context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
            // Read-modify-write: the stored total, 0 if absent, plus points is written back, e.g.
            // 5 plus 3 stores 8; commit writes synchronously.
            int current = settings.getInt(AD_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            current += points;
            editor.putInt(AD_NAME, current);
            editor.commit();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    public void onDestroy() {

    }

    //------------------------------------------------------------------------------------------------------------
    public void onResume() {

    }

    //------------------------------------------------------------------------------------------------------------
    public void onStart() {

    }

    //------------------------------------------------------------------------------------------------------------
    public void onStop() {
    }

    //------------------------------------------------------------------------------------------------------------
    public void onPause() {
    }

    //------------------------------------------------------------------------------------------------------------
    public boolean onBackPressed() {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------
    long getMillis() {
        // Milliseconds measured by the timer, or 0 when there is no timer.
        return (timer != null) ? timer.getMillis() : 0;
    }

    //------------------------------------------------------------------------------------------------------------
    public boolean hasInterstitial() {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------
    public boolean hasVideo() {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------
    public boolean hasOffer() {
        return false;
    }

    //------------------------------------------------------------------------------------------------------------
    public void showInterstitialBase(String msg) {
        m_bonus = msg;
        showInterstitial();
    }

    //------------------------------------------------------------------------------------------------------------
    public void showInterstitial() {

    }

    //------------------------------------------------------------------------------------------------------------
    public void showVideoBase(String msg) {
        m_bonus = msg;
        showVideo();
    }

    //------------------------------------------------------------------------------------------------------------
    public boolean isBonusVideoHint() {
        // True only for exactly "1", "2" or "3" or any string starting with "glow:"; null and all
        // other values give false.
        return ((m_bonus != null && !m_bonus.isEmpty()) && (m_bonus.equals("1") || m_bonus.equals("2")
                || m_bonus.equals("3") || (m_bonus.startsWith("glow:"))));
    }

    //------------------------------------------------------------------------------------------------------------
    public void showVideo() {

    }

    //------------------------------------------------------------------------------------------------------------
    String makeJSON(String adId, String type, String bonus, int reward) {
        // Built by plain concatenation: ("a", "video", "1", 5) gives { "adId" : "a",  "type" :
        // "video", "bonus" : "1", "mana" : 5}. reward is written as a bare number and the other
        // three as quoted strings; a null argument becomes the text null.
        String json = "{ \"adId\" : \"" + adId + "\",  \"type\" : \"" + type
                + "\", \"bonus\" : \"" + bonus + "\", \"mana\" : " + reward + "}";

        return json;
    }

    //------------------------------------------------------------------------------------------------------------
    String makeJSON(String adId, String type, int reward) {
        // Uses the bonus recorded by the last show*Base call.
        return makeJSON(adId, type, m_bonus, reward);
    }

    //------------------------------------------------------------------------------------------------------------
    public void showOffer() {

    }

    //------------------------------------------------------------------------------------------------------------
    public void showOfferBase(String msg) {
        m_bonus = msg;
        showOffer();
    }

    //------------------------------------------------------------------------------------------------------------
    public void runAfter(Runnable run) {

        // Starts a new thread for each call, so run executes off the calling thread.
        new Thread(run).start();
    }

    //------------------------------------------------------------------------------------------------------------
    void resstart() {
        if (timer != null) {
            timer.resstart();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    private class TimerElapsed {
        /**
         * Reference point in SystemClock uptime milliseconds.
         */
        Long timer = 0L;

        TimerElapsed() {
            // Before the first resstart the reference is 60000, so getMillis gives |uptime -
            // 60000|: at uptime 10000 it returns 50000.
            timer = 60000L;
        }

        long getMillis() {
            return Math.abs(SystemClock.uptimeMillis() - timer);
        }

        void resstart() {
            timer = SystemClock.uptimeMillis();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    public void spendPoints_() {
        if (m_context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
            SharedPreferences.Editor editor = settings.edit();
            // Spending clears the whole stored total rather than subtracting from it.
            editor.putInt(AD_NAME, 0);
            editor.commit();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    public int getPoints_() {
        int rez = 0;
        if (m_context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
            rez = settings.getInt(AD_NAME, 0);
            // Logged whatever DEBUG is set to.
            Log.i(AD_NAME, "getPoints " +rez);
        }
        return rez;
    }

    //------------------------------------------------------------------------------------------------------------
    public void showDebug() {
    }

    /**
     * pingId is ignored; every caller reads the one per-provider total.
     */
    public int getPoints(String pingId) {
        return getPoints_();
    }

    //------------------------------------------------------------------------------------------------------------
    public void spendPoints(String pingId) {
        // pingId is ignored; the whole total is reset.
        spendPoints_();
    }
}
