/*
 * Exercises the hidden tester mode on the Support screen. The gesture is a downward swipe, a
 * rightward swipe and then a long press, fed straight to the view's touch listener; a long press
 * alone or the swipes in the other order leave tester mode off. Once it is on, the test page
 * shares the XML logs through a chooser intent and runs a file web server that lists the app's
 * files folder, serves files and takes multipart uploads, all checked over HTTP on localhost.
 * Going back and long pressing Support again turns tester mode off.
 */
package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TesterModeTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void supportGestureOpensTheTestPageWhoseFileWebServerServesAndTakesFilesAndALongPressEndsIt() throws Exception {
        app = Harness.launch();
        MainActivity activity = app.get();
        View support = Harness.open(activity, R.id.image_button_support, SupportFragment.class).getView();
        // The testing container stays hidden until tester mode has been turned on.
        assertEquals(View.GONE, activity.findViewById(R.id.support_container_testing).getVisibility());

        // a long press alone, or the swipes out of order, do nothing
        longPress(support);
        swipe(support, 400, 0);
        swipe(support, 0, 400);
        longPress(support);
        assertFalse(MainViewModel.i.testerMode());

        // A log is placed in the XML folder before the page opens, so the share step has a file to
        // send.
        File log = new File(MainViewModel.i.getXMLFolderPath(), "Link_20240101_120000.000.xml.gz");
        Files.write(log.toPath(), new byte[] {1, 2, 3});
        // The order that works: down, then right, then the long press.
        swipe(support, 0, 400);
        swipe(support, 400, 0);
        longPress(support);
        assertTrue(MainViewModel.i.testerMode());
        // Turning tester mode on opens the test page straight away.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof TestFragment);

        // the XML logs are shared by intent; on a phone the public folders lie in external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        tap(activity, R.id.test_xml_email_button);
        // The started activity is the chooser; the share intent itself rides in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        Uri shared = null;
        // Picks out the URI whose last path segment is the log's name; if none matches, shared
        // stays null and the next line fails.
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            shared = log.getName().equals(uri.getLastPathSegment()) ? uri : shared;
        }
        // The file is offered through the app's own content authority rather than as a raw file
        // path.
        assertEquals("com.garmevel.traxxaslink.provider", shared.getAuthority());
        // Sharing also leaves a copy of the log with the same bytes in the public Downloads
        // folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), log.getName());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

        // the file web server lists the files folder and takes an upload into a folder of it
        Files.writeString(new File(activity.getFilesDir(), "notes.txt").toPath(), "on the phone");
        tap(activity, R.id.test_file_webserver_button);
        Matcher address = Pattern.compile("http://\\S+:(\\d+) ").matcher(((TextView) activity.findViewById(R.id.test_file_webserver_textview)).getText());
        assertTrue(address.find());
        // The shown host is replaced by localhost, with the captured port kept.
        String server = "http://localhost:" + address.group(1) + "/";
        // The root listing links each entry by its path, with a trailing slash on folders.
        assertTrue(get(server).contains("<a href=\"/notes.txt\">") && get(server).contains("<a href=\"/firmware/\">"));
        assertEquals("on the phone", get(server + "notes.txt"));
        upload(server + "firmware/", "sps_1_0_9.bin", "from the PC");
        // A file posted to the firmware folder of the listing lands in the app's firmware folder
        // path.
        assertEquals("from the PC", Files.readString(new File(MainViewModel.i.getFirmwareFolderPath(), "sps_1_0_9.bin").toPath()));

        activity.getSupportFragmentManager().popBackStack();
        Harness.waitFor(() -> false, 0.1);
        // The Support fragment's view is fetched again, because the one held before belongs to the
        // earlier screen.
        support = activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment).getView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.support_container_testing).getVisibility());
        // With tester mode on, a long press alone turns it off and hides the testing container
        // again.
        longPress(support);
        assertFalse(MainViewModel.i.testerMode());
        assertEquals(View.GONE, activity.findViewById(R.id.support_container_testing).getVisibility());
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Pauses briefly after the click so the screen can react.
        Harness.waitFor(() -> false, 0.1);
    }

    /** A finger drawn across the screen by (dx, dy) px in 200 ms. */
    private static void swipe(View view, int dx, int dy) {
        // All event times count from the same down time, so the moves read as one gesture.
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, step evenly toward the end point: with dx 400, move 5 lands
            // at x 300.
            touch(view, down, down + 20 * i, MotionEvent.ACTION_MOVE, 100 + dx * i / 10f, 100 + dy * i / 10f);
        }
        touch(view, down, down + 200, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        // Idling the main looper lets any delayed work posted by the listener run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 100, 100);
        // The finger is held 1000 ms without moving before the up, longer than the standard
        // long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(view, down, down + 1000, MotionEvent.ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        // The touch listener is called directly instead of going through dispatchTouchEvent.
        shadowOf(view).getOnTouchListener().onTouch(view, event);
        // recycle hands the event back to MotionEvent's pool.
        event.recycle();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Checks the status first, so a failing request stops the test with the status code
        // instead of reading the body.
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Posts a file as the listing page's form does. */
    private static void upload(String url, String name, String content) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        // The body is a single multipart part named file, carrying the file name and plain-text
        // content, and it ends with the closing boundary and its two trailing dashes.
        connection.getOutputStream().write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--b0undary--\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }
}
