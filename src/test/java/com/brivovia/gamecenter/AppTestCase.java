package com.brivovia.gamecenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.brivovia.gpndbooster.R;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server (R.string.api_host points at it),
 * with helpers that let the main looper and the app's background threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final int PORT = 18093;

    @BeforeClass
    public static void startServer() {
        StubServer.start(PORT);
    }

    /** Runs the main looper, advancing its clock, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Launches the program and closes the guide of a version's first start. */
    public static MainActivity startPastGuide() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup guide = (ViewGroup) main.findViewById(R.id.viewpage);
        if (guide != null) {
            waitFor("the guide", () -> guide.getChildCount() > 0);
            guide.getChildAt(0).performClick();
        }
        return main;
    }

    /** startPastGuide, returning once the home tab shows (needs the NATIVE graphics mode). */
    public static MainActivity startMain() {
        MainActivity main = startPastGuide();
        waitFor("the home tab", () -> findText(main.getWindow().getDecorView(), "What everyone is playing") != null);
        return main;
    }

    /** Gives the installed package a MAIN activity of the category (CATEGORY_LAUNCHER: a launcher icon). */
    public static void addMainActivity(Context ctx, ComponentName name, String category) {
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** The texts of the shown TextViews below the view, in drawing order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first shown TextView below the view whose text is the given one, or null. */
    public static TextView findText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
