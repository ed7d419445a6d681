/*
 * Each test starts Worldship under Robolectric. It can first route the billing bind intent to the
 * stub store, and then calls initGooglePlay with the public half of a fresh RSA key pair. Setup,
 * inventory queries and consumption finish on worker threads, so the tests wait on
 * GooglePlayHelper's log lines. Calls into Lua are read back from the bridge stub's log by
 * function handle, so sentTo(PAY) lists every payload sent for delivery. The store acts as paid
 * only if setSigningKey has been called before the buy.
 */
package com.alsalin.games.worldship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays the Lua side, the game server and the Play Store's screen against Worldship and GooglePlayHelper. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest
{
    /**
     * These Lua function handles are arbitrary, but sentTo filters the bridge log by them, so they
     * must be distinct.
     */
    private static final int PAY = 11, SHOW = 12, HIDE = 13;
    private KeyPair keys;
    /**
     * Created for each test, so no owned products carry over between tests. Within a test it
     * survives a second start, playing the store across an app restart.
     */
    private InAppBillingService store;
    private ActivityController<Worldship> controller;

    @Before
    public void setUp() throws Exception
    {
        keys = KeyPairGenerator.getInstance("RSA").genKeyPair();
        store = new InAppBillingService(RuntimeEnvironment.getApplication());
    }

    private void start(boolean withStore) throws Exception
    {
        if (withStore)
        {
            // Makes bindService with IabHelper's exact intent connect to the stub store. Without
            // it, setup reports code 3, as setupWithoutBillingServiceFails expects.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        controller = Robolectric.buildActivity(Worldship.class).setup();
        // With a store, setup is followed by an inventory query, so the wait is for that query's
        // line; without one, the setup line is the last.
        String done = withStore ? "Query inventory finished." : "Setup finished.";
        // Earlier lines are counted first, so a second start in the same test waits for a new line
        // instead of passing on the old one.
        int before = logged(done);
        // getEncoded gives X.509 key bytes, sent as single-line Base64, which IabHelper decodes
        // with X509EncodedKeySpec.
        Worldship.initGooglePlay(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), PAY, SHOW, HIDE);
        awaitLog(done, before + 1);
    }

    private void startPaid() throws Exception
    {
        // Must come before the first buy, because the stub store answers buys with a cancel until
        // it has a key.
        store.setSigningKey(keys.getPrivate());
        start(true);
    }

    /** Buys as the Lua side does, and returns the answer of the Play Store's screen. */
    private static Intent buy(String productId)
    {
        GooglePlayHelper.payForProduct(productId, PAY);
        // Takes the last startIntentSenderForResult and returns the Intent that the stub wrapped
        // in BUY_INTENT, which is the answer the store's screen would return.
        return shadowOf(((RoboIntentSender) shadowOf(Worldship.instance).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
    }

    private static void answer(int resultCode, Intent data)
    {
        // Reuses the request code the helper launched with, so the result is matched to the
        // pending purchase.
        shadowOf(Worldship.instance).callOnActivityResult(shadowOf(Worldship.instance).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    private static Intent buyAndConsume(String productId) throws Exception
    {
        Intent answer = buy(productId);
        answer(Activity.RESULT_OK, answer);
        // The count 1 is a total over the whole test's log, so this helper fits only the first
        // consumption in a test.
        awaitLog("End consumption flow.", 1);
        return answer;
    }

    private static int logged(String start)
    {
        return (int) ShadowLog.getLogsForTag("GooglePlayHelper").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private static void awaitLog(String start, int times) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds. Each round runs the tasks posted to
        // the main looper, so listeners posted by worker threads get to run.
        for (int i = 0; i < 500 && logged(start) < times; ++i)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The match is exact: more lines than expected also fail the test.
        assertEquals(times, logged(start));
    }

    private static List<String> sentTo(int func)
    {
        // Matches the bridge stub's log format "function <id>: <value>".
        String start = "function " + func + ": ";
        return ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().filter(log -> log.msg.startsWith(start))
                .map(log -> log.msg.substring(start.length())).collect(Collectors.toList());
    }

    private static void beat(int times)
    {
        for (int i = 0; i < times; ++i)
        {
            GooglePlayHelper.onHeatBeat();
        }
    }

    private static String orderId(Intent answer) throws Exception
    {
        return new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
    }

    @Test
    public void paidPurchaseIsDeliveredAndResentUntilAcknowledged() throws Exception
    {
        startPaid();
        Intent answer = buyAndConsume("3");
        assertEquals(List.of(""), sentTo(SHOW));

        beat(1);
        // The first beat after consumption sends the purchase to PAY as a JSON object.
        JSONObject sent = new JSONObject(sentTo(PAY).get(0));
        String signature = answer.getStringExtra("INAPP_DATA_SIGNATURE");
        // The signature is Base64-encoded a second time: the store's Base64 text is itself
        // encoded, while originals carries the purchase JSON unchanged.
        assertEquals(Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP), sent.getString("signature"));
        assertEquals(answer.getStringExtra("INAPP_PURCHASE_DATA"), sent.getString("originals"));
        // Ten more beats send nothing and the eleventh resends, so an unacknowledged purchase goes
        // out again every 11 beats.
        beat(10);
        assertEquals(1, sentTo(PAY).size());
        beat(1);
        assertEquals(2, sentTo(PAY).size());
        // payWebSuccess with the order id plays the server's acknowledgement; after it, eleven
        // beats bring no resend.
        GooglePlayHelper.payWebSuccess(orderId(answer));
        beat(11);
        assertEquals(2, sentTo(PAY).size());
    }

    @Test
    public void setupAgainResendsUnacknowledgedAndConsumesOwned() throws Exception
    {
        startPaid();
        Intent delivered = buyAndConsume("1");
        Intent owned = buy("2"); // its answer never comes back: the Play Store still lists it as owned
        controller.pause().stop().destroy();
        // Destroying the activity must unbind the billing connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        // The same store object survives the restart, so setup's inventory query finds product 2
        // still owned and consumes it, which makes the second consumption awaited below.
        start(true);
        awaitLog("End consumption flow.", 2);
        beat(1);
        List<String> sent = sentTo(PAY);
        assertEquals(2, sent.size());
        // Expected order: the purchase left unacknowledged before the restart comes first, then
        // the one found owned at setup.
        assertTrue(sent.get(0).contains(orderId(delivered)));
        assertTrue(sent.get(1).contains(orderId(owned)));
    }

    @Test
    public void failedConsumeHidesLoadingAndIsRetriedAtSetup() throws Exception
    {
        startPaid();
        Intent answer = buy("1");
        // Consuming the purchase behind the helper's back makes the helper's own consume get 8
        // (not owned), so its consumption fails.
        store.consumePurchase(3, "", new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
        answer(Activity.RESULT_OK, answer);
        awaitLog("End consumption flow.", 1);
        // A failed consume still ends the flow and sends one call to HIDE.
        assertEquals(List.of(""), sentTo(HIDE));

        // After the restart the store no longer lists the product, yet a second consumption flow
        // and HIDE call are expected, and nothing is sent to PAY.
        start(true);
        awaitLog("End consumption flow.", 2);
        assertEquals(2, sentTo(HIDE).size());
        beat(1);
        assertTrue(sentTo(PAY).isEmpty());
    }

    @Test
    public void alreadyOwnedProductShowsDialog() throws Exception
    {
        startPaid();
        // This buy is never answered, so product 5 stays owned and the next buy gets code 7, which
        // must show the dialog.
        buy("5");
        GooglePlayHelper.payForProduct("5", PAY);
        assertEquals("Item Already Owned", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelledOrForeignSignedPurchasesSendNothing() throws Exception
    {
        start(true);
        // A cancelled buy must report nothing to Lua.
        answer(Activity.RESULT_CANCELED, buy("1"));
        // Later buys are signed with a key the app does not hold, so verification fails.
        store.setSigningKey(KeyPairGenerator.getInstance("RSA").genKeyPair().getPrivate());
        answer(Activity.RESULT_OK, buy("2"));
        beat(1);
        assertTrue(sentTo(SHOW).isEmpty());
        assertTrue(sentTo(PAY).isEmpty());
    }

    @Test
    public void setupWithoutBillingServiceFails() throws Exception
    {
        start(false);
        // Code 3 is BILLING_UNAVAILABLE, reported because no store is bound.
        assertEquals(1, logged("Problem setting up in-app billing: IabResult: Billing setup (response: 3)"));
        beat(1);
        assertTrue(sentTo(PAY).isEmpty());
    }
}
