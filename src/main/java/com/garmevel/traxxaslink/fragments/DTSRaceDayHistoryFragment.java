/*
 * Lists the stored race-day tournaments in two sections, completed and incomplete, each with a
 * header that collapses its section and a clear button that deletes every tournament in it.
 * onCreateView keeps the header and container views in fields, onViewCreated does the first load
 * of both tournament arrays, and onResume calls reloadData to rebuild the rows from fresh queries.
 * Tapping a row opens the racing screen for that tournament's guid, and long-pressing it offers to
 * delete that one record. Every delete goes through the shared ManagedObjectContext, is committed,
 * and is followed by reloadData on the UI thread so the lists match the store.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.DTSListHeaderView;
import com.garmevel.traxxaslink.customviews.DTSListRaceDayView;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;

public class DTSRaceDayHistoryFragment extends GarmevelFragment
{
    private final int _selectedOption = 0;

    /**
     * Completed section: the header toggles and clears, rows go in the container, and the array
     * holds the tournaments currently shown; reloadData replaces the array, so the clear button
     * deletes exactly the rows on screen.
     */
    private DTSListHeaderView _completedHeaderView;
    private LinearLayout _completedContainerLinearLayout;
    private TLDTSTournament[] _completedRaceDayTournaments;

    /**
     * Incomplete section, with the same layout and roles as the completed fields above.
     */
    private DTSListHeaderView _incompleteHeaderView;
    private LinearLayout _incompleteContainerLinearLayout;
    private TLDTSTournament[] _incompleteRaceDayTournaments;

    public DTSRaceDayHistoryFragment()
    {
        // Sets the inherited title resource and tracking name before any lifecycle call.
        _titleResourceId = R.string.Title_RaceDayEvents;
        _trackingTitle = "dts_race_day_history";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        ScrollView mainScrollView;

        // attachToRoot is false because the fragment host attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_dts_race_day_history, container, false);

        mainScrollView = (ScrollView)rootView.findViewById(R.id.dts_race_day_history_scrollview);
        // Both containers are stored because the header toggles, the clear dialogs and reloadData
        // all add or hide rows in them later.
        _completedContainerLinearLayout = (LinearLayout)rootView.findViewById(R.id.dts_race_day_history_completed_container);
        _incompleteContainerLinearLayout = (LinearLayout)rootView.findViewById(R.id.dts_race_day_history_incomplete_container);

        _completedHeaderView = (DTSListHeaderView)rootView.findViewById(
                R.id.dts_race_day_history_completed_header_view);
        // If the layout has no such header, its section gets no toggle and no clear button.
        if (_completedHeaderView != null)
        {
            // Starts expanded to match the container, which is visible when inflated.
            _completedHeaderView.setExpanded(true);
            _completedHeaderView.titleTextView.setText(R.string.Section_Completed);
            _completedHeaderView.setOnClickListener(v -> {
                // Any state other than GONE, whether VISIBLE or INVISIBLE, collapses the section;
                // GONE expands it, and the header's expanded flag follows each change.
                if (_completedContainerLinearLayout.getVisibility() != View.GONE)
                {
                    _completedContainerLinearLayout.setVisibility(View.GONE);
                    _completedHeaderView.setExpanded(false);
                }
                else
                {
                    _completedContainerLinearLayout.setVisibility(View.VISIBLE);
                    _completedHeaderView.setExpanded(true);
                }
            });
            _completedHeaderView.clearButton.setOnClickListener(v -> {
                // An empty section shows no dialog, and the _activity check skips the dialog when
                // the fragment has no host activity to build it with.
                if ((_completedRaceDayTournaments.length > 0) && (_activity != null))
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                    alert.setTitle(R.string.Alert_ClearResults_Title);
                    alert.setMessage(R.string.RaceDayEvents_Alert_ClearResults_Message);
                    alert.setPositiveButton(R.string.Button_ClearNow, (dialog, which) -> {
                        // Deletes each tournament in the section, then commits once so the whole
                        // batch is saved together.
                        for (TLDTSTournament b : _completedRaceDayTournaments)
                            ManagedObjectContext.sharedContext.deleteObject(b);
                        ManagedObjectContext.sharedContext.commitChanges();
                        if (_activity != null) {
                            // Rebuilds both sections so the cleared rows disappear.
                            _activity.runOnUiThread(this::reloadData);
                        }
                    });
                    alert.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
                        // canceled.
                    });
                    alert.show();
                }
            });
        }

        _incompleteHeaderView = (DTSListHeaderView)rootView.findViewById(
                R.id.dts_race_day_history_incomplete_header_view);
        if (_incompleteHeaderView != null)
        {
            _incompleteHeaderView.setExpanded(true);
            _incompleteHeaderView.titleTextView.setText(R.string.RaceDayEvents_Section_Incomplete);
            _incompleteHeaderView.setOnClickListener(v -> {
                if (_incompleteContainerLinearLayout.getVisibility() != View.GONE)
                {
                    _incompleteContainerLinearLayout.setVisibility(View.GONE);
                    _incompleteHeaderView.setExpanded(false);
                }
                else
                {
                    _incompleteContainerLinearLayout.setVisibility(View.VISIBLE);
                    _incompleteHeaderView.setExpanded(true);
                }
            });
            _incompleteHeaderView.clearButton.setOnClickListener(v -> {
                // Same clear flow as the completed section, applied to the incomplete array.
                if ((_incompleteRaceDayTournaments.length > 0) && (_activity != null))
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                    alert.setTitle(R.string.Alert_ClearResults_Title);
                    alert.setMessage(R.string.RaceDayEvents_Alert_ClearResults_Message);
                    alert.setPositiveButton(R.string.Button_ClearNow, (dialog, which) -> {
                        for (TLDTSTournament b : _incompleteRaceDayTournaments)
                            ManagedObjectContext.sharedContext.deleteObject(b);
                        ManagedObjectContext.sharedContext.commitChanges();
                        if (_activity != null) {
                            _activity.runOnUiThread(this::reloadData);
                        }
                    });
                    alert.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
                        // canceled.
                    });
                    alert.show();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fills both arrays as soon as the view exists so the clear buttons never read null;
        // onResume's reloadData queries again.
        _completedRaceDayTournaments = TLDTSTournament.allCompletedTournaments();
        _incompleteRaceDayTournaments = TLDTSTournament.allIncompleteTournaments();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resets the back label each time the fragment returns to the front, then rebuilds so
        // changes made on pushed screens show up.
        _activity.navBar.setBackText(R.string.Title_RaceDayMgmt);
        reloadData();
    }

    private void reloadData()
    {
        // Old rows are removed first; without this, each resume would append a second copy of
        // every row.
        _completedContainerLinearLayout.removeAllViews();
        _incompleteContainerLinearLayout.removeAllViews();

        // Re-queries the store, so tournaments deleted since the last load are no longer listed.
        _completedRaceDayTournaments = TLDTSTournament.allCompletedTournaments();
        _incompleteRaceDayTournaments = TLDTSTournament.allIncompleteTournaments();

        // One row per completed tournament; the loop variable is captured by the listeners, so
        // each row's click and long-press act on its own record.
        for (final TLDTSTournament tournament : _completedRaceDayTournaments)
        {
            DTSListRaceDayView raceDayView = new DTSListRaceDayView(_activity);
            raceDayView.setTournament(tournament);
            raceDayView.setOnClickListener(v -> {
                if (v instanceof DTSListRaceDayView)
                {
                    DTSListRaceDayView rdv = (DTSListRaceDayView) v;

                    Bundle args = new Bundle();
                    // The racing screen gets the tournament through its guid string under the key
                    // "guid".
                    args.putString("guid", tournament.get_guid());
                    _activity.pushFragment(R.layout.fragment_dts_race_day_racing, args);
                }
            });

            // Long-press offers to delete only this tournament; the loop already guarantees
            // _activity was usable when the row was built, and the check here covers later
            // detachment.
            raceDayView.setOnLongClickListener(v -> {
                if (_activity != null)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                    alert.setTitle(R.string.Android_Alert_Title_DeleteRaceDayEvent);
                    alert.setMessage(R.string.Android_Alert_Message_DeleteRaceEvent);
                    alert.setPositiveButton(R.string.Button_Delete, (dialog, which) -> {
                        ManagedObjectContext.sharedContext.deleteObject(tournament);
                        // Commits right after the single delete so the change is saved before the
                        // lists are rebuilt.
                        ManagedObjectContext.sharedContext.commitChanges();
                        if (_activity != null)
                        {
                            _activity.runOnUiThread(this::reloadData);
                        }
                    });
                    alert.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
                        // Nothing to do here.
                    });
                    alert.show();
                }
                // Returning true consumes the long press so the click listener does not also open
                // the racing screen.
                return true;
            });

            _completedContainerLinearLayout.addView(raceDayView);
        }

        // Same row construction for incomplete tournaments; their rows open the same racing layout
        // and use the same delete dialog.
        for (final TLDTSTournament tournament : _incompleteRaceDayTournaments)
        {
            DTSListRaceDayView raceDayView = new DTSListRaceDayView(_activity);
            raceDayView.setTournament(tournament);
            raceDayView.setOnClickListener(v -> {
                if (v instanceof DTSListRaceDayView)
                {
                    DTSListRaceDayView rdv = (DTSListRaceDayView) v;

                    Bundle args = new Bundle();
                    args.putString("guid", tournament.get_guid());
                    // Pushes the racing layout with this row's guid, identical to the
                    // completed-row navigation.
                    _activity.pushFragment(R.layout.fragment_dts_race_day_racing, args);
                }
            });

            raceDayView.setOnLongClickListener(v -> {
                if (_activity != null)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                    alert.setTitle(R.string.Android_Alert_Title_DeleteRaceDayEvent);
                    alert.setMessage(R.string.Android_Alert_Message_DeleteRaceEvent);
                    alert.setPositiveButton(R.string.Button_Delete, (dialog, which) -> {
                        // Removes just this incomplete tournament; the clear button handles
                        // removing the whole section.
                        ManagedObjectContext.sharedContext.deleteObject(tournament);
                        ManagedObjectContext.sharedContext.commitChanges();
                        if (_activity != null)
                        {
                            _activity.runOnUiThread(this::reloadData);
                        }
                    });
                    alert.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
                        // Nothing to do here.
                    });
                    alert.show();
                }
                return true;
            });

            // Rows are appended in the order the query returned them.
            _incompleteContainerLinearLayout.addView(raceDayView);
        }
    }
}
