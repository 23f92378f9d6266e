/*
 * The app's start on this machine (README): Robolectric launches MainActivity through its launcher
 * intent with the device stand-in in range (Bluetooth on, the link module in pairing mode), the
 * RSS feed stand-in serving stubs/host/feed/rss-feed.xml and the upload and tag servers' stand-ins,
 * runs the main looper for
 * a few seconds and writes the screen to target/start.png. Run it with `mvn test -Dtest=StartApp`.
 * Robolectric's VideoView plays nothing, so the host ends the intro clip after its two seconds.
 */
package com.garmevel.traxxaslink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.stubs.web.StandInServer;
import com.garmevel.traxxaslink.stubs.web.TagServer;
import com.garmevel.traxxaslink.stubs.web.UploadServer;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.deviceInRange();
        UploadServer.start();
        TagServer.get();
        StandInServer.get().serveFile("garmevel.com", "/rss-traxxaslink.xml", new File("stubs/host/feed/rss-feed.xml"), "application/rss+xml");

        // installed: the app copies its bundled files on the first start after an install
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).lastUpdateTime = System.currentTimeMillis();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        long start = System.currentTimeMillis();
        long end = start + Long.getLong("startSeconds", 8) * 1000;
        VideoView intro = activity.findViewById(R.id.activity_intro_video_view);
        while (System.currentTimeMillis() < end) {
            if (System.currentTimeMillis() - start > 2000 && shadowOf(intro).getCurrentVideoState() == ShadowVideoView.START) {
                shadowOf(intro).getOnCompletionListener().onCompletion(null);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen: " + png.getAbsolutePath());
    }
}
