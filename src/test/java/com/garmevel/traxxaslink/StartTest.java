package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.garmevel.traxxaslink.fragments.*;
import com.garmevel.traxxaslink.stubs.web.StandInServer;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Kept so tearDown can close the activity this test launched.
     */
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        Harness.close(app);
    }

    @Test
    public void launcherOpensHomeWithTheVehicleAndTheFeed() throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        Files.writeString(feed.toPath(), "<rss><channel><title>News</title>"
                + "<item><title>First headline</title><link>https://garmevel.com/a</link></item>"
                + "<item><title>Second headline</title><link>https://garmevel.com/b</link></item></channel></rss>");
        // Registered before launch, so the home screen's first feed request already finds it.
        StandInServer.get().serveFile("garmevel.com", "/rss-traxxaslink.xml", feed, "application/rss+xml");

        app = Harness.launch();
        MainActivity activity = app.get();
        // Home is the fragment in the main container right after launch.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof HomeFragment);

        TextView ticker = activity.findViewById(R.id.rss_feed_textview);
        // The ticker starts with the first item's title, and its tag carries that item's link;
        // waiting up to 15 gives the feed time to download and parse.
        assertTrue(Harness.waitFor(() -> "First headline".contentEquals(ticker.getText()), 15));
        assertEquals("https://garmevel.com/a", ticker.getTag());

        // The name line shows only a name other than the model's.
        MainViewModel.i.link.vehicle.set_name("Weekend Truck");
        // Posting the change notification makes the home screen pick up the new name; idling the
        // main looper runs the posted work before the views are read.
        MainViewModel.i.notificationCenter.postNotificationName("TLActiveVehicleChangedNotification");
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = activity.findViewById(R.id.vehicle_name_textview);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The set name Weekend Truck is shown upper-cased as WEEKEND TRUCK.
        assertEquals("WEEKEND TRUCK", name.getText().toString());
    }

    @Test
    public void eachHomeIconOpensItsScreenUnderItsClassNameAndBackReturnsHome() {
        // Bluetooth is reported on before launch, but no device is set up, so the icons are tried
        // without a linked vehicle.
        Harness.bluetoothOn(true);
        app = Harness.launch();
        MainActivity activity = app.get();
        // Each row pairs a home icon's view id with the fragment class it should open.
        Object[][] icons = {
                {R.id.image_button_garage, GarageFragment.class}, {R.id.image_button_dashboard, DashboardFragment.class},
                {R.id.image_button_media, MediaFragment.class}, {R.id.image_button_support, SupportFragment.class},
                {R.id.image_button_drive_effects, DriveEffectsFragment.class}, {R.id.image_button_profiles, ProfilesFragment.class},
                {R.id.image_button_select_model, ModelSelectFragment.class}, {R.id.image_button_bluetooth, BluetoothFragment.class}};
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (Object[] icon : icons) {
            Class<?> screen = (Class<?>) icon[1];
            activity.findViewById((Integer) icon[0]).performClick();
            // The class's simple name labels a failed assertion, and the wait allows for the
            // fragment arriving after the click.
            assertTrue(screen.getSimpleName(), Harness.waitFor(() -> screen.isInstance(fragments.findFragmentById(R.id.layout_fragment)), 10));
            // The newest back-stack entry is named with that same simple class name.
            assertEquals(screen.getSimpleName(), fragments.getBackStackEntryAt(fragments.getBackStackEntryCount() - 1).getName());
            // Back pops that entry, so every icon is clicked from Home and each pass starts from
            // the same state.
            activity.onBackPressed();
            assertTrue(Harness.waitFor(() -> fragments.findFragmentById(R.id.layout_fragment) instanceof HomeFragment, 10));
        }
    }
}
