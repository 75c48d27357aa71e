/*
 * Downloads an image for use as a Bitmap with a single HTTP request decoded by BitmapFactory; the
 * finally block disconnects the connection whether the download succeeds, gets a bad status or
 * throws.
 */
package com.cyvatra.framework.GCM;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GKGCMImageDownloader 
{
	static final String TAG = "GKGCMImageDownloader";

	/** Fetches the image at url over HTTP and decodes it; null when it can't. */
	public static Bitmap downloadBitmap(String url) 
	{
		HttpURLConnection conn = null;
		try 
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status but 200, for example 404 or 204, gives null before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try 
			{
				// decodeStream returns null for bytes it cannot decode, so the caller may get null
				// even after a 200.
				return BitmapFactory.decodeStream(in);
			} 
			finally 
			{
				in.close();
			}
		} 
		catch (IOException e) 
		{
			Log.w(TAG, "Error while retrieving bitmap from " + url, e);
			return null;
		} 
		finally 
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
