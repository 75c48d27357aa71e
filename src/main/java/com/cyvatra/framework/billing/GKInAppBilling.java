/*
 * Connects in-app billing through IabHelper to a Unity scene, and checks the device for root and
 * for certain installed tools. Init must run first: it creates the shared helper and, once setup
 * succeeds, queries owned items and consumes each one. InAppBuyItem starts a purchase on the UI
 * thread with a fixed developer payload. The finished purchase is checked against that payload and
 * consumed, and its JSON, signature and response code go to
 * GKUnityPluginController.PurchaseFinished. The host activity must forward onActivityResult so the
 * helper can finish the flow; Destroy disposes the helper.
 */
package com.cyvatra.framework.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cyvatra.framework.util.IabHelper;
import com.cyvatra.framework.util.IabResult;
import com.cyvatra.framework.util.Inventory;
import com.cyvatra.framework.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GKInAppBilling 
{
	static final String TAG = "GKInAppBilling";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10101101;
    
    static String SKU_ID = "IAB_item_ID";		    
    static String mTargetName = "Unity Game Object Name";
    /**
     * Sent with every purchase and compared exactly in verifyDeveloperPayload; a purchase whose
     * payload differs is reported to Unity with signing-status -2000 and is not consumed.
     */
    static String mPayload = "\ub300\ubc15\uae30\uc6d0\ud37c\uc990\ubc84\ube14";
    
    private static GKInAppBilling sSharedBilling 			= null;
    /**
     * Static, so the helper outlives any one instance; the listeners below use it directly, and
     * Destroy clears it.
     */
    private static IabHelper sHelper 						= null;

    static IabHelper.OnConsumeMultiFinishedListener mInitialConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		}
	};	
	
    public static GKInAppBilling sharedBilling() {
    	if( sSharedBilling != null )
    	{
    		return sSharedBilling;
    	}
    	else
    	{
    		sSharedBilling = new GKInAppBilling();
    		return sSharedBilling;
    	}
    }
    
    public GKInAppBilling() {
    	
    }
    
    public IabHelper getHelper() {
    	return sHelper;
    }
    
    public void setHelper( IabHelper helper ) {
    	sHelper = helper;
    }
    
    public void Init(Activity mainActivity, String key) {
        Log.d(TAG, "Creating IAB helper.");
        sHelper = new IabHelper(UnityPlayer.currentActivity, key);

        // enable debug logging (for a production application, you should set this to false).
        sHelper.enableDebugLogging(false, "IAB");  /* Developer Mode false */

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                
                // On a failed setup nothing more happens and no message reaches Unity; on success,
                // owned items left over are consumed, and each result goes through
                // SendConsumeResult.
                if (result.isSuccess()) {
					sHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }
    
    /**
     * Posts the purchase launch to the UI thread of the current Unity activity; sHelper must
     * already exist from Init. The outcome reaches mPurchaseFinishedListener after the host
     * forwards onActivityResult.
     */
    public void InAppBuyItem( final String productId, String targetName ) {
		//productId		: 구매아이템 SKU
		//targetName	: 타겟명 for GameObject
		//mPayload 	: unique private string
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				sHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, RC_REQUEST,
						mPurchaseFinishedListener, mPayload);
			}  	
		});
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                // SendConsumeResult with a null purchase only logs, so a failed inventory query
                // sends nothing to Unity.
                SendConsumeResult(null , result);
                return;
            }
			
            // Only owned items of type inapp are consumed here, and each consume result is
            // reported to Unity through mConsumeFinishedListener.
            List<String> inappList = inventory.getAllOwnedSkus("inapp"); // InAPp List
            Log.d(TAG, "inapp List - " + inappList.size());
            for( String inappSku : inappList ) {
            	Purchase purchase = inventory.getPurchase(inappSku);
            	Log.d(TAG, "Consumeing ... " + inappSku);
            	sHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	// A non-null purchase is consumed only after its payload matches; with a null
        	// purchase, Unity gets the helper's response code as signing-status.
        	if( purchase != null ) {
        		if (!verifyDeveloperPayload(purchase)) {
                    Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                    JSONObject jsonObj = new JSONObject();
                    try {
						// -2000 is the status this class uses for a payload mismatch, as the log
						// line above states.
						jsonObj.put("signing-status", "-2000");
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    UnityPlayer.UnitySendMessage("GKUnityPluginController" , "PurchaseFinished", jsonObj.toString());
                    return;
                } else {
                	sHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }        		
        	} else {
        		JSONObject jsonObj = new JSONObject();
        		try {
					jsonObj.put("signing-status", String.valueOf(result.getResponse()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		UnityPlayer.UnitySendMessage("GKUnityPluginController" , "PurchaseFinished", jsonObj.toString());
        		Log.d(TAG, "OnIabPurchaseFinishedListener : purchase null");
        	}
        	
        	
            
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	SendConsumeResult(purchase , result);
        }
    };
    
    protected void SendConsumeResult(Purchase purchase , IabResult result) {
        JSONObject jsonObj = new JSONObject();
        if(purchase == null) {
            Log.d(TAG, "purchase null");
        } else {
        	try {
        		//Json Object로 전달 하기 위한 값 정리
				jsonObj.put("signing-status", result.getResponse());
				jsonObj.put("purchase-info", purchase.getOriginalJson());
				jsonObj.put("signature", purchase.getSignature());
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        	UnityPlayer.UnitySendMessage("GKUnityPluginController" , "PurchaseFinished", jsonObj.toString());
        }
    }
    
    /** Verifies the developer payload of a purchase. */
    static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        
       // Exact string comparison against the fixed mPayload; any other payload fails.
       return payload.equals(mPayload) ? true : false;
    }
    
    /**
     * Disposes and drops the static helper; after this, onActivityResult takes its null branch,
     * and Init must run again before another purchase.
     */
    public static void Destroy() {
        Log.d(TAG, "Destroying helper.");
        
        if (sharedBilling().getHelper() != null)
        	sharedBilling().getHelper().dispose();        
        sharedBilling().setHelper(null);
    }    
    
	/**
	 * Tells the host whether the result belongs to billing: with no helper, true only for
	 * RC_REQUEST; otherwise whatever handleActivityResult reports, so the host can skip its own
	 * handling.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		
        if (getHelper() == null) {
        	return requestCode == RC_REQUEST;
        } else {
        	// Pass on the activity result to the helper for handling
    	    if (!getHelper().handleActivityResult(requestCode, resultCode, data)) {
    	        // not handled, so handle it ourselves (here's where you'd
    	        // perform any handling of activity results not related to in-app
    	        // billing...
    	        return false;
    	    } else {
    	        return true;
    	    }	
        }
	    
	}
	
    private static void runOnUiThread(Runnable runnable) 
    {
    	UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
	
    
    /**
     * Checks every installed package name for any of six fixed fragments as a substring, so a
     * fragment anywhere in the name counts; the scan stops at the first hit, and an empty list
     * gives false.
     */
    public static boolean checkBadTool()
    {
    	PackageManager pm = UnityPlayer.currentActivity.getPackageManager();    
    	List<ApplicationInfo> appList = pm.getInstalledApplications(0);    
    	
    	int appCount = appList.size();    
    	
    	// Returns true at the first known tool found.
    	for(int i=0;i<appCount;i++){        
    		//cc.cz.madkite.freedom        
    		if(appList.get(i).packageName.indexOf("cc.cz.madkite.freedom") != -1 ){            
    			return true;        
    		}        
    		//cc.cz.madkite.freedom-2        
    		if(appList.get(i).packageName.indexOf("cc.cz.madkite.freedom-2") != -1 ){            
    			return true;        
    		}        
    		//cc.madkite.freedom        
    		if(appList.get(i).packageName.indexOf("cc.madkite.freedom") != -1 ){            
    			return true;        
    		}        
    		//co.kr.fuckingdetect        
    		if(appList.get(i).packageName.indexOf("co.kr.fuckingdetect") != -1 ){            
    			return true;        
    		}        
    		//com.aqua.gameguardian        
    		if(appList.get(i).packageName.indexOf("com.aqua.gameguardian") != -1 ){            
    			return true;        
    		}        
    		//com.android.xxx5.5.1        
    		if(appList.get(i).packageName.indexOf("com.android.xxx5.5.1") != -1 ){            
    			return true;        
    		}
    	}
    	return false;
    }    
	    
    /**
     * True exactly when a file named su exists in one of the directories findBinary checks.
     */
    public static boolean isRooted() {
    	
		boolean rooted = false;
		
    	boolean sudoExists = findBinary("su");
    	
    	if (sudoExists)
    		rooted = true;
    	
    	return rooted;
		
	}
    
	/**
	 * Checks eight fixed directories, each ending in a slash so the name can be appended directly;
	 * only existence is tested, not whether the file can run.
	 */
	public static boolean findBinary(String binaryName) {
		boolean found = false;
    	if (!found) {
    		
    		String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", 
    								"/data/local/xbin/", "/data/local/bin/",
    								"/system/sd/xbin/", "/system/bin/failsafe/",
    								"/data/local/" };
    		
    		
    		for (String where : places) {
    			if (new File(where + binaryName).exists()) {
    				found = true;
    				break;
    			}
    		}
    	}
    	
    	return found;
		
	}	
}
