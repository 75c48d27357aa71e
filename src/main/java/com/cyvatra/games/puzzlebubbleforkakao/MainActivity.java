/*
 * Hosts the Unity player and also acts as the Kakao plugin's bridge to Unity. It offers methods
 * that Unity script calls for in-app billing, GCM registration, a rooted-device check, the
 * advertising id and local notifications. Billing and notifications go to the GKInAppBilling and
 * GKGCMNotification singletons, and answers return through UnitySendMessage to
 * GKUnityPluginController. Activity results are shared between billing and Kakao, with billing
 * checked first.
 */
package com.cyvatra.games.puzzlebubbleforkakao;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.cyvatra.framework.GCM.GKGCMNotification;
import com.cyvatra.framework.billing.GKInAppBilling;
import com.kakao.unity.plugin.KakaoAndroid;
import com.kakao.unity.plugin.KakaoAndroidInterface;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity  implements KakaoAndroidInterface
{

	static final String TAG = "Android Plugin";
	public static String mGcmSenderID	= null;
	boolean mSpenDetached = false;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
			
		// Registers this activity with the Kakao plugin as soon as it exists, and hands over the
		// launch intent's data URI, which is null when the activity was started without one.
		KakaoAndroid.plugin = this;
		KakaoAndroid.uri    = this.getIntent().getData();
	}
	
	// --------------------------------------------------------------------------------------------				
	// Kakao plugin
	// --------------------------------------------------------------------------------------------				
	@Override
	public void sendMessage(final String className, final String methodName, final String param) 
	{
		// Kakao plugin callbacks reach Unity script through this relay, with the class, method and
		// parameter passed unchanged.
		UnityPlayer.UnitySendMessage(className, methodName, param);
	}

	@Override
	public void kakaoUnityExtension(final String param) 
	{
		// Unity-side Kakao requests arrive here and run through the Kakao singleton with this
		// activity.
		KakaoAndroid.getInstance().execute(this, param);
	}

	// --------------------------------------------------------------------------------------------				
	// In-app Billing
	// --------------------------------------------------------------------------------------------				

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Billing gets the first look, and only results it does not consume go to the Kakao
		// plugin, so a request code that both could use is claimed by billing.
		if (!GKInAppBilling.sharedBilling().onActivityResult(requestCode, resultCode, data))
			KakaoAndroid.getInstance().activityResult(this, requestCode, resultCode, data);
		else
			Log.d(TAG, "onActivityResult handled by IABUtil.");
	}
	
	@Override
	public void onDestroy()
	{
		// Billing is released before the superclass tears the activity down.
		GKInAppBilling.Destroy();
		super.onDestroy();
	}

	public static void GK_Payment_Initialize (String publickey) 
	{
		// Static so Unity can call it without an instance; the activity comes from
		// UnityPlayer.currentActivity.
		GKInAppBilling.sharedBilling().Init(UnityPlayer.currentActivity, publickey);
	}

	public static void GK_Payment_Purchase (String productId, String target) 
	{
		Log.d (TAG, "Buy purchase button clicked.");
		GKInAppBilling.sharedBilling().InAppBuyItem(productId, target);
	}
	
	// --------------------------------------------------------------------------------------------				
	// GCM
	// --------------------------------------------------------------------------------------------				

	public void RegistGCM()
	{
		// These GCMRegistrar checks throw if the device lacks GCM support or the manifest lacks
		// the needed GCM declarations, before any registration is tried.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		
		// An empty stored id means the device is not registered yet, so registration starts
		// asynchronously and GCMIntentService.onRegistered later delivers the token; otherwise the
		// stored id goes straight to Unity.
		if (regId == null || regId.equals("")) 
		{
			GCMRegistrar.register(this, GCMIntentService.GCM_SENDER_ID);
			Log.d (TAG, "Sender Id Regist");
		} 
		else 
		{
			UnityPlayer.UnitySendMessage("GKUnityPluginController", "RegisterDeviceToken", regId);
		}
	}
	
	// --------------------------------------------------------------------------------------------				
	// Device check
	// --------------------------------------------------------------------------------------------				

	public static void GK_CheckDevice () throws JSONException
	{
		// The check and the reply run on the UI thread, so this returns before Unity gets
		// CheckDeviceResult.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Log.d(TAG, "Error purchasing. isBadTool or isRooted");
				JSONObject jsonObj = new JSONObject();
				
				try
				{			
					// isRooted runs only when checkBadTool is false; either hit reports
					// {"signing-status":"-3000"}, otherwise {"signing-status":"0"}.
					if(GKInAppBilling.checkBadTool() || GKInAppBilling.isRooted())
						jsonObj.put("signing-status", "-3000");
					else
						jsonObj.put("signing-status", "0");
					
					UnityPlayer.UnitySendMessage("GKUnityPluginController", "CheckDeviceResult", jsonObj.toString());
				}
				catch (JSONException e) 
				{
					// Even on a JSON failure Unity still gets a CheckDeviceResult, with an empty
					// string.
					UnityPlayer.UnitySendMessage("GKUnityPluginController", "CheckDeviceResult", "");
					Log.e(TAG, "JSONException");
					e.printStackTrace();
				}
			}
		});
	}
	
	// --------------------------------------------------------------------------------------------				
	// Advertising
	// --------------------------------------------------------------------------------------------				

	public void getAdvertisingId() 
	{	    
		AdvertisingIdClient.Info adInfo = null;
			
		try 
		{
			// getAdvertisingIdInfo blocks and throws IllegalStateException when called on the main
			// thread, so this method has to run off the UI thread.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
		}
		catch(IllegalStateException ise) 
		{
			ise.printStackTrace();	
		}
		catch(GooglePlayServicesRepairableException gpsre) 
		{
			gpsre.printStackTrace();
		}
		catch(IOException ioe) 
		{
			ioe.printStackTrace();  	
		}
		catch(GooglePlayServicesNotAvailableException gpsnae) 
		{
			gpsnae.printStackTrace();
		}
		
		// Any caught failure leaves adInfo null, and then Unity receives no AdvertisingId message
		// at all.
		if (adInfo == null)
			return;
			
		final String id = adInfo.getId();
		UnityPlayer.UnitySendMessage("GKUnityPluginController", "AdvertisingId", id);
	}
	
	// --------------------------------------------------------------------------------------------				
	// Local Notification
	// --------------------------------------------------------------------------------------------				

	public void SetLocalNotification(int delaySecond, String title, String text)
	{
		Log.d(TAG, "SetLocalNotification.");
		
		// delaySecond, title and text pass through unchanged; scheduling and cancelling are both
		// left to the shared notification helper.
		GKGCMNotification.sharedGCM().SetLocalNotification(delaySecond, title, text);
	}
	
	public void CancelLocalNotification() 
	{
		GKGCMNotification.sharedGCM().CancelLocalNotification();
	}
}
