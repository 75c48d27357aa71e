// Stand-in for the Kakao Unity plugin's host interface (Kakao's sign-in service can't run here).
package com.kakao.unity.plugin;

public interface KakaoAndroidInterface {
    void sendMessage(String className, String methodName, String param);

    void kakaoUnityExtension(String param);
}
