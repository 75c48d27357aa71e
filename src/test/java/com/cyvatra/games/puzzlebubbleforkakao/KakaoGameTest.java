/*
 * Runs GameCase's tests as the Kakao game and checks the Kakao bridge: KakaoAndroid must receive
 * the activity and the launch Uri that Host.launch supplies, and both plugin requests and
 * unclaimed activity results must come back as onKakaoResponse messages.
 */
package com.cyvatra.games.puzzlebubbleforkakao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.cyvatra.games.GameCase;
import com.kakao.unity.plugin.KakaoAndroid;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/** What both games do, run as the kakao game, and the Kakao bridge. */
public class KakaoGameTest extends GameCase {

    @Test
    public void launchHandsTheActivityAndUriToKakao() {
        assertSame(activity, KakaoAndroid.plugin);
        assertEquals(Uri.parse("kakaolink://launch?room=7"), KakaoAndroid.uri);
    }

    @Test
    public void kakaoRequestsAndOtherActivityResultsReachThePlugin() throws Exception {
        call("kakaoUnityExtension", "{\"action\":\"login\"}");
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        // Code 7 is not a billing request, so the activity passes it to the plugin; resultCode -1
        // is Activity.RESULT_OK.
        assertEquals(asList("KakaoAndroid.onKakaoResponse: {\"result\":\"failure\",\"request\":\"{\\\"action\\\":\\\"login\\\"}\"}",
                "KakaoAndroid.onKakaoResponse: {\"result\":\"failure\",\"requestCode\":7,\"resultCode\":-1}"), UnityPlayer.messages);
    }
}
