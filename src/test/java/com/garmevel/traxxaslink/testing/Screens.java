package com.garmevel.traxxaslink.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Driving the app as a user does: the launcher start, taps, list rows, time passing. */
public final class Screens {
    private Screens() {
    }

    /** MainActivity started through its launcher intent, without the intro clip. */
    public static MainActivity launch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("GarmevelPrefsFile", 0).edit()
                .putBoolean("skipLaunchVideo", true).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(100);
        return activity;
    }

    /** Lets ms pass on the main looper's clock, with the app's timer threads running alongside. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(5);
        }
    }

    /** Runs the app until the condition holds, failing after 20 s of the app's time. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            run(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view to tap", view != null && view.isShown());
        view.performClick();
        run(100);
    }

    /** Taps the row of the list that shows the text. */
    public static void tapRow(ListView list, String text) {
        int position = rowWith(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run(100);
    }

    /** The position of the first row showing the text, failing when none does. */
    public static int rowWith(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (shows(adapter.getView(i, null, list), text)) {
                return i;
            }
        }
        fail("no row shows " + text);
        return -1;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
