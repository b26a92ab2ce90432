/*
 * Boots the app in Robolectric the way a launcher would: it resolves the launcher activity from
 * the manifest and runs it through create, start and resume. If a backend port is given, plain
 * HTTP is routed through a local proxy on that port and HTTPS through the port after it. After the
 * main looper has run its queued work, the visible texts of the window are printed and the window
 * is drawn to a PNG by the two static helpers.
 */
package com.fenrinix.autorescue.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: `mvn -B test -Dtest=LaunchApp [-Dbackend=PORT]`.
 * Opens the manifest's launcher activity, prints its class and the texts on screen, writes target/screens/<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The port comes from -Dbackend; if it is absent or empty, the proxy properties stay
        // untouched and traffic goes direct.
        String port = System.getProperty("backend");
        if (port != null && !port.isEmpty()) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            // HTTPS uses the next port, so -Dbackend=8080 sends HTTPS to 8081; a port that is not
            // a number throws NumberFormatException and fails the run.
            System.setProperty("https.proxyPort", String.valueOf(Integer.parseInt(port) + 1));
        }
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // asSubclass fails at once if the manifest's launcher entry is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the intent explicit, so the activity receives the same MAIN/LAUNCHER
        // intent a launcher would send.
        Activity activity = Robolectric.buildActivity(type, intent.setClassName(context, type.getName())).setup().get();
        // Work posted during startup runs here, so the text dump and screenshot show its effect.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started: " + activity.getClass().getName());
        for (String text : texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
        System.out.println("Screen: " + screenshot(activity, type.getSimpleName()));
    }

    /** The texts and hints of the visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text takes precedence over the hint; a hint is wrapped in parentheses to tell it
            // apart, and a view with neither adds nothing.
            String s = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!s.isEmpty()) out.add(s);
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first with a parent before its children, which gives layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Draws the activity's window into target/screens/<name>.png and returns the file. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 pixel because createBitmap rejects zero sizes, which an
        // unmeasured window would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory, and mkdirs creates target/screens on the
        // first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
