package com.garmevel.traxxaslink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.VideoView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.stubs.device.Board;
import com.garmevel.traxxaslink.stubs.device.Esc;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockUnlockTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        if (app != null) {
            Harness.close(app);
        }
    }

    @Test
    public void unlocksAfterTermsAndVideoThenLocksWithAPasscode() {
        LinkModule module = Harness.pairedDeviceInRange();
        Esc esc = xo1(module);
        // With both locks set, the screen first offers to review the terms.
        esc.mainLocked = true;
        esc.altLocked = true;
        app = Harness.launchLinked();
        MainActivity activity = app.get();

        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_lock_unlock, XO1LockUnlockFragment.class);
        // waitForButton also waits for the module to be back in run mode before the click.
        waitForButton(activity, module, R.string.Button_ReviewTerms).performClick();
        Button next = activity.findViewById(R.id.xo1_lock_unlock_terms_next_button);
        CheckedTextView accept = activity.findViewById(R.id.xo1_lock_unlock_terms_accept_checkedtextview);
        // the intro, the warning and six pages of terms, each ticked, then the pre-video page
        for (int page = 0; page < 9; page++) {
            // Pages that need acceptance keep next disabled until the box is ticked; the other
            // pages are clicked straight through.
            if (!next.isEnabled()) {
                accept.performClick();
            }
            next.performClick();
            // A short pause lets each page change settle before the next click.
            Harness.waitFor(() -> false, 0.05);
        }
        VideoView video = activity.findViewById(R.id.xo1_lock_unlock_terms_page_video_videoview);
        assertTrue(video.isShown());
        // On the video page, next stays disabled until the clip completes.
        assertFalse(next.isEnabled());
        // the clip plays to its end, as a player reports it
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Harness.waitFor(() -> false, 0.05);
        // After the clip, next leads to the last page.
        next.performClick();
        Harness.waitFor(() -> false, 0.05);
        // the last page is accepted too; then the main unlock goes out
        assertFalse(next.isEnabled());
        accept.performClick();
        next.performClick();
        // The main unlock clears both the main and the alternate lock on the ESC.
        assertTrue(Harness.waitFor(() -> !esc.mainLocked && !esc.altLocked, 15));

        // With the ESC unlocked, the button offers to lock it.
        waitForButton(activity, module, R.string.Button_Lock).performClick();
        // an empty passcode cancels
        int sent = esc.lockRequests.size();
        passcode("");
        Harness.waitFor(() -> false, 1);
        assertEquals(sent, esc.lockRequests.size());
        waitForButton(activity, module, R.string.Button_Lock).performClick();
        // A four-digit passcode sets the alternate lock, after which the button offers to unlock.
        passcode("1234");
        assertTrue(Harness.waitFor(() -> esc.altLocked, 15));
        waitForButton(activity, module, R.string.Button_Unlock);
    }

    @Test
    public void aWrongPasscodeSendsNoUnlockAndTheRightOneDoes() {
        LinkModule module = Harness.pairedDeviceInRange();
        Esc esc = xo1(module);
        esc.altLocked = true;
        // previouslyLaunched and the passcode 1234 are stored in the prefs file before launch, so
        // the screen has a passcode to check against.
        RuntimeEnvironment.getApplication().getSharedPreferences("GarmevelPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("previouslyLaunched", true).putString("passcode", "1234").commit();
        app = Harness.launchLinked();
        MainActivity activity = app.get();

        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_lock_unlock, XO1LockUnlockFragment.class);
        // left while it reads the ESC's lock and back: it reads it again
        app.pause().stop();
        app.start().resume();
        waitForButton(activity, module, R.string.Button_Unlock).performClick();
        // The requests sent so far, so the wrong passcode can be shown to add none.
        int sent = esc.lockRequests.size();
        passcode("9999");
        Harness.waitFor(() -> false, 1);
        // A wrong passcode shows a toast and leaves the ESC locked.
        assertEquals(activity.getString(R.string.Passcode_Alert_WrongPasscode_Message), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, esc.lockRequests.size());
        assertTrue(esc.altLocked);

        waitForButton(activity, module, R.string.Button_Unlock).performClick();
        passcode("1234");
        assertTrue(Harness.waitFor(() -> !esc.altLocked, 15));
        assertEquals(Esc.ALT_UNLOCK, esc.lockRequests.get(esc.lockRequests.size() - 1)[0]);
    }

    /** The vehicle an XO-1 (a model version starting 6407) with its ESC, driven by a transmitter Garage offers the lock for (no TQi3). */
    private static Esc xo1(LinkModule module) {
        module.rx.model = "64071";
        module.rx.modelVersion = "6407100001";
        module.tx.type = 6;
        return Harness.escBehind(module);
    }

    private static void passcode(String code) {
        // A short pause lets the dialog open before the latest one is fetched.
        Harness.waitFor(() -> false, 0.1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // The positive button submits whatever text was set, the empty string included.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The main button once it reads the text and the screen has put the system back in run mode. */
    private static Button waitForButton(MainActivity activity, LinkModule module, int text) {
        // A one-element array lets the lambda keep the button it found.
        Button[] button = new Button[1];
        // The wait succeeds only when the button exists, is shown, reads the wanted text and the
        // module's system mode is 1; on failure, the message names the text it waited for.
        assertTrue("no " + activity.getString(text), Harness.waitFor(() -> (button[0] = activity.findViewById(R.id.xo1_lock_unlock_main_button)) != null
                && button[0].isShown() && activity.getString(text).contentEquals(button[0].getText()) && module.systemMode == 1, 15));
        // A further half-second pause before the button is returned for clicking.
        Harness.waitFor(() -> false, 0.5);
        return button[0];
    }
}
