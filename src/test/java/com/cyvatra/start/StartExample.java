/*
 * Plays Unity's and the device's part for whichever game's Robolectric configuration runs this, in
 * one long test that prints rather than asserts. Each step asks the launched activity for a method
 * by name through call, then feeds in what Google Play, the GCM service, another activity or the
 * alarm manager would send back. The fields app and activity are set at the start of start and are
 * used by call and printNotifications, so both helpers only work after the launch. A run is
 * checked by reading the printed lines next to the Unity messages that UnityPlayer prints.
 */
package com.cyvatra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.PlayStoreStandIn;
import com.cyvatra.framework.GCM.LocalNotificationReceiver;
import com.kakao.unity.plugin.KakaoAndroidInterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start (see README): plays Unity's and the device's part for the game whose Robolectric
 * configuration runs it. UnityPlayer prints each message Unity receives; this prints each
 * notification posted. It asserts nothing and is not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    Application app;
    Activity activity;

    @Test
    public void start() throws Exception {
        // The application comes from the running game's Robolectric configuration, so the package
        // printed next tells which game this run covers.
        app = RuntimeEnvironment.getApplication();
        System.out.println("== " + app.getPackageName());
        ActivityController<? extends Activity> controller = Host.launch(app, new PlayStoreStandIn(app));
        activity = controller.get();

        step("billing: set up, read owned items (none), buy gem_100; the user cancels on the store's screen");
        call("GK_Payment_Initialize", "the app's base64 public key");
        shadowOf(Looper.getMainLooper()).idle(); // the store connects; owned items are read on a worker
        Host.awaitWorkerCallback();
        call("GK_Payment_Purchase", "gem_100", "Shop");
        // The purchase starts the store's screen through an intent sender, and its request code is
        // read back so that the result below goes to the same request.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // A RESPONSE_CODE of 1 is the billing API's user-cancelled code, matching what the store's
        // screen returns when the user backs out.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));

        // Only a game whose activity implements the Kakao host interface gets this step, and the
        // Kakao stub answers each request and result with a failure message to Unity.
        if (activity instanceof KakaoAndroidInterface) {
            step("kakao: a request from Unity, and an activity result that is not billing's");
            call("kakaoUnityExtension", "{\"action\":\"login\"}");
            shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        }

        step("device check");
        call("GK_CheckDevice");

        step("GCM: register, the GCM service answers with an id, register again");
        // The GCM service's package must be installed first, because GCMRegistrar.checkDevice
        // throws IllegalStateException when it is missing.
        Host.installPackage(app, "com.google.android.gsf");
        call("RegistGCM");
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is the REGISTER intent sent to that package, and its sender
        // extra holds the sender ids joined by commas; this line throws if no service was started.
        System.out.println("device: " + started.get(started.size() - 1) + " sender=" + started.get(started.size() - 1).getStringExtra("sender"));
        // A registration_id makes the GCM stub store the id in shared preferences, so the second
        // RegistGCM finds an id already saved.
        Host.deliverToGcmService(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "registration-id-1"));
        call("RegistGCM");

        step("GCM: a push of each GCMType (the banner host can't be reached here)");
        // GCMType takes the values 0 to 3, one push each, and every push carries its title colour
        // as "r,g,b".
        for (int type = 0; type < 4; type++) {
            Host.deliverToGcmService(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("GCMTitle", "Push " + type)
                    .putExtra("GCMMessage", "Hearts are full").putExtra("GCMType", "" + type).putExtra("GCMTitleColor", "255,128,0"));
            printNotifications();
        }

        step("advertising id, asked from Unity's thread");
        // The call runs on its own thread because the advertising-id stub throws
        // IllegalStateException on the main looper, and join keeps its output ahead of the next
        // step's.
        Thread unity = new Thread(() -> {
            try {
                call("getAdvertisingId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        unity.start();
        unity.join();

        step("local notification: set, the alarm fires; set again and cancel; delete");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        call("SetLocalNotification", 30, "Come back", "Your hearts are full");
        // Firing the alarm only queues its broadcast, so the main looper is idled first to let the
        // receiver post before notifications are listed.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications();
        call("SetLocalNotification", 30, "Come back", "Your hearts are full");
        call("CancelLocalNotification");
        // After the cancel this count shows whether the second alarm was taken off the schedule.
        System.out.println("alarms left: " + alarms.getScheduledAlarms().size());
        new LocalNotificationReceiver().delete();
        System.out.print("after delete: ");
        printNotifications();

        step("teardown");
        controller.destroy();
        System.out.println("billing store unbound: " + !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    static void step(String what) {
        System.out.println("-- " + what);
    }

    /**
     * Needs activity from start's launch, because the name and args are passed on with it.
     */
    void call(String name, Object... args) throws Exception {
        Host.call(activity, name, args);
    }

    void printNotifications() {
        StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
        if (posted.length == 0)
            System.out.println("no notifications");
        for (StatusBarNotification s : posted) {
            Notification n = s.getNotification();
            // EXTRA_TEMPLATE names the Notification.Style when one was set; otherwise the name of
            // the custom layout resource is shown, or "default" when there is neither.
            String style = n.extras.getString(Notification.EXTRA_TEMPLATE);
            if (style == null)
                style = n.contentView == null ? "default" : "layout " + app.getResources().getResourceEntryName(n.contentView.getLayoutId());
            System.out.println("Notification " + s.getId() + ": title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " style=" + style);
        }
    }
}
