/*
 * Android activity that stores itself in a static field so that static entry points can reach it,
 * and forwards lifecycle events to MobileAppHelper and GooglePlayHelper. onCreate must run before
 * initGooglePlay or playVideo, since both go through instance, which is null until then.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Worldship extends Activity
{
    /**
     * Set in onCreate and never cleared in this class, so it keeps pointing at the last activity
     * created, even after that activity is destroyed.
     */
    public static Worldship instance = null;

    private static final String MAT_ADVERTISER_ID = "";
    private static final String MAT_CONVERSION_KEY = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        MobileAppHelper.initWithKey(this, MAT_ADVERTISER_ID, MAT_CONVERSION_KEY);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobileAppHelper.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The helper returns whether it took the result; only results it does not take reach the
        // default handling.
        if (!GooglePlayHelper.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (GooglePlayHelper.sHelper != null)
        {
            GooglePlayHelper.dispose();
        }
        super.onDestroy();
    }

    public static void initGooglePlay(String key, int func, int showfunc, int hidefunc)
    {
        // The key, and the three int handles passed on to the helper, are used only once onCreate
        // has set instance.
        GooglePlayHelper.initWithKey(instance, key, func, showfunc, hidefunc);
    }

    public static void playVideo(String url, String skip)
    {
        // The url and skip strings travel as extras, so VideoActivity reads them from its starting
        // intent rather than through a shared field.
        Intent intent = new Intent(instance, VideoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("skip", skip);
        instance.startActivity(intent);
    }
}
