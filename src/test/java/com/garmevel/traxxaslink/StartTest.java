package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garmevel.traxxaslink.stubs.web.StandInServer;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHomeWithTheVehicleAndTheFeed() throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        Files.writeString(feed.toPath(), "<rss><channel><title>News</title>"
                + "<item><title>First headline</title><link>https://garmevel.com/a</link></item>"
                + "<item><title>Second headline</title><link>https://garmevel.com/b</link></item></channel></rss>");
        StandInServer.get().serveFile("garmevel.com", "/rss-traxxaslink.xml", feed, "application/rss+xml");

        MainActivity activity = Harness.launch().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof com.garmevel.traxxaslink.fragments.HomeFragment);

        TextView ticker = activity.findViewById(R.id.rss_feed_textview);
        assertTrue(Harness.waitFor(() -> "First headline".contentEquals(ticker.getText()), 15));
        assertEquals("https://garmevel.com/a", ticker.getTag());

        // The name line shows only a name other than the model's.
        MainViewModel.i.link.vehicle.set_name("Weekend Truck");
        MainViewModel.i.notificationCenter.postNotificationName("TLActiveVehicleChangedNotification");
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = activity.findViewById(R.id.vehicle_name_textview);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("WEEKEND TRUCK", name.getText().toString());
    }
}
