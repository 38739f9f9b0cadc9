package com.elneto.mibaby.bureau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elneto.mibaby.bureau.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the server stand-in, then the app as Android starts it (MibabyApplication, then the
 * launcher SplashActivity), following each screen the app opens by itself. Prints the activity in
 * front and saves a PNG of each screen under target/screens. What a person does is given as
 * -Dtaps=text,text (the buttons to tap, in turn) and -Dtype=text,text (typed, in turn, into the
 * fields of the screen a tap is made on). Run: see README.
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
        Deque<String> taps = words("taps"), typed = words("type");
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
            View root = (shown != null && shown.isShowing() ? shown.getWindow() : front.getWindow()).getDecorView();
            View button = taps.isEmpty() ? null : find(root, taps.peek(), typed);
            if (button != null) {
                System.out.println("tap: " + taps.pop());
                button.performClick();
            }
        }
        System.out.println("in front at the end: " + front.getClass().getName());
    }

    private static Deque<String> words(String property) {
        String value = System.getProperty(property, "");
        return new ArrayDeque<>(value.isEmpty() ? Arrays.<String>asList() : Arrays.asList(value.split(",")));
    }

    /** The shown, clickable view with this text; on the way, types the next words into fields. */
    private static View find(View view, String text, Deque<String> typed) {
        if (view instanceof EditText && !typed.isEmpty() && view.isShown()) {
            ((EditText) view).setText(typed.pop());
        } else if (view instanceof TextView && view.isShown() && view.isClickable()
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, typed);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
