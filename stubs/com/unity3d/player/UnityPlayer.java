// Stand-in for the Unity engine's player (Unity is not rebuilt here): it keeps the running Unity
// activity and takes the messages the Android side sends to Unity's game objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message Unity received, as "GameObject.Method: message", for tests and the example. */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        System.out.println(line);
        messages.add(line);
    }
}
