/*
 * Receives GCM push messages, turns their extras into a device notification through the shared
 * GKGCMNotification helper, and forwards the registration token to the Unity object
 * GKUnityPluginController. The base service is built with GCM_SENDER_ID, the same sender
 * MainActivity.RegistGCM registers with, and MainActivity.class is handed to the notification
 * helper together with the parsed title, message, type and color.
 */
package com.cyvatra.games.puzzlebubbleforkakao;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.cyvatra.framework.GCM.GKGCMNotification;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends GCMBaseIntentService 
{
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private final String TAG = "GKGCMIntentService";

	public GCMIntentService() 
	{
		super(GCM_SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) 
	{
		Log.e(TAG, "onError : " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		String title = intent.getStringExtra("GCMTitle");
		String message	= intent.getStringExtra("GCMMessage");
		try 
		{
			// A missing "GCMTitleColor" leaves the title white; a missing or non-numeric "GCMType"
			// or color part is caught below and shows no notification.
			int	  type		= Integer.valueOf(intent.getStringExtra("GCMType"));
			String titleColorText = intent.getStringExtra("GCMTitleColor");
			String [] colorDetail = titleColorText == null ? new String[0] : titleColorText.split(",");
			int	  	titleColor = 0xFFFFFFFF;
			
			// type 1 carries an "r,g,b" title color
			if(type == 1 && colorDetail.length >= 3) 
			{
				// Alpha is forced opaque and each part is shifted into its own byte, so
				// "255,128,0" gives 0xFF000000 | 0xFF0000 | 0x8000 | 0x00 = 0xFFFF8000; any parts
				// after the third are ignored.
				titleColor = 0xFF000000; 
				titleColor |= Integer.valueOf(colorDetail[0])<<16;
				titleColor |= Integer.valueOf(colorDetail[1])<<8;
				titleColor |= Integer.valueOf(colorDetail[2])<<0;
			}
			
			GKGCMNotification.sharedGCM().ShowNotification(context, MainActivity.class, title, message, type, titleColor);
		}
		catch(Exception err) 
		{
			err.printStackTrace();
		}
	}

	@Override
	protected void onRegistered(Context context, String deviceToken) 
	{
		// Called once the GCM library has a token, which completes the first-time path of
		// RegistGCM, so Unity gets RegisterDeviceToken whether the id was already stored or is
		// new.
		UnityPlayer.UnitySendMessage("GKUnityPluginController", "RegisterDeviceToken", deviceToken);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class's answer tells the GCM library whether to retry.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Log.i(TAG, "Received deleted messages notification");
	}
}
