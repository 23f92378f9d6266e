/*
 * Robolectric test of log upload. The comms-saving tester option is on and the default locale is
 * German while a linked session writes a tab-separated comms log and an XML telemetry log, both
 * gzipped. Each log must be renamed accepted, with a byte-identical copy stored by the upload
 * server under its host. A truncated log already on disk must be renamed rejected. The locale
 * captured when the test is built is restored in tearDown, because Locale.setDefault changes state
 * for the whole process.
 */
package com.garmevel.traxxaslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.stubs.web.UploadServer;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private ActivityController<MainActivity> app;
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
        Locale.setDefault(locale);
    }

    @Test
    public void aLinksLogsAreUploadedAndAcceptedAndACutShortOneRejected() throws Exception {
        UploadServer.start();
        LinkModule module = Harness.pairedDeviceInRange();
        module.sessionId = 7;
        module.telemetry.accelX = 2500;
        Harness.testerMode("kKey_Testing_SaveCommData");
        Locale.setDefault(Locale.GERMANY);   // a phone that writes "0,5" for a half
        Context context = RuntimeEnvironment.getApplication();
        // a log cut short, as an earlier session that ended while writing it left it
        File comms = new File(context.getFilesDir(), "comms");
        comms.mkdirs();
        File cutShort = new File(comms, "CommLog-20240101120000.tsv.gz");
        Files.write(cutShort.toPath(), new byte[] {0x1F, (byte) 0x8B, 8, 0, 0, 0});

        app = Harness.launchLinked();
        // The truncated file is handled at launch and must gain a .rejected suffix within the
        // timeout.
        assertTrue(Harness.waitFor(() -> new File(cutShort.getPath() + ".rejected").exists(), 10));
        // the session's telemetry log takes the receiver's telemetry
        assertTrue(Harness.waitFor(() -> MainViewModel.i.link.linkLogger != null, 5));
        // The condition is never true, so this waits out the full timeout and lets telemetry reach
        // the logger before the link drops.
        Harness.waitFor(() -> false, 3);
        module.inRange = false;
        // The accepted files are looked for only after the session ends here.
        module.terminate(LinkModule.STATUS_TERMINATED_BY_DEVICE);

        String log = accepted(comms, "CommLog-", "appdist.example");
        assertTrue(log.startsWith("timestamp\tdirection\tlength\tcmdcode\tcmdname\tdecoded\tdata\n"));
        // the link's traffic: the device status poll went out and came back
        assertTrue(log.contains("\tout\t4\t0x07\t") && log.contains("\tin\t"));
        // The XML log is expected under a different host than the comms log.
        log = accepted(new File(MainViewModel.i.getXMLFolderPath()), "Link_", "uploads.example");
        assertTrue(log.startsWith("<?xml version=\"1.0\" ?>\n<link_log>\n") && log.endsWith("</link_log>\n"));
        assertTrue(log.contains("<session_id>7</session_id>") && log.contains("<tsm_accel_x>2500</tsm_accel_x>"));
        // Even under the German locale, the timestamp must use a dot followed by six digits, for
        // example 12.345678.
        assertTrue(Pattern.compile("<timestamp>\\d+\\.\\d{6}</timestamp>").matcher(log).find());
    }

    /** The text of the log that was renamed accepted, once the stand-in stored the same bytes. */
    private static String accepted(File folder, String prefix, String host) throws Exception {
        // This is a one-element array because the lambda cannot assign a local variable.
        File[] accepted = new File[1];
        assertTrue(Harness.waitFor(() -> {
            File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".gz.accepted"));
            // listFiles returns null when the folder does not exist, and that counts as not found
            // yet, so the wait continues.
            accepted[0] = files == null || files.length == 0 ? null : files[0];
            return accepted[0] != null;
        }, 10));
        byte[] sent = Files.readAllBytes(accepted[0].toPath());
        // The server's copy sits under the host name, with the .accepted suffix removed, and must
        // match byte for byte.
        File stored = new File(UploadServer.kFolder, host + "/" + accepted[0].getName().replace(".accepted", ""));
        assertArrayEquals(sent, Files.readAllBytes(stored.toPath()));
        // The decompressed bytes are decoded with the platform default charset.
        return new String(new GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes());
    }
}
