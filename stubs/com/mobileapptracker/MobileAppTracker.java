/* Stand-in for the MobileAppTracker app tracking SDK (an ad service): keeps the ids it is given and logs each session it would report. */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static MobileAppTracker sInstance;
    private final String mAdvertiserId;
    private volatile String mGoogleAdvertisingId;
    private volatile String mAndroidId;
    private boolean mDebug;
    private boolean mAllowDuplicates;

    private MobileAppTracker(String advertiserId) {
        mAdvertiserId = advertiserId;
    }

    /**
     * Ignores the context and the conversion key; the real SDK uses both.
     */
    public static void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker(advertiserId);
    }

    public static MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public void setAllowDuplicates(boolean allow) {
        mAllowDuplicates = allow;
    }

    public void setGoogleAdvertisingId(String adId, boolean isLimitAdTrackingEnabled) {
        mGoogleAdvertisingId = adId;
    }

    public void setAndroidId(String androidId) {
        mAndroidId = androidId;
    }

    public void setReferralSources(Activity activity) {
    }

    /**
     * Only logs the ids, whereas the real SDK reports the session to its servers.
     */
    public void measureSession() {
        Log.i("MobileAppTracker", "session: advertiser=" + mAdvertiserId + " google_aid=" + mGoogleAdvertisingId + " android_id=" + mAndroidId + " debug=" + mDebug + " duplicates=" + mAllowDuplicates);
    }
}
