package com.elneto.mibaby.bureau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elneto.mibaby.bureau.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the server stand-in, then the app as Android starts it (MibabyApplication, then the
 * launcher SplashActivity), following each screen the app opens by itself. Prints the activity in
 * front and saves a PNG of each screen under target/screens. Run: see README.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        server.ApiServer.start();
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        Activity front = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog shown = null;
        int n = 0;
        save(front.getWindow().getDecorView(), new File(dir, n++ + "-" + front.getClass().getSimpleName() + ".png"));
        System.out.println("front: " + front.getClass().getName());
        long end = System.currentTimeMillis() + Long.getLong("seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                front = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                save(front.getWindow().getDecorView(), new File(dir, n++ + "-" + front.getClass().getSimpleName() + ".png"));
                System.out.println("front: " + front.getClass().getName());
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != shown && d.isShowing()) {
                shown = d;
                save(d.getWindow().getDecorView(), new File(dir, n++ + "-dialog.png"));
                System.out.println("dialog over: " + front.getClass().getName());
            }
        }
        System.out.println("in front at the end: " + front.getClass().getName());
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
