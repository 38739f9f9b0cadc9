/*
 * Drives the app from its launcher through the screens it opens by itself or after scripted taps,
 * keeping its own back stack of Screen entries because Robolectric only records started intents.
 * start polls the main looper in 100 ms steps until time runs out or the stack empties. On each
 * pass it builds any newly started activity, unwinds finished screens through back and end, and
 * switches TabActivity tabs through tab. It also records a new dialog and performs the next tap
 * from the taps property. stop, end and back keep lifecycle calls in Android's order, and the
 * stopped flag keeps a screen from being paused twice.
 */
package com.elneto.mibaby.bureau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.elneto.mibaby.bureau.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the server stand-in, then the app as Android starts it (MibabyApplication, then the
 * launcher SplashActivity), following each screen the app opens by itself. Plays the host's part
 * that Robolectric leaves out: the activity of a TabActivity's current tab is started and shown in
 * its tab content, a finished screen brings back the one below it with its result, and a tap
 * reaches the nearest clickable view, or list row, that holds its text. Prints the activity in
 * front and saves a PNG of each screen under target/screens. What a person does is given as
 * -Dtaps=text,text (the buttons to tap, in turn) and -Dtype=text,text (typed, in turn, into the
 * fields of the screen a tap is made on). Run: see README.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** An activity on the back stack: who started it for which request (-1: no result), and for a TabActivity its tabs' activities. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * The intent that started the activity; end hands it back to the caller with the result.
         * It is null for the launcher screen.
         */
        final Intent intent;
        final Activity caller;
        final int request;
        /**
         * Maps a tab tag to the controller built for that tab; entries stay after the tab loses
         * focus, so coming back restarts the same activity instead of creating another.
         */
        final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
        /**
         * Tag of the tab whose activity is running and shown; null for screens that are not a
         * TabActivity.
         */
        String tab;
        /**
         * Set once stop has paused and stopped this screen, so a covered screen that later ends is
         * not stopped again; back clears it on resume.
         */
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int request) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.request = request;
        }

        Activity activity() {
            return controller.get();
        }

        /** The activity a person sees: the current tab's, or this one. */
        Activity front() {
            // tab puts the controller into tabs before it sets tab, so this lookup finds one
            // whenever tab is not null.
            return tab == null ? activity() : tabs.get(tab).get();
        }
    }

    /**
     * The top is the screen in front; the bottom is the first activity started.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    private File dir;
    /**
     * Running number prefixed to every PNG name, so the files sort in the order they were saved,
     * e.g. 0-SplashActivity.png and then 1-….
     */
    private int n;

    @Test
    public void start() throws Exception {
        server.ApiServer.start();
        new File("/sdcard").mkdirs(); // as a device has it: the app downloads under /sdcard/MibabyDown/
        dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        // setup creates, starts, resumes and shows the launcher; it has no intent and no caller,
        // and request -1, so no result is routed anywhere.
        stack.push(new Screen(Robolectric.buildActivity(SplashActivity.class).setup(), null, null, -1));
        show("");
        Dialog shown = null;
        Deque<String> taps = words("taps"), typed = words("type");
        // The run lasts -Dseconds seconds, 15 by default, counted in wall time because each pass
        // sleeps as well as advancing the looper clock.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 15) * 1000;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            // Advancing the looper clock fires posted delays; the real sleep after it gives
            // background threads time to finish network work and post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Each started intent is taken once, so a pass handles at most one new activity; any
            // other waits for the next pass.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Read from the top screen's activity record; a plain startActivity goes through
                // startActivityForResult with -1, which end takes as no result wanted.
                int request = shadowOf(stack.peek().activity()).getNextStartedActivityForResult().requestCode;
                // An intent without a component is only taken off the record; no screen is built
                // for it.
                if (next.getComponent() != null) {
                    // Captured before stop so that the result later reaches the activity the user
                    // was in, which is the current tab's when the top screen has tabs.
                    Activity caller = stack.peek().front();
                    // The covered screen is paused and stopped before the new one is built, the
                    // order Android uses.
                    stop(stack.peek());
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        for (Screen s : stack) { // the task is cleared: every screen in it finishes
                            s.activity().finish();
                            s.tabs.values().forEach(c -> c.get().finish());
                        }
                    }
                    List<Screen> done = new ArrayList<>();
                    // removeIf puts each finished screen into done as it removes it (add always
                    // returns true), which also drops screens that finished on their own while
                    // covered.
                    stack.removeIf(s -> s.activity().isFinishing() && done.add(s));
                    // Old screens end and deliver their results before the new activity is
                    // created.
                    end(done);
                    // Built with the real intent so the new activity reads its extras; caller and
                    // request let end route its result later.
                    stack.push(new Screen(Robolectric.buildActivity(activityClass(next), next).setup(), next, caller, request));
                    show("");
                }
            }
            // Checked on every pass, so a finish called by the app or caused by a tap unwinds the
            // stack on the next pass.
            if (stack.peek().activity().isFinishing()) {
                back();
                continue;
            }
            // A tab change made by a tap or by the app brings the new tab up; the PNG name carries
            // the tab activity's name, e.g. with n at 5 and a tab activity X, 5-Main-X.png.
            if (tab(stack.peek())) {
                show("-" + stack.peek().front().getClass().getSimpleName());
            }
            // Only the latest dialog is looked at; shown keeps it so it is saved once, and a
            // dialog opened and closed between two passes is never seen.
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != shown && d.isShowing()) {
                shown = d;
                save(d.getWindow().getDecorView(), new File(dir, n++ + "-dialog.png"));
                System.out.println("dialog over: " + stack.peek().front().getClass().getName());
            }
            // While a dialog is showing, taps go to its window; otherwise to the top screen's
            // window, whose tab content holds the current tab's views.
            View root = (shown != null && shown.isShowing() ? shown.getWindow() : stack.peek().activity().getWindow()).getDecorView();
            List<EditText> fields = new ArrayList<>();
            // Searched only while taps remain; fields gets the visible text fields met before the
            // button in tree order.
            View button = taps.isEmpty() ? null : find(root, taps.peek(), fields);
            if (button != null) {
                // Typed words fill the fields in order, one per field, and the rest wait: e.g.
                // -Dtype=a,b,c with two fields before the button types a and b and keeps c for a
                // later tap.
                for (int i = 0; i < fields.size() && !typed.isEmpty(); i++) {
                    fields.get(i).setText(typed.pop());
                }
                // A tap whose text matches nothing stays at the head, so the script waits until
                // some screen shows that text.
                System.out.println("tap: " + taps.pop());
                tap(button);
            }
        }
        System.out.println("in front at the end: " + (stack.isEmpty() ? "none" : stack.peek().front().getClass().getName()));
    }

    /** The screen in front has finished: it and the finished ones below it end, and the first live one comes back with their results. */
    private void back() throws Exception {
        // Pops every consecutive finished screen from the top, so done holds them top first and
        // results are delivered in that order.
        List<Screen> done = new ArrayList<>();
        while (!stack.isEmpty() && stack.peek().activity().isFinishing()) {
            done.add(stack.pop());
        }
        // Nothing is left to come back, but the finished screens are still ended so their
        // controllers are destroyed.
        if (stack.isEmpty()) {
            end(done);
            return;
        }
        Screen s = stack.peek();
        // Restarting before end and resuming after it puts the returning activity's
        // onActivityResult between its restart and its resume, as on Android.
        for (ActivityController<? extends Activity> c : controllers(s)) {
            c.restart();
        }
        end(done);
        for (ActivityController<? extends Activity> c : controllers(s)) {
            c.resume();
        }
        // Cleared so that covering this screen again stops it again.
        s.stopped = false;
        show("");
    }

    /** Ends finished screens as Android does, handing each result to the activity that asked for it. */
    private static void end(List<Screen> done) {
        for (Screen s : done) {
            // stop does nothing for a screen already covered, so each screen is paused and stopped
            // once before it is destroyed.
            stop(s);
            // Tab activities are destroyed before the TabActivity that hosts them.
            for (ActivityController<? extends Activity> c : s.tabs.values()) {
                c.destroy();
            }
            s.controller.destroy();
            // Only screens started with a request code return a result, and only while the caller
            // has not finished; the result code and data are the ones the finished activity set.
            if (s.request >= 0 && !s.caller.isFinishing()) {
                shadowOf(s.caller).receiveResult(s.intent, shadowOf(s.activity()).getResultCode(), shadowOf(s.activity()).getResultIntent());
            }
        }
    }

    /** Pauses and stops a screen that another one covers (or that ends). */
    private static void stop(Screen s) {
        if (!s.stopped) {
            for (ActivityController<? extends Activity> c : controllers(s)) {
                // Only the host and its current tab are running; other tabs were already stopped
                // by tab when they lost focus.
                c.pause().stop();
            }
            s.stopped = true;
        }
    }

    /** The screen's running activities: its own and its current tab's. */
    private static List<ActivityController<? extends Activity>> controllers(Screen s) {
        List<ActivityController<? extends Activity>> l = new ArrayList<>();
        l.add(s.controller);
        if (s.tab != null) {
            l.add(s.tabs.get(s.tab));
        }
        return l;
    }

    /** Shows the current tab of the screen in front, then saves the screen as a PNG and prints it. */
    private void show(String suffix) throws Exception {
        Screen s = stack.peek();
        // Brings the current tab up first so the picture includes its content; the 500 ms of
        // looper time lets layout and posted work settle before drawing.
        tab(s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The host window is saved, since tab places the tab activity's decor view inside the
        // host's tab content.
        save(s.activity().getWindow().getDecorView(), new File(dir, n++ + "-" + s.activity().getClass().getSimpleName() + suffix + ".png"));
        System.out.println("front: " + s.activity().getClass().getName() + (s.tab == null ? "" : ", tab " + s.tab + ": " + s.front().getClass().getName()));
    }

    /**
     * As Android's TabHost does for a TabActivity: starts the activity of the current tab (or brings
     * back the one it had), pauses the tab before it, and shows its window in the tab content.
     * True when the tab changed.
     */
    private static boolean tab(Screen s) throws Exception {
        if (!(s.activity() instanceof TabActivity)) {
            return false;
        }
        TabHost host = ((TabActivity) s.activity()).getTabHost();
        // With no tab selected, or the same tab still selected, nothing changes, so calling this
        // on every pass costs nothing until a tap or the app switches tabs.
        if (host.getCurrentTab() < 0 || host.getCurrentTabTag().equals(s.tab)) {
            return false;
        }
        if (s.tab != null) {
            // The outgoing tab's activity is paused and stopped but kept in tabs for later.
            s.tabs.get(s.tab).pause().stop();
        }
        ActivityController<? extends Activity> c = s.tabs.get(host.getCurrentTabTag());
        if (c == null) {
            // The current tab spec's content intent names the activity, as TabHost would start it.
            Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
            // Taken through create, start, postCreate and resume without being made visible, since
            // its window is shown by being added into the host below.
            c = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null).resume();
            s.tabs.put(host.getCurrentTabTag(), c);
        } else {
            c.restart().resume();
        }
        s.tab = host.getCurrentTabTag();
        ViewGroup content = s.activity().findViewById(android.R.id.tabcontent);
        // A view can have only one parent, so the old tab's view comes out before the new one goes
        // in; adding a view that still has a parent throws.
        content.removeAllViews();
        content.addView(c.get().getWindow().getDecorView());
        return true;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the named class is not an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static Deque<String> words(String property) {
        String value = System.getProperty(property, "");
        // The empty check keeps an unset property from becoming a queue holding one empty word.
        return new ArrayDeque<>(value.isEmpty() ? Arrays.<String>asList() : Arrays.asList(value.split(",")));
    }

    /** What a finger on the shown text view with this text taps (see target); on the way, collects the shown fields before it. */
    private static View find(View view, String text, List<EditText> fields) {
        // Depth-first in child order; because an EditText is caught here first, a field is never
        // matched by its own text even though it is a TextView.
        if (view instanceof EditText && view.isShown()) {
            fields.add((EditText) view);
        } else if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())
                && target(view) != null) {
            return target(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, fields);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nearest view that holds this one and takes a tap: a clickable one, or a list's row; null when none does. */
    private static View target(View view) {
        // Climbs the parents until one is clickable or sits directly in an AdapterView; it stops
        // at the root, whose parent is not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        return null;
    }

    /** A tap: a clickable view is clicked; a list's row is its list's item click. */
    private static void tap(View view) {
        // A row that is itself clickable gets a click; otherwise the position comes from the list
        // and the id from its adapter at that position.
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view not yet laid out has width or height 0, which createBitmap rejects, so 1 is the
        // floor and such a view saves as a 1×1 image.
        Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
