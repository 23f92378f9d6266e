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
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void aLinksCommLogIsUploadedAndAcceptedAndACutShortOneRejected() throws Exception {
        UploadServer.start();
        LinkModule module = Harness.pairedDeviceInRange();
        Harness.testerMode("kKey_Testing_SaveCommData");
        Context context = RuntimeEnvironment.getApplication();
        // a log cut short, as an earlier session that ended while writing it left it
        File comms = new File(context.getFilesDir(), "comms");
        comms.mkdirs();
        File cutShort = new File(comms, "CommLog-20240101120000.tsv.gz");
        Files.write(cutShort.toPath(), new byte[] {0x1F, (byte) 0x8B, 8, 0, 0, 0});

        app = Harness.launchLinked();
        assertTrue(Harness.waitFor(() -> new File(cutShort.getPath() + ".rejected").exists(), 10));
        Harness.waitFor(() -> false, 1);
        module.inRange = false;
        module.terminate(LinkModule.STATUS_TERMINATED_BY_DEVICE);

        assertTrue(Harness.waitFor(() -> accepted(comms) != null, 10));
        byte[] sent = Files.readAllBytes(accepted(comms).toPath());
        File stored = new File(UploadServer.kFolder, "appdist.example/" + accepted(comms).getName().replace(".accepted", ""));
        assertArrayEquals(sent, Files.readAllBytes(stored.toPath()));
        String log = new String(new GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes());
        assertTrue(log.startsWith("timestamp\tdirection\tlength\tcmdcode\tcmdname\tdecoded\tdata\n"));
        // the link's traffic: the device status poll went out and came back
        assertTrue(log.contains("\tout\t4\t0x07\t") && log.contains("\tin\t"));
    }

    private static File accepted(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("CommLog-") && name.endsWith(".tsv.gz.accepted"));
        return files == null || files.length == 0 ? null : files[0];
    }
}
