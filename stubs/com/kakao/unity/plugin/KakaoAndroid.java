// Stand-in for the Kakao Unity plugin (Kakao's sign-in service can't run here): with no Kakao
// service, each request and each activity result is answered through the host with a failure.
package com.kakao.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class KakaoAndroid {
    public static KakaoAndroidInterface plugin;
    public static Uri uri;

    private static final KakaoAndroid sInstance = new KakaoAndroid();

    public static KakaoAndroid getInstance() {
        return sInstance;
    }

    public void execute(Activity activity, String param) {
        reply("\"request\":" + JSONObject.quote(param));
    }

    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        reply("\"requestCode\":" + requestCode + ",\"resultCode\":" + resultCode);
    }

    private void reply(String fields) {
        plugin.sendMessage("KakaoAndroid", "onKakaoResponse", "{\"result\":\"failure\"," + fields + "}");
    }
}
