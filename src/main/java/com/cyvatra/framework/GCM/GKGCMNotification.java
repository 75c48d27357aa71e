/*
 * Posts status-bar notifications in one of four styles, and schedules or cancels one delayed local
 * notification through AlarmManager. ShowNotification looks up the app icon and passes it to one
 * builder method chosen by type. Each builder makes a PendingIntent that reopens the given
 * activity class, turns on vibration and the default notification sound, and posts under the same
 * id, so a newer notification replaces the older one. SetLocalNotification hands title and text to
 * LocalNotificationReceiver, which builds the notification when the alarm fires. Two static
 * helpers convert between an int and a four-byte little-endian array.
 */
package com.cyvatra.framework.GCM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

public class GKGCMNotification 
{
	static final String TAG							= "GKGCMNotification";
	
	private static GKGCMNotification sSharedGCM		= null;
	/**
	 * LocalNotificationReceiver posts under the same value 114, so a scheduled local notification
	 * and a pushed one replace each other instead of stacking.
	 */
	private final int NOTIFICATION_ID				= 114;
	private final String PUSH_BANNER_IMAGE_URL		= "http://img.banner-host.example/rts/banner/96/38/33/1365157173084538312.jpg";
	
	public GKGCMNotification()
	{
		
	}
	
    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * only fields are constants, so the instance holds no changing state.
     */
    public static GKGCMNotification sharedGCM() 
    {
    	if( sSharedGCM != null )
    	{
    		return sSharedGCM;
    	}
    	else
    	{
    		sSharedGCM = new GKGCMNotification();
    		return sSharedGCM;
    	}
    	
    }
    
    /*
     * type selects the notification style:
     *   0 = DEFAULT
     *   1 = COLOR_FONT
     *   2 = BIG_TEXT
     *   3 = BIG_PICT
     *    
     * */
    public void ShowNotification(Context context, Class<?> cls, String title, String msg, int type, int titleColor) {
    	
    	Resources r = context.getResources();
    	
    	// The package-qualified name is passed with null type and package; getIdentifier returns 0
    	// when no app_icon drawable exists, and every builder uses this id as its small icon.
    	int resID_AppIcon = r.getIdentifier(context.getPackageName() + ":drawable/app_icon", null, null);
    	
    	// Any type outside 0 to 3 falls to the default style, so type 7 shows the same
    	// notification as type 0; titleColor is read only for type 1.
    	switch(type) {
    	case 0: // DEFAULT
    		notificationWithDefault(context, resID_AppIcon, title, msg, cls);
    		break;
    	case 1: // COLOR_FONT
    		notificationWithColorFont(context, resID_AppIcon, title, msg, cls, titleColor);
    		break;
    	case 2: // BIG_TEXT
    		notificationWithBigText(context, resID_AppIcon, title, msg, cls);
    		break;
    	case 3: // BIG_PICT
    		Bitmap banner = null;
    		// The banner is fetched before the notification is built, on the calling thread;
    		// banner stays null if the URL constant is empty, and that null goes to the
    		// big-picture style as is.
    		if(PUSH_BANNER_IMAGE_URL != null && !PUSH_BANNER_IMAGE_URL.equals("")) {
    			banner = GKGCMImageDownloader.downloadBitmap(PUSH_BANNER_IMAGE_URL);
    		}
    		notificationWithBigPicture(context, resID_AppIcon, title, msg, cls, banner);
    		break;
    	default:
    		notificationWithDefault(context, resID_AppIcon, title, msg, cls);
    		break;
    	}
    }
    
    /**
     * DEFAULT NOTIFICATION......
     * */
    void notificationWithDefault(Context context, int resID_AppIcon, String title, String msg, Class<?> cls) {
    	Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resID_AppIcon);
    	
    	Intent intent = new Intent(context, cls);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity back to the
		// top and finishes the activities above it, instead of starting a second copy on each tap.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 with an Intent that matches across calls gives the same PendingIntent
		// every time, and FLAG_UPDATE_CURRENT updates that one in place.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = 
			new NotificationCompat
					.Builder(context)
					.setSmallIcon(resID_AppIcon)
		    		.setLargeIcon(largeIcon)
		    		.setTicker(title)
		    		.setContentTitle(title)
					.setContentText(msg)
		    		.setAutoCancel(true);
		
		builder.setContentIntent(pendingIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager notificationManager =
	            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    
    
    /**
     * NOTIFICATION WITH COLOR FONT, titleColor......
     * */
    void notificationWithColorFont(Context context, int resID_AppIcon, String title, String msg, Class<?> cls, int titleColor) {
    	Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resID_AppIcon);
    	
    	Resources Res = context.getResources();
		// Inflates the app's push layout by name; it must hold views with ids app_push_title and
		// app_push_message, which are filled in below.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), 
				Res.getIdentifier(context.getPackageName() + ":layout/push", null, null));
		
