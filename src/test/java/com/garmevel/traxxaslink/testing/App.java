package com.garmevel.traxxaslink.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.garmevel.traxxaslink.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as the user meets it: MainActivity started through its launcher intent, taps on its
 * views and the screen on top.
 */
public final class App {
    private App() {
    }

    public static MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view of the given id on the current screen and lets the app run. */
    public static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The screen on top, which must be of the given class. */
    public static <T extends Fragment> T screen(MainActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentById(com.garmevel.traxxaslink.R.id.layout_fragment));
    }
}
