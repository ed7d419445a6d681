/*
 * Sets up the MobileAppTracker SDK for install and session tracking, with duplicate tracking
 * switched off. It hands the tracker a device identifier from a background thread, and onResume
 * records referral sources and a session. initWithKey must run before onResume.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class MobileAppHelper{

	public static Activity sApp = null;
	public static Context sContext = null;
	public static MobileAppTracker sMobileAppTracker = null;
	
	
	public static void initWithKey(Activity context,String advertiserId,String conversionKey)
	{
		sApp = context;
		// The tracker and the background thread use the base context, while the Activity itself is
		// kept for setReferralSources.
		sContext = context.getBaseContext();
		MobileAppTracker.init(sContext, advertiserId, conversionKey);
		sMobileAppTracker = MobileAppTracker.getInstance();

        sMobileAppTracker.setDebugMode(false);
		sMobileAppTracker.setAllowDuplicates(false);
        Log.d("Mobile app", "Mobile app tracking init success!");
        // The advertising ID lookup runs on its own thread because it blocks and is not allowed on
        // the main thread.
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(sContext);

                    sMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } 
                catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
                	// Fall back to the Android ID when no advertising ID is available
                	sMobileAppTracker.setAndroidId(Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
            }
        }).start();
	}
	/**
	 * Expects initWithKey to have run, since both calls go through sMobileAppTracker.
	 */
	public static void onResume()
	{
		sMobileAppTracker.setReferralSources(sApp);
		sMobileAppTracker.measureSession();
	}
}
