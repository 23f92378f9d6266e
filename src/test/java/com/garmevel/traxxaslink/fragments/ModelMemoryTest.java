/*
 * Drives the model memory screen against a stub link module whose transmitter holds four stored
 * models. It checks that the slot list loads, that the lock button writes a lock into a slot, that
 * a confirmed long press erases one slot, and that the nav bar action erases every inactive,
 * unlocked slot. Each step waits for the waiting layout to hide and the row count to settle before
 * the next, because the screen reads the slots back after each write.
 */
package com.garmevel.traxxaslink.fragments;

import static com.garmevel.traxxaslink.testing.Screens.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.stubs.device.Board;
import com.garmevel.traxxaslink.stubs.device.LinkModule;
import com.garmevel.traxxaslink.testing.Harness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModelMemoryTest {
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        Harness.close(app);
    }

    @Test
    public void readsTheTransmittersSlotsSavesOneClearsOneAndAllInactive() {
        LinkModule module = Harness.deviceInRange();
        module.tx.type = 6; // a transmitter with model memory
        // Slot 0 takes the linked receiver itself and is made the active slot, so the final
        // clear-inactive step must keep it.
        module.models.store(0, module.rx, "");
        module.models.activeSlot = 0;
        module.models.store(3, receiver("6407100001"), "");
        module.models.store(5, receiver("8201100001"), "");
        module.models.store(7, receiver("6907500001"), "");
        app = Harness.launchLinkedTo(module);
        MainActivity activity = app.get();

        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_model_memory, ModelMemoryFragment.class);
        ListView slots = activity.findViewById(R.id.model_memory_listview);
        View waiting = activity.findViewById(R.id.model_memory_waiting_layout);
        // Four slots are stored yet five rows are expected; the count then falls by one for each
        // erased slot, from 5 to 4 to 3.
        assertTrue(Harness.waitFor(() -> waiting.getVisibility() == View.GONE && slots.getAdapter().getCount() == 5, 10));
        rowWith(slots, "Street Truck (Slot 1)");

        // save: the lock is written into the slot
        row(slots, "Speed Car (Slot 4)").findViewById(R.id.model_memory_lock_button).performClick();
        // Rows number slots from one, so the row labelled Slot 4 is index 3, stored above with the
        // first extra receiver.
        assertTrue(Harness.waitFor(() -> module.models.isLocked(3), 5));

        // clear: a long press on an inactive slot, confirmed
        assertTrue(Harness.waitFor(() -> waiting.getVisibility() == View.GONE, 10));
        row(slots, "Rock Crawler (Slot 6)").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> waiting.getVisibility() == View.GONE && slots.getAdapter().getCount() == 4, 10));
        // The row labelled Slot 6 is index 5, so that array entry must now be empty.
        assertNull(module.models.slots[5]);

        // clear inactive: all but the active slot and the locked one
        activity.findViewById(R.id.navbar_button_action).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After this clear, index 0 (active) and index 3 (locked) remain and index 7 is gone,
        // which leaves three rows.
        assertTrue(Harness.waitFor(() -> module.models.slots[7] == null && waiting.getVisibility() == View.GONE && slots.getAdapter().getCount() == 3, 10));
    }

    private static Board receiver(String modelVersion) {
        // The second argument is the model version followed by eight zeros; the other numbers are
        // passed as they are.
        Board rx = new Board(26, modelVersion + "00000000", 9, 2, 0);
        // The field is set apart from the constructor, so the stored receiver reports this
        // version.
        rx.modelVersion = modelVersion;
        return rx;
    }

    /**
     * Builds a new view from the adapter, with no recycled view, at the position rowWith finds, so
     * the row's buttons carry the handlers the adapter sets.
     */
    private static View row(ListView list, String text) {
        return list.getAdapter().getView(rowWith(list, text), null, list);
    }
}
