package com.cyvatra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.google.android.gcm.GCMBaseIntentService;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The hosts' part, for the tests and the start example: what Unity and the device do. */
public final class Host {

    /** Binds the store as Google Play's billing service and launches the app's MainActivity. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch(Application app, PlayStoreStandIn store) throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(app.getPackageName() + ".MainActivity");
        return Robolectric.buildActivity(main, new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://launch?room=7"))).setup();
    }

    /** Calls a method of MainActivity by its name, as Unity does. */
    public static Object call(Activity activity, String name, Object... args) throws Exception {
        for (Method m : activity.getClass().getMethods())
            if (m.getName().equals(name))
                return m.invoke(activity, args);
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until a worker thread's callback has been handled on it. */
    public static void awaitWorkerCallback() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void installPackage(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Does the device's GCM service's part: hands an intent to the app's GCMIntentService. */
    @SuppressWarnings("unchecked")
    public static void deliverToGcmService(Application app, Intent intent) throws Exception {
        Class<? extends GCMBaseIntentService> service = (Class<? extends GCMBaseIntentService>) Class.forName(app.getPackageName() + ".GCMIntentService");
        Robolectric.buildService(service).create().get().onHandleIntent(intent);
    }
}
