package com.garmevel.traxxaslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garmevel.traxxaslink.stubs.web.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHomeWithTheVehicleAndTheFeed() throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        Files.writeString(feed.toPath(), "<rss><channel><title>News</title>"
                + "<item><title>First headline</title><link>https://garmevel.com/a</link></item>"
                + "<item><title>Second headline</title><link>https://garmevel.com/b</link></item></channel></rss>");
        StandInServer.get().serveFile("garmevel.com", "/rss-traxxaslink.xml", feed, "application/rss+xml");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof com.garmevel.traxxaslink.fragments.HomeFragment);

        TextView ticker = activity.findViewById(R.id.rss_feed_textview);
        waitFor(() -> "First headline".contentEquals(ticker.getText()));
        assertEquals("https://garmevel.com/a", ticker.getTag());

        // The name line shows only a name other than the model's.
        MainViewModel.i.link.vehicle.set_name("Weekend Truck");
        MainViewModel.i.notificationCenter.postNotificationName("TLActiveVehicleChangedNotification");
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = activity.findViewById(R.id.vehicle_name_textview);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("WEEKEND TRUCK", name.getText().toString());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
