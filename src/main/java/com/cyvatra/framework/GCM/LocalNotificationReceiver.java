/*
 * Receives the alarm broadcast scheduled by GKGCMNotification.SetLocalNotification and turns its
 * title and text extras into a status-bar notification that opens MainActivity. It posts under id
 * 114, the same id pushed notifications use, so one replaces the other; delete clears every
 * notification the app has posted.
 */
package com.cyvatra.framework.GCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cyvatra.games.puzzlebubbleforkakao.MainActivity;
import com.unity3d.player.UnityPlayer;

public final class LocalNotificationReceiver extends BroadcastReceiver {
	private final int NOTIFICATION_ID = 114;
	
    /** {@inheritDoc} */
    @Override
    public void onReceive(Context ctx, Intent intent) {
    	Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("app_icon","drawable",ctx.getPackageName()));
    			
    	Intent i = new Intent(ctx, MainActivity.class);
    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	
    	// Expects the title and text extras put in by SetLocalNotification; the same title serves
    	// as both ticker and content title.
    	Bundle bundle = intent.getExtras();
    	// Request code 0 with CLEAR_TOP and SINGLE_TOP brings a running MainActivity forward
    	// instead of launching a second one.
    	PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	
		NotificationCompat.Builder builder = 
				new NotificationCompat
						.Builder(ctx)
						.setSmallIcon(ctx.getResources().getIdentifier("app_icon","drawable",ctx.getPackageName()))
			    		.setLargeIcon(largeIcon)
			    		.setTicker(bundle.getString("title"))
			    		.setContentTitle(bundle.getString("title"))
						.setContentText(bundle.getString("text"))
			    		.setAutoCancel(true);

		builder.setContentIntent(pendingIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	
		NotificationManager notificationManager =
		        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    
	/**
	 * Reaches the notification service through the current Unity activity's application context;
	 * cancelAll removes pushed notifications as well as local ones.
	 */
	public void delete()
	{
		Activity a = UnityPlayer.currentActivity;
		NotificationManager nm = (NotificationManager)a.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
    
    
}
