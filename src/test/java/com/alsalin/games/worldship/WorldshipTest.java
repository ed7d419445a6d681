/*
 * Robolectric tests of two paths. Launch must register the activity as Worldship.instance and lead
 * to a MobileAppTracker session line carrying the device's Android ID. playVideo must start
 * VideoActivity with the URL in a full-screen VideoView that closes after taps on its second child
 * or when playback completes.
 */
package com.alsalin.games.worldship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WorldshipTest
{
    @Test
    public void launchTracksSessionsWithTheAndroidId() throws Exception
    {
        // A known Android ID is set in Robolectric's settings so that the tracker's logged id can
        // be matched.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d1e0b94f17");
        ActivityController<Worldship> controller = Robolectric.buildActivity(Worldship.class).setup();
        assertSame(controller.get(), Worldship.instance);
        // the advertising id is looked up off the main thread; with no Google Play services the Android ID stands in
        for (int i = 0; i < 500 && !measuredWith("android_id=8af3c2d1e0b94f17 debug=false duplicates=false"); ++i)
        {
            Thread.sleep(10);
            // Each resume calls MobileAppHelper.onResume again, so a session logged after the
            // background id lookup ends can still appear.
            controller.pause().resume();
        }
        // debug=false and duplicates=false are part of the match, so the helper must not turn on
        // debug mode or duplicate sessions.
        assertTrue(measuredWith("android_id=8af3c2d1e0b94f17 debug=false duplicates=false"));
    }

    private static boolean measuredWith(String text)
    {
        // Substring match against the line the stub tracker logs for each measured session.
        return ShadowLog.getLogsForTag("MobileAppTracker").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void playVideoPlaysTheUrlFullScreenUntilSkippedOrDone()
    {
        Worldship activity = Robolectric.buildActivity(Worldship.class).setup().get();
        Worldship.playVideo("http://localhost/intro.mp4", "skip");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // The content is expected to be a ViewGroup holding the VideoView first and the skip
        // control second.
        ViewGroup play = (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        VideoView view = (VideoView) play.getChildAt(0);
        assertEquals("http://localhost/intro.mp4", shadowOf(view).getVideoURIString());
        assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // After two taps on the second child, the activity must be finishing and
        // VideoActivity.instance cleared.
        play.getChildAt(1).performClick();
        play.getChildAt(1).performClick();
        assertTrue(video.isFinishing());
        assertNull(VideoActivity.instance);

        // A fresh instance from the same intent checks the other exit: completion alone must
        // finish the activity.
        video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        view = (VideoView) ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Calls the completion listener that VideoActivity registered, as if playback ended; null
        // takes the place of the player.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
    }
}
