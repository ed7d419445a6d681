/*
 * Drives Google Play in-app billing for the Lua game layer through static state. initWithKey sets
 * up an IabHelper, and payForProduct starts a purchase. Each finished purchase is consumed and
 * then handed to a Lua callback as JSON holding its Base64 signature and original JSON. Consumed
 * purchases are saved to SharedPreferences and kept in a list that onHeatBeat resends to Lua until
 * payWebSuccess removes them by order ID. Failed consumes are stored under separate keys and
 * retried at the next setup, together with saved purchases not yet cleared. initWithKey must run
 * first with an Activity as context, and the host must forward onActivityResult.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alsalin.games.worldship.util.Base64;
import com.alsalin.games.worldship.util.IabHelper;
import com.alsalin.games.worldship.util.IabResult;
import com.alsalin.games.worldship.util.Inventory;
import com.alsalin.games.worldship.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayHelper
{
    private static final String TAG = "GooglePlayHelper";
    
    /**
     * Lua function handles from the bridge; 0 means no callback, and every call site checks for
     * that before calling into Lua.
     */
    private static int sPaySuccessCallBack = 0;
    static int sLoadingShowFunc = 0;
    private static int sLoadingHideFunc = 0;

    protected static void LogE(String msg, Exception e)
    {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }
    
    private static boolean bDebug = true;
    protected static void LogD(String msg)
    {
        if(bDebug)
        {
            Log.d(TAG, msg);
        }
    }
    
    static Context sContext;
    public static Context getContext()
    {
        return sContext;
    }
    
    /**
     * Casts the context given to initWithKey, so that context must be an Activity or this throws
     * ClassCastException.
     */
    public static Activity getActivity()
    {
        return (Activity)sContext;
    }
    
    /**
     * Request code passed to launchPurchaseFlow for the purchase screen's result.
     */
    private static final int RC_REQUEST = 10001;

    private static String[] itemids = {"1","2","3","4","5","6","7"};
    
    public static IabHelper sHelper;
    
    /**
     * Set only once billing setup has succeeded; onHeatBeat does nothing until then.
     */
    private static boolean sInit = false;
    /**
     * Guards sPurchase, which AddPurchase, onHeatBeat and payWebSuccess reach from different
     * callbacks.
     */
    private static Object lock = new Object();
    /**
     * Replaces all static state, including a fresh empty sPurchase list, so calling it again drops
     * any purchases not yet confirmed.
     */
    public static void initWithKey(Context context,String key,int func,int showfunc,int hidefunc)
    {
        sContext = context;
        sPurchase = new ArrayList<HeatBeatItem>();
        sPaySuccessCallBack = func;
        
        sLoadingShowFunc = showfunc;
        sLoadingHideFunc = hidefunc;
        
        Log.d(TAG,"Creating IAB helper. sPaySuccessCallBack=" + func + " sLoadingShowFunc=" + showfunc + " sLoadingHideFunc=" + hidefunc);
        sHelper = new IabHelper(getContext(), key);
        Log.d(TAG, "Starting setup.");
        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                
                // Preferences are opened only after setup succeeds, so every method that reads
                // sPreferences or sEditor fails with a null reference if setup failed or has not
                // finished.
                sPreferences = getActivity().getSharedPreferences("purchases", Context.MODE_APPEND);
                sEditor = sPreferences.edit();

                // Replays saved purchases to Lua first, then retries consumes that failed earlier,
                // before the inventory query consumes anything still owned.
                requestPayDelay();
                consumeDelayPurchase ();
                Log.d(TAG, "Querying inventory. Setup successful. ");
                sInit = true;
                sHelper.queryInventoryAsync(sGotInventoryListener);
            }
        });    
    }
    
    /**
     * Consumes every purchase the inventory still reports as owned; each consume ends in
     * sConsumeFinishedListener, which saves it and queues it for Lua.
     */
    private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
        
            if (sHelper == null) return;

            if (result.isFailure()) {
                return;
            }
            if (result != null) {
                Log.d(TAG, "Query inventory was successful.");
                List<Purchase> purList = inventory.getAllPurchases();
                for(Purchase purc : purList)
                {
                	Log.d(TAG, "Query inventory orderid = " + purc.getOrderId());
                	sHelper.consumeAsync(purc, sConsumeFinishedListener);
                }
                Log.d(TAG, "Query inventory index = " + itemids.length);  
            }
        }
    };
    
    
    //调用支付并把结果返回lua
    public static void payForProduct(String productID,int callback)
    {
        LogD( "payForProduct invoked " + productID);
        // The callback passed here replaces the one from initWithKey for all later deliveries,
        // including resends.
        sPaySuccessCallBack = callback;
        sHelper.launchPurchaseFlow(getActivity(), productID,
                RC_REQUEST, sPurchaseFinishedListener);
    }
    
    /**
     * Must be called from the host Activity's onActivityResult so the helper can finish the
     * purchase flow; returns whether it took the result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        boolean handled = sHelper.handleActivityResult(requestCode, resultCode, data);
        if (handled)
        {
            LogD("handled = TRUE");
        }
        else
        {
            LogD("handled = FALSE");
        }
        return handled;
    }
    
    /**
     * On success the purchase is not reported yet: it is consumed first, and delivery to Lua
     * happens only once the consume finishes.
     */
    private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);
            // For response code 7 the player sees an "Item Already Owned" dialog; every other
            // failure is only logged.
            if(result.getResponse() == 7)
            {
            	// Posted to the UI thread because the dialog has to be built and shown there.
            	Worldship.instance.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						new AlertDialog.Builder(sContext).setTitle("").setMessage("Item Already Owned").setPositiveButton("OK", null).show();
					}
            	});
            	
            }
            return;
        }
        Log.d(TAG, "Success!");
        //弹出loading界面
        if(sLoadingShowFunc != 0){
        	// Shows the Lua loading screen while the consume runs; it is hidden here only if the
        	// consume fails.
        	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingShowFunc, "");
        } 
        sHelper.consumeAsync(purchase, sConsumeFinishedListener);
        return;
    }
};

    /**
     * Shared by new purchases, inventory cleanup and retries of stored consumes, so every consumed
     * purchase goes through the same save and deliver path.
     */
    static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                // Saved before it is queued so the purchase can still be replayed by
                // requestPayDelay after a restart.
                saveItem(purchase);
                HeatBeatItem heat = new HeatBeatItem();
                heat.purchase = purchase;
                // Count 0 makes the next onHeatBeat send it to Lua right away.
                heat.count = 0;
                AddPurchase(heat);
                // Clears any stored failed-consume record with this order ID, so a retried consume
                // is not retried again.
                removeconsumeDelayPurchase(purchase.getOrderId());
            }
            else {
            	//隐藏loading界面
            	if(sLoadingHideFunc != 0){
            		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingHideFunc, "");
            	}
            	// Stored so consumeDelayPurchase can retry it at the next setup.
            	saveConsumeFailed(purchase);
                Log.e(TAG, "Error while consuming: " + result);
            }
            
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    /**
     * Appends a record in slot purchase_consume_num under keys like "purchase0type" and
     * "purchase0orderid", then bumps the counter; e.g. with the counter at 2 the keys use
     * "purchase2" and the counter becomes 3.
     */
    private static void saveConsumeFailed(Purchase purchase) {
        int purchasenum = sPreferences.getInt("purchase_consume_num", 0);
        if(purchasenum >= 0 ){
        	String strkey = "purchase" + purchasenum + "type";
        	sEditor.putString(strkey, purchase.getItemType());
        	
        	strkey = "purchase" + purchasenum + "orderid";
        	sEditor.putString(strkey, purchase.getOrderId());
        	
        	strkey = "purchase" + purchasenum + "signature";
        	sEditor.putString(strkey, purchase.getSignature());
        	
        	strkey = "purchase" + purchasenum + "jsoninfo";
        	sEditor.putString(strkey, purchase.getOriginalJson());
        	
        	sEditor.putInt ("purchase_consume_num", ++purchasenum);
        	sEditor.commit();
        }
		
	}
    /**
     * Rebuilds a Purchase from every slot below the counter and consumes it again; if building the
     * Purchase throws, the error is logged and the loop goes on to the next slot.
     */
    private static void consumeDelayPurchase() {
    	String strkey;
        int purchasenum = sPreferences.getInt("purchase_consume_num", 0);
        for( int i = 0 ; i < purchasenum ; i++ )
        {
        	strkey = "purchase" + i + "type";
        	String strType = sPreferences.getString(strkey, "");
        	
        	strkey = "purchase" + i + "signature";
        	String strSignature = sPreferences.getString(strkey, "");
        	
        	strkey = "purchase" + i + "jsoninfo";
        	String strJsonInfo = sPreferences.getString(strkey, "");

        	
        	if(!strkey.isEmpty())
        	{
        		try{
        			Purchase saveValue = new Purchase(strType,strJsonInfo,strSignature);
        			sHelper.consumeAsync(saveValue, sConsumeFinishedListener);
        		}catch(Exception e)
        		{
        			Log.d(TAG, "Error consume again: id" + i + "message" + e.getMessage());
        		}
        		
        	}
        }
        
	}
    
    /**
     * Removes the four keys of each slot whose order ID matches but leaves purchase_consume_num
     * unchanged, so cleared slots are still visited by later loops.
     */
    private static void removeconsumeDelayPurchase (String orderId) {
        String strkey;
        int purchasenum = sPreferences.getInt("purchase_consume_num", 0);
        for(int i = 0; i < purchasenum ; i++)
        {
        	strkey = "purchase" + i + "orderid";
        	String strOrderId = sPreferences.getString(strkey, "");
        	if(!strOrderId.isEmpty())	
        	{
        		if (strOrderId.equals (orderId)) {
    	        	sEditor.remove(strkey);
    	        	
    	        	strkey = "purchase" + i + "type";
    	        	sEditor.remove(strkey);
    	        	
    	        	strkey = "purchase" + i + "signature";
    	        	sEditor.remove(strkey);
    	        	
    	        	strkey = "purchase" + i + "jsoninfo";
    	        	sEditor.remove(strkey);
    			}	
        	}
        }
        
        sEditor.commit();
	}
    
    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor sEditor;
    /**
     * Appends the purchase at index purchasenum under keys "orderid", "signature", "originals" and
     * "type" plus that index, then advances purchasenum; purchasebeg is written back unchanged.
     */
    private static void saveItem(Purchase pur)
    {
        int purchasenum = sPreferences.getInt("purchasenum", 0);

        int purchasebeg = sPreferences.getInt("purchasebeg", 0);
        
        String strKey = "orderid" + purchasenum;
        sEditor.putString(strKey, pur.getOrderId());
        
        strKey = "signature" + purchasenum;
        sEditor.putString(strKey, pur.getSignature());
        
        strKey = "originals" + purchasenum;
        sEditor.putString(strKey, pur.getOriginalJson());
        
        strKey = "type" + purchasenum;
        sEditor.putString(strKey, pur.getItemType());

        sEditor.putInt ("purchasenum", purchasenum + 1);
        sEditor.putInt("purchasebeg", purchasebeg);
        sEditor.commit();
        Log.d(TAG, "google play: OrderId=" + pur.getOrderId() + "   purchasenum=" +purchasenum + "1");
        return;
    }
    /**
     * Sends Lua every saved purchase from purchasebeg up to purchasenum, skipping slots with a
     * missing order ID, signature or JSON; e.g. beg 2 and num 5 visits slots 2, 3 and 4.
     */
    public static void requestPayDelay()
    {
    	Log.d(TAG, "requestPayDelay 3");
        int purchasenum = sPreferences.getInt("purchasenum", 0);
        int purchasebeg = sPreferences.getInt("purchasebeg", 0);
        
        if (purchasenum <= purchasebeg) {
        	Log.d(TAG, "google play: purchasenum<=0");
            return;
        }
        Log.d(TAG, "requestPayDelay purchasenum=" +purchasenum + "purchasebeg=" + purchasebeg);
        for(int i=purchasebeg; i<purchasenum; ++i)
        {
            String strKey = "orderid" + i;
            String strOrderId = sPreferences.getString(strKey, "");
            strKey = "signature" + i;
            String strSignature = sPreferences.getString(strKey, "");
            strKey = "originals" + i;
            String strOriginals = sPreferences.getString(strKey, "");
            Log.d(TAG, "google play: orderId=" + strOrderId + "signature=" + strSignature );
            if(strOrderId.isEmpty() || strSignature.isEmpty() || strOriginals.isEmpty())
            {
                continue;
            }
            try{
            	succedPurchaseWithString(strSignature, strOriginals);
            }catch(Exception e)
            {
            	Log.d(TAG,"");
            }
        }
    }
    
    /**
     * Marks an order as confirmed: its saved slot is cleared, purchasebeg moves forward, and it is
     * dropped from the resend list so onHeatBeat stops sending it.
     */
    public static void payWebSuccess(String orderId)
    {
    	Log.d(TAG, "google play: payWebSuccess");
        int purchasenum = sPreferences.getInt("purchasenum", 0);
        int purchasebeg = sPreferences.getInt("purchasebeg", 0);
        if (purchasenum <= purchasebeg)
        {
            Log.d(TAG, "google play: purchasenum<=" + purchasebeg);
            return;
        }
        Log.d(TAG, "google play: purchasenum=" + purchasenum);
        for (int i=purchasebeg; i<purchasenum; ++i)
        {
            String strKey = "orderid" + i;
            String strOrderId = sPreferences.getString(strKey, "");
            // Each empty slot sets purchasebeg to its own index; later puts overwrite earlier
            // ones, so the last empty or matching index seen wins.
            if (strOrderId.isEmpty())
            {
                sEditor.putInt("purchasebeg",i);
                continue;
            }

            Log.d(TAG, "google play: strOrderId=" + strOrderId);
            Log.d(TAG, "google play: orderid=" + orderId);
            if (strOrderId.equals(orderId))
            {
                strKey = "orderid" + i;
                // The "type" key of the slot is left in place; only the three keys that
                // requestPayDelay reads are removed.
                sEditor.remove(strKey);
                strKey = "signature" + i;
                sEditor.remove(strKey);
                strKey = "originals" + i;
                sEditor.remove(strKey);
                Log.d(TAG, "google play: orderid=" + orderId);
                // With beg 0, num 3, slot 0 empty and slot 1 matching, purchasebeg ends up as 1,
                // and the later replay starts there and skips the now empty slot.
                sEditor.putInt("purchasebeg",i);
            }
            
        }
        sEditor.commit();
        synchronized(lock)
        {
            for (int i=0; i < sPurchase.size(); ++i)
            {
                HeatBeatItem purc = sPurchase.get(i);
                if (orderId.equals(purc.purchase.getOrderId()))
                {
                    sPurchase.remove(purc);
                    Log.d(TAG, "google play: orderid=" + orderId);
                    break;
                }
            }
        }
    }
    
    /**
     * Treated the same as success, so the order is cleared and no longer resent.
     */
    public static void payWebFailedWithOpt(String orderId)
    {
        payWebSuccess(orderId);
    }
    
    public static void dispose()
    {
        sHelper.dispose();
    }
    
    boolean verifyDeveloperPayload(Purchase p)
    {
        p.getDeveloperPayload();

		return true;
    }
    
    
    private static List<HeatBeatItem> sPurchase;
    public static void AddPurchase(HeatBeatItem pur)
    {
        synchronized(lock)
        {
            sPurchase.add(pur);
        }
    }
    
    /**
     * Meant to be called repeatedly; each call runs succeedPurchase while holding lock, once setup
     * has succeeded.
     */
    public static void onHeatBeat()
    {
        Log.d(TAG, "ConsumeFinish!!!!!  onResume");
        synchronized(lock)
        {
            if(sInit==true)
                succeedPurchase();
        }
    }
    
    /**
     * Resends each listed purchase every eleventh call: count 0 sends it and resets it to 10, and
     * the next ten calls count it down to 0 again.
     */
    public static void succeedPurchase()
    {
        for (int i=0; i < sPurchase.size(); ++i)
        {
            HeatBeatItem purc = sPurchase.get(i);
            if(purc.getCount() == 0)
            {
                succedPurchaseWithString(purc.purchase.getSignature(),purc.purchase.getOriginalJson());
                purc.setCount(10);
                Log.d(TAG, "ConsumeFinish SuccessdPurchase sigture:" + purc.purchase.getSignature() + "sigture_data:" + purc.purchase.getOriginalJson());
            }else
            {
                purc.setCount(purc.getCount()-1);
                Log.d(TAG, "ConsumeFinish SuccessdPurchase sigture:" + purc.purchase.getSignature() + "sigture_data:" + purc.purchase.getOriginalJson() + "count=" + purc.getCount());
            }
        }
    }
    
    /**
     * Does nothing when no success callback is set; otherwise passes Lua a JSON string with
     * "signature" (Base64 of the signature's bytes) and "originals" (the raw purchase JSON).
     */
    private static void succedPurchaseWithString(String sigture, String sigture_data)
    {
        // 购买成功
    	if(sPaySuccessCallBack != 0)
    	{
    		Log.d(TAG, "succedPurchaseWithString enter signature:" + sigture + "signature_data:" + sigture_data);
    		
    		String encoding = Base64.encode(sigture.getBytes());
	        	
    		JSONObject object = new JSONObject();
            try
            {
            	object.put("signature", encoding);
	            object.put("originals", sigture_data);  
	        } 
	        catch (JSONException e) 
	        {  
	            e.printStackTrace();  
	        }
	        
	            
	        Log.d(TAG, "succedPurchaseWithString callback string:" + object.toString());
	    	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sPaySuccessCallBack, object.toString());
    	}
    }

}
