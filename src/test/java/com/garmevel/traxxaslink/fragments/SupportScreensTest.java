package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {
    private static PreferencesFragment.SegmentedItem segmented(MainActivity activity, String preference) {
        ListView list = activity.findViewById(R.id.preferences_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PreferencesFragment.SegmentedItem && ((PreferencesFragment.SegmentedItem) item).preference.equals(preference)) {
                list.getAdapter().getView(i, null, list);
                return (PreferencesFragment.SegmentedItem) item;
            }
        }
        throw new AssertionError("no row " + preference);
    }

    private static MainActivity preferences() {
        MainActivity activity = App.start();
        App.tap(activity, R.id.image_button_support);
        App.tap(activity, R.id.image_button_preferences);
        return activity;
    }

    @Test
    public void displayTimeoutKeepsTheScreenOnOnlyWhenSetOff() {
        MainActivity activity = preferences();
        PreferencesFragment.SegmentedItem timeout = segmented(activity, "displayTimeout");
        boolean[] keptOn = new boolean[3];
        for (int i = 0; i < 3; i++) {
            timeout.radioGroup.getChildAt(i).performClick();
            App.idle();
            keptOn[i] = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        }
        // 0 the screen times out, 1 it stays on, 2 it stays on only on the dashboard
        assertArrayEquals(new boolean[] { false, true, false }, keptOn);
    }

    @Test
    public void helpButtonOpensTheScreensPageAndClosesIt() throws Exception {
        MainActivity activity = preferences();
        App.tap(activity, R.id.navbar_button_help);
        View screen = App.screen(activity, PreferencesFragment.class).getView();
        WebView page = (WebView) ((ViewGroup) screen.findViewWithTag("helpTag")).getChildAt(0);
        String html = Files.readString(new File(URI.create(shadowOf(page).getLastLoadedUrl())).toPath());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/TLPreferencesViewController.html"));
        assertTrue(html.contains("style_dark.css") && html.contains("<h1>Preferences</h1>"));

        App.tap(activity, R.id.navbar_button_help);
        assertNull(screen.findViewWithTag("helpTag"));
        assertFalse(activity.navBar.showingHelp);
    }
}
