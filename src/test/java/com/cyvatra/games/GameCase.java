/*
 * Robolectric tests run in both games. Each test launches MainActivity with a fresh billing store
 * bound, calls it by method name through Host.call the way Unity does, and checks what it sent to
 * UnityPlayer.messages along with the notifications, alarms and started intents it leaves behind.
 * Purchases are signed with an RSA key pair made once per class; initializeBilling gives billing
 * the public half, so only signatures from sign verify.
 */
package com.cyvatra.games;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.cyvatra.framework.GCM.LocalNotificationReceiver;
import com.cyvatra.framework.billing.GKInAppBilling;
import com.cyvatra.start.Host;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** What both games do, run for each game by a subclass in that game's package. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    /**
     * Prefix of every message the plugin sends to Unity; the method name and ": " follow it.
     */
    protected static final String UNITY = "GKUnityPluginController.";
    /**
     * Static, made once in makeKeys and shared by every test in the class.
     */
    static KeyPair keys;

    protected Application app;
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    PlayStoreStandIn store;

    @Before
    public void launch() throws Exception {
        // The message list is static and outlives a test, so it is emptied first; otherwise the
        // asList comparisons would also see earlier tests' messages.
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        // A new store for each test, so owned purchases do not carry over between tests.
        store = new PlayStoreStandIn(app);
        controller = Host.launch(app, store);
        activity = controller.get();
    }

    /**
     * Exceptions thrown by the called method arrive wrapped in InvocationTargetException, as
     * registGcmThrowsWithoutTheGcmService relies on.
     */
    protected Object call(String name, Object... args) throws Exception {
        return Host.call(activity, name, args);
    }

    /** Runs the main looper until Unity has a message that starts with prefix. */
    String awaitMessage(String prefix) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; the earliest matching message wins, and
        // only the text after the prefix is returned.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String m : UnityPlayer.messages)
                if (m.startsWith(prefix))
                    return m.substring(prefix.length());
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + UnityPlayer.messages);
    }

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    void initializeBilling() throws Exception {
        // getEncoded gives the X.509 form that IabHelper's X509EncodedKeySpec decodes once it is
        // base64.
        call("GK_Payment_Initialize", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        shadowOf(Looper.getMainLooper()).idle(); // the store connects; owned items are read on a worker
        // Idling alone is not enough, because the inventory query posts its result from a worker
        // thread later.
        Host.awaitWorkerCallback();
    }

    static String sign(String data) throws Exception {
        // Same algorithm and UTF-8 bytes as IabHelper.verifyPurchase, so verification succeeds for
        // exactly the string signed here.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    static String purchaseJson(String payload) {
        // quote escapes the payload into a JSON string; productId and purchaseToken become the
        // Purchase's SKU and token.
        return "{\"productId\":\"gem_100\",\"purchaseToken\":\"token-1\",\"developerPayload\":" + JSONObject.quote(payload) + "}";
    }

    /** Unity asks for a purchase; returns the developer payload that the store's screen got. */
    String openBuyScreen() throws Exception {
        call("GK_Payment_Purchase", "gem_100", "Shop");
        // The store's buy screen is the next started activity, and its extras show what the app
        // asked for.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("gem_100", screen.getStringExtra("sku"));
        return screen.getStringExtra("developerPayload");
    }

    /** The store's screen closes with the user's result. */
    void closeBuyScreen(int resultCode, String purchaseJson, String signature) {
        // A null JSON gives null data, which IabHelper reads as a cancel (1); otherwise the
        // response code is 0.
        Intent data = purchaseJson == null ? null : new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson).putExtra("INAPP_DATA_SIGNATURE", signature);
        // The request code is taken from the app's own request, so IabHelper's request-code check
        // passes.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    void assertSentAsBought(String json, String signature) throws Exception {
        JSONObject sent = new JSONObject(awaitMessage(UNITY + "PurchaseFinished: "));
        assertEquals(0, sent.getInt("signing-status"));
        assertEquals(json, sent.getString("purchase-info"));
        assertEquals(signature, sent.getString("signature"));
        // An empty owned list after the purchase shows it was consumed; 3 is the API version.
        assertTrue("consumed", store.getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndSent() throws Exception {
        initializeBilling();
        String json = purchaseJson(openBuyScreen());
        String signature = sign(json);
        // The store must own the purchase before the screen closes, so the consume call finds it.
        store.addOwnedPurchase(json, signature);
        closeBuyScreen(Activity.RESULT_OK, json, signature);
        assertSentAsBought(json, signature);
    }

    @Test
    public void ownedPurchaseIsConsumedAndSentAtInitialize() throws Exception {
        // The purchase is owned before billing starts, so the inventory query at initialize must
        // find, consume and report it.
        String json = purchaseJson("restored"), signature = sign(json);
        store.addOwnedPurchase(json, signature);
        initializeBilling();
        assertSentAsBought(json, signature);
    }

    @Test
    public void purchasesThatFailAreNotSentAsBought() throws Exception {
        initializeBilling();
        openBuyScreen();
        // A cancel with no data is expected as signing-status 1.
        closeBuyScreen(Activity.RESULT_CANCELED, null, null);
        String json = purchaseJson("another payload");
        openBuyScreen();
        // A correctly signed purchase whose payload is not the one the buy screen got is expected
        // as -2000.
        closeBuyScreen(Activity.RESULT_OK, json, sign(json));
        json = purchaseJson(openBuyScreen());
        // Signing json plus a space makes verifyPurchase fail, so IabHelper reports 6.
        closeBuyScreen(Activity.RESULT_OK, json, sign(json + " "));
        // Failures carry only signing-status, as a string, with no purchase-info or signature.
        assertEquals(asList(UNITY + "PurchaseFinished: {\"signing-status\":\"1\"}", UNITY + "PurchaseFinished: {\"signing-status\":\"-2000\"}",
                UNITY + "PurchaseFinished: {\"signing-status\":\"6\"}"), UnityPlayer.messages);
    }

    @Test
    public void otherResultsAreNotBillingsAndDestroyUnbindsTheStore() throws Exception {
        initializeBilling();
        // Code 7 with no purchase pending must not be taken as a billing result.
        assertFalse(GKInAppBilling.sharedBilling().onActivityResult(7, Activity.RESULT_OK, null));
        controller.destroy();
        // Exactly one connection, billing's, is expected to be unbound on destroy.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void checkDeviceReportsKnownCheatTools() throws Exception {
        call("GK_CheckDevice");
        Host.installPackage(app, "com.aqua.gameguardian");
        call("GK_CheckDevice");
        // Without the package the check sends 0; after the package is installed it sends -3000.
        assertEquals(asList(UNITY + "CheckDeviceResult: {\"signing-status\":\"0\"}", UNITY + "CheckDeviceResult: {\"signing-status\":\"-3000\"}"),
                UnityPlayer.messages);
    }

    @Test
    public void registGcmRegistersThenSendsTheCachedToken() throws Exception {
        // Without this package RegistGCM throws IllegalStateException, as the next test checks.
        Host.installPackage(app, "com.google.android.gsf");
        call("RegistGCM");
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
        // Delivers the registration result; the second RegistGCM must then start no service and
        // resend the cached id.
        Host.deliverToGcmService(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        call("RegistGCM");
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(asList(UNITY + "RegisterDeviceToken: reg-42", UNITY + "RegisterDeviceToken: reg-42"), UnityPlayer.messages);
    }

    @Test
    public void registGcmThrowsWithoutTheGcmService() throws Exception {
        try {
            call("RegistGCM");
            fail();
        } catch (InvocationTargetException e) {
            // The exception is wrapped by reflection, so the cause is checked.
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    Notification push(String type) throws Exception {
        // Each push is expected as notification 114, so every call replaces the previous one under
        // that id.
        Host.deliverToGcmService(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("GCMTitle", "Title " + type)
                .putExtra("GCMMessage", "Message " + type).putExtra("GCMType", type).putExtra("GCMTitleColor", "255,128,0"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(114);
        assertEquals("Title " + type, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message " + type, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return n;
    }

    @Test
    public void pushPostsEachNotificationStyle() throws Exception {
        // A 3 by 2 PNG is served for any path, and the requested paths are recorded.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final StringBuilder requested = new StringBuilder();
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.append(exchange.getRequestURI());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The proxy settings send HttpURLConnection to the local server instead of the banner
        // URL's host; setProperty returns the old values so they can be restored.
        String proxyHost = System.setProperty("http.proxyHost", "127.0.0.1");
        String proxyPort = System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // Type 0 is plain, with no style template.
            assertEquals(null, push("0").extras.getString(Notification.EXTRA_TEMPLATE));

            Notification colored = push("1");
            // Inflating contentView exposes the title view; color 255,128,0 is 0xFF alpha, 0xFF,
            // 0x80 and 0x00, which gives 0xFFFF8000.
            TextView title = colored.contentView.apply(app, new FrameLayout(app))
                    .findViewById(app.getResources().getIdentifier("app_push_title", "id", app.getPackageName()));
            assertEquals("Title 1", title.getText().toString());
            assertEquals(0xFFFF8000, title.getCurrentTextColor());

            Notification bigText = push("2");
            // Type 2 uses BigTextStyle with the message as its big text.
            assertEquals(Notification.BigTextStyle.class.getName(), bigText.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals("Message 2", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

            Bitmap banner = push("3").extras.getParcelable(Notification.EXTRA_PICTURE);
            // A decoded size of 3 by 2 shows that the image came from the local server.
            assertEquals(3, banner.getWidth());
            assertEquals(2, banner.getHeight());
            assertTrue(requested.toString(), requested.toString().endsWith("/rts/banner/96/38/33/1365157173084538312.jpg"));
        } finally {
            restore("http.proxyHost", proxyHost);
            restore("http.proxyPort", proxyPort);
            server.stop(0);
        }
    }

    @Test
    public void pushWithoutTitleColorIsShownAndABadTypeDoesNotThrow() throws Exception {
        Host.deliverToGcmService(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("GCMTitle", "Plain")
                .putExtra("GCMMessage", "No color").putExtra("GCMType", "0"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(114);
        assertEquals("Plain", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Host.deliverToGcmService(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("GCMTitle", "Bad")
                .putExtra("GCMMessage", "Bad type").putExtra("GCMType", "x").putExtra("GCMTitleColor", "255,128,0"));
    }

    static void restore(String key, String value) {
        // Null means the property was unset before, and setProperty cannot take a null value, so
        // it is cleared instead.
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    @Test
    public void advertisingIdIsSentOnlyOffTheMainThread() throws Exception {
        // A call on the test's main thread must send nothing; only the call from another thread
        // adds a message.
        call("getAdvertisingId");
        Thread unity = new Thread(() -> {
            try {
                call("getAdvertisingId");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        unity.start();
        unity.join();
        assertEquals(1, UnityPlayer.messages.size());
        // 36 characters of hex digits and dashes, the UUID text form.
        assertTrue(UnityPlayer.messages.get(0).matches(UNITY + "AdvertisingId: [0-9a-f-]{36}"));
    }

    @Test
    public void localNotificationAlarmPostsAndIsCancelled() throws Exception {
        call("SetLocalNotification", 60, "Hearts are full", "Come back and play");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Firing the alarm's PendingIntent and idling the looper runs the receiver, which posts
        // notification 114.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(notifications).getNotification(114);
        assertEquals("Hearts are full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        call("CancelLocalNotification");
        // CancelLocalNotification must remove the scheduled alarm, and delete must clear the
        // posted notification.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        new LocalNotificationReceiver().delete();
        assertEquals(0, shadowOf(notifications).size());
    }
}
