package com.garmevel.traxxaslink.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.DTSListRaceView;
import com.garmevel.traxxaslink.fragments.DTSFragment;
import com.garmevel.traxxaslink.fragments.DTSResultsFragment;
import com.garmevel.traxxaslink.fragments.DTSWaitingFragment;
import com.garmevel.traxxaslink.fragments.GarageFragment;
import com.garmevel.traxxaslink.stubs.device.DtsTree;
import com.garmevel.traxxaslink.stubs.device.LinkModule;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The DTS screens' set-up on top of Harness: a drag-race tree beside the link module the app
 * paired with before, the DTS menu, and the taps these screens take.
 */
public final class DtsDriver {
    private DtsDriver() {}

    /**
     * The tree beside the module the app paired with before, both not yet in range: Garage offers
     * DTS only while nothing is linked (GarageFragment.updateUI).
     */
    public static DtsTree treeNotYetInRange() {
        LinkModule module = Harness.pairedDeviceInRange();
        module.inRange = false;
        return DtsTree.install(module);
    }

    /**
     * Opens the DTS menu from Garage; then the tree comes in range and the app links to the stage
     * unit by itself (the saved module), as the status bar reports it.
     */
    public static MainActivity openDtsThenLinkTo(ActivityController<MainActivity> app, DtsTree tree) {
        MainActivity activity = openDts(app);
        tree.module.inRange = true;
        Link link = MainViewModel.i.link;
        if (!Harness.waitFor(() -> link.isLinkAvailable() && link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE, 20)) {
            throw new AssertionError("no link to the stage unit");
        }
        return activity;
    }

    /** The DTS menu, from Home: Garage, DTS. */
    public static MainActivity openDts(ActivityController<MainActivity> app) {
        MainActivity activity = app.get();
        Harness.open(activity, R.id.image_button_garage, GarageFragment.class);
        Harness.open(activity, R.id.image_button_dts, DTSFragment.class);
        waitForScreen(activity, DTSFragment.class);
        return activity;
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
    }

    public static void waitForScreen(MainActivity activity, Class<? extends Fragment> screen) {
        if (!Harness.waitFor(() -> screen.isInstance(screen(activity)), 5)) {
            throw new AssertionError("no " + screen.getSimpleName() + " but " + screen(activity));
        }
    }

    public static void tap(View view) {
        view.performClick();
        Harness.waitFor(() -> false, 0.05);
    }

    public static void tap(MainActivity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** The nav bar's action button (Add, Save, Get Results ...). */
    public static void tapNavAction(MainActivity activity) {
        tap(activity, R.id.navbar_button_action);
    }

    public static void back(MainActivity activity) {
        activity.onBackPressed();
        Harness.waitFor(() -> false, 0.05);
    }

    /** The view the dialog showing now was given (a text field, a group of choices). */
    public static View dialogView() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** Taps a button of the dialog showing now. */
    public static void answer(int whichButton) {
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(whichButton));
    }

    public static void longPress(View view) {
        view.performLongClick();
        Harness.waitFor(() -> false, 0.05);
    }

    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Harness.waitFor(() -> false, 0.05);
    }

    public static void longPressRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Harness.waitFor(() -> false, 0.05);
    }

    /** The race rows under a view, in list order. */
    public static List<DTSListRaceView> raceRows(View under) {
        List<DTSListRaceView> rows = new ArrayList<>();
        if (under instanceof DTSListRaceView) {
            rows.add((DTSListRaceView) under);
        } else if (under instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) under).getChildCount(); i++) {
                rows.addAll(raceRows(((ViewGroup) under).getChildAt(i)));
            }
        }
        return rows;
    }

    /** From the waiting screen: the cars run, the app gets the results and shows them. */
    public static void runTheRace(MainActivity activity, DtsTree tree, DtsTree.Run lane1, DtsTree.Run lane2) {
        waitForScreen(activity, DTSWaitingFragment.class);
        tree.run(lane1, lane2);
        tap(activity, R.id.dts_waiting_request_results_button);
        waitForScreen(activity, DTSResultsFragment.class);
    }
}