    	Intent intent = new Intent(context, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
		NotificationCompat.Builder builder = new NotificationCompat
				.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(resID_AppIcon)
	    		.setLargeIcon(largeIcon)
	    		.setTicker(title)
	    		.setContentTitle(title)
				.setContentText(msg)
				.setContentIntent(pendingIntent)
				.setContent(contentView);
			
		// The custom views are filled in after setContent but before builder.build(), where the
		// notification is assembled; only the title view gets titleColor, and the message keeps
		// the layout's colour.
		contentView.setTextViewText(Res.getIdentifier(context.getPackageName() + ":id/app_push_title", null, null), title);
		contentView.setTextColor(Res.getIdentifier(context.getPackageName() + ":id/app_push_title", null, null), titleColor);
		contentView.setTextViewText(Res.getIdentifier(context.getPackageName() + ":id/app_push_message", null, null), msg);
			
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    
    /**
     * NOTIFICATION WITH BIG SIZE CONTENT......
     * */
    void notificationWithBigText(Context context, int resID_AppIcon, String title, String msg, Class<?> cls) {
    	
    	Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resID_AppIcon);
    	
    	Intent intent = new Intent(context, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
		NotificationCompat.Builder builder = 
				new NotificationCompat
						.Builder(context)
						.setSmallIcon(resID_AppIcon)
			    		.setLargeIcon(largeIcon)
			    		.setTicker(title)
			    		.setContentTitle(title)
						.setContentText(msg)
			    		.setAutoCancel(true);
				
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		// A fixed summary line appears under the expanded text; the expanded form shows all of
		// msg, while the collapsed form still shows setContentText.
		bigText.setSummaryText("cyvaTra");  				// SUB CONTENT 
		bigText.setBigContentTitle(title); 					// CONTENT TITLE
		bigText.bigText(msg);								// CONTENT
		builder.setStyle(bigText);
		
		builder.setContentIntent(pendingIntent);

		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    
    
    /**
     * NOTIFICATION WITH BIG PUSH PICTURE......
     * */
    void notificationWithBigPicture(Context context, int resID_AppIcon, String title, String msg, Class<?> cls,  Bitmap banner) {
    	Intent intent = new Intent(context, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
		NotificationCompat.Builder builder = 
				new NotificationCompat
					.Builder(context)
					.setSmallIcon(resID_AppIcon)
					.setTicker(title)
					.setContentTitle(title)
					.setContentText(msg)
					.setAutoCancel(true);
		
		NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
		bigPicture.setBigContentTitle(title);		// CONTENT TITLE
		bigPicture.setSummaryText(msg);				// SUB CONTENT
		bigPicture.bigPicture(banner);  			// IMAGE
		builder.setStyle(bigPicture);
		
		builder.setContentIntent(pendingIntent);
		
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Schedules one local notification on the elapsed-realtime clock, which counts time since
     * boot; for delaySecond 60 the alarm time is now plus 60000 ms. The delay is multiplied as an
     * int, so values above 2147483 seconds wrap around. ELAPSED_REALTIME does not wake the device;
     * the broadcast is delivered once it is awake.
     */
    public void SetLocalNotification(int delaySecond, String title, String text)
	{
		Activity mainAct = UnityPlayer.currentActivity;
		Context mContext = mainAct.getApplicationContext();
    	long futureInMillis = SystemClock.elapsedRealtime();
    	futureInMillis += (delaySecond * 1000);
    	Intent notifyIntent = new Intent(mainAct, LocalNotificationReceiver.class);
    	notifyIntent.putExtra("title", title);
    	notifyIntent.putExtra("text", text);
    	// Every call reuses one PendingIntent because request code 0 and the receiver Intent are
    	// the same each time; FLAG_UPDATE_CURRENT puts in the newest title and text, so a second
    	// call replaces the pending alarm instead of adding one.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager) mainAct.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
	}
    
    public void CancelLocalNotification()
    {
    	Activity mainAct = UnityPlayer.currentActivity;
		Context mContext = mainAct.getApplicationContext();
    	Intent notifyIntent = new Intent(mainAct, LocalNotificationReceiver.class);
    	// Extras are ignored when PendingIntents are matched, so this extra-less Intent matches
    	// the scheduled one and cancel removes the pending alarm; a notification already on screen
    	// stays.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am = (AlarmManager)mainAct.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(pendingIntent);
    }
    
    /**
     * Writes the least significant byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}; the
     * unsigned shift and 0xFF mask keep negative values exact, so -1 gives four 0xFF bytes.
     */
    public static byte[] getLittleEndian(int e) 
    {
    	byte[] buf = new byte[4];
    	
    	// getLittleEndian
    	buf[3] = (byte) ((e >>> 24) & 0xFF);
    	buf[2] = (byte) ((e >>> 16) & 0xFF);
    	buf[1] = (byte) ((e >>>  8) & 0xFF);
    	buf[0] = (byte) ((e >>>  0) & 0xFF);
    	
    	return buf;
    }

    /**
     * Reads the first four bytes as little-endian, undoing getLittleEndian: {0x04, 0x03, 0x02,
     * 0x01} gives ar = {1, 2, 3, 4} and so 0x01020304. Masking with 0xFF stops sign extension, and
     * a top byte of 0xFF shifted left 24 fills the sign bit, so four 0xFF bytes give -1. An array
     * shorter than four throws ArrayIndexOutOfBoundsException.
     */
    public static int getBigEndian(byte[] buf) throws Exception
    {
    	int[] ar = new int[4];
    	for(int i = 0; i < 4; i++){
    		ar[i] = buf[3 - i] & 0xFF;
    	}
    
    	return (ar[0] << 24) + (ar[1] << 16) + (ar[2] << 8) + (ar[3] << 0);
    } 

}
