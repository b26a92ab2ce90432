package com.fenrinix.autorescue.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.utils.DataStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.RescueServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh stub backend per test reached through the proxy, and small helpers to drive the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected RescueServer server;
    protected Application app;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = RescueServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tlsPort()));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        // FileProvider caches its roots statically: drop those of a former test's temp dirs.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the profile that a login of seeded driver 1 leaves, as LoginAty does. */
    protected void loginAsDriver1() throws Exception {
        JSONObject info = new JSONObject().put("uid", "1").put("id", "1").put("mobile", "13800000000").put("pwd", "123456")
                .put("token", "tok-1").put("bang", "1").put("nickname", "张师傅").put("icon", "/Uploads/seed/avatar.jpg")
                .put("longitude", "106.557").put("latitude", "29.517").put("address", "重庆市渝中区");
        DataStorage.getInstance(app).setString("UserInfo", info.toString());
        DataStorage.getInstance(app).setString("IsLogin", "1");
    }

    protected <T extends Activity> T start(Class<T> type, Bundle extras) {
        Intent intent = new Intent(app, type);
        if (extras != null) intent.putExtras(extras);
        return run(Robolectric.buildActivity(type, intent));
    }

    private <T extends Activity> T run(ActivityController<T> controller) {
        controllers.put(controller.setup().get(), controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that the given one started last, or fails. */
    protected Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return run(Robolectric.buildActivity(type, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands back what the camera, gallery or other screen that the activity started for a result gives, as Android
     * does: the activity was paused and stopped while covered, restarts, gets the result, then resumes.
     */
    protected void returnResult(Activity activity, Intent request, int resultCode, Intent data) {
        ActivityController<?> controller = controllers.get(activity);
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(request, resultCode, data);
        controller.resume();
        idle();
    }

    /** Sets the device's last known GPS fix, which the location stand-in hands to the app. */
    protected void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (HTTP replies arrive on it) until the condition holds, for up to 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Writes a small JPEG, as a camera or a picked file would hold, and closes the stream. */
    protected static void jpeg(OutputStream out) throws IOException {
        try (OutputStream o = out) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    protected Map<String, String> order(String id) {
        return server.order(id);
    }
}
