/*
 * Lists, looks up and creates dashboard recordings in the shared object context.
 * dashboardRecordingFromDashboard snapshots a live dashboard into a separate recorded dashboard
 * with its own gauge instances, gives it the first free numbered name and commits.
 * dashboardRecordingInstantReplayFromDashboard builds on it and then renames the result.
 * allDashboardRecordings fetches in a chosen order and then re-sorts in memory, and the naming
 * step uses it to see which names are taken.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.generated._TLDashboardRecording;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class TLDashboardRecording extends _TLDashboardRecording {
    public TLDashboardRecording(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    /**
     * The switch picks the fetch order, but the loops below re-sort in memory, so the fetched
     * order only sets the starting arrangement.
     */
    public static TLDashboardRecording[] allDashboardRecordings(RecordingSort order) {
        Sort sortObject;
        switch (order) {
            case NameAscending:
                sortObject = new Sort("recordingName", Sort.SortOrder.ASCENDING);
                break;
            case NameDescending:
                sortObject = new Sort("recordingName", Sort.SortOrder.DESCENDING);
                break;
            case DateAscending:
                sortObject = new Sort("recordingDate", Sort.SortOrder.ASCENDING);
                break;
            case DateDescending:
                sortObject = new Sort("recordingDate", Sort.SortOrder.DESCENDING);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        ManagedObject[] mos = ManagedObjectContext.sharedContext.fetchEntities("TLDashboardRecording", new Sort[]{sortObject});
        ArrayList<TLDashboardRecording> recordingsList = new ArrayList<TLDashboardRecording>(mos.length);

        for (ManagedObject mo : mos) {
            recordingsList.add((TLDashboardRecording) mo);
        }

        // Custom sort algorithm to make names and dates sort correctly
        for (int i = 0; i < recordingsList.size() - 1; i++) {
            for (int j = i + 1; j < recordingsList.size(); j++) {
                TLDashboardRecording d1 = recordingsList.get(i);
                TLDashboardRecording d2 = recordingsList.get(j);

                String d1Name = d1.get_recordingName();
                String d2Name = d2.get_recordingName();
                float d1Date = d1.get_recordingDateValue();
                // Values at or above this threshold are treated as seconds, so both kinds compare
                // in days; for example, 1,728,000,000 becomes 20,000.
                if (d1Date >= 1326129503) {
                    // Converts date values stored as epoch seconds to days.
                    d1Date /= 86400.0f;
                }
                float d2Date = d2.get_recordingDateValue();
                if (d2Date >= 1326129503) {
                    // Converts date values stored as epoch seconds to days.
                    d2Date /= 86400.0f;
                }
                // Equal days fall back to name order, reversed against the date direction:
                // ascending dates break ties by descending name, and descending dates by ascending
                // name.
                RecordingSort compareOrder = order;
                if (d1Date == d2Date && order == RecordingSort.DateAscending) {
                    compareOrder = RecordingSort.NameDescending;
                } else if (d1Date == d2Date && order == RecordingSort.DateDescending) {
                    compareOrder = RecordingSort.NameAscending;
                }
                // Names compare case-insensitively, and equal keys never swap.
                if ((compareOrder == RecordingSort.NameAscending && d1Name.compareToIgnoreCase(d2Name) > 0) ||
                        (compareOrder == RecordingSort.NameDescending && d1Name.compareToIgnoreCase(d2Name) < 0) ||
                        (compareOrder == RecordingSort.DateAscending && d1Date < d2Date) ||
                        (compareOrder == RecordingSort.DateDescending && d1Date > d2Date)) {
                    Collections.swap(recordingsList, i, j);
                }
            }
        }

        return recordingsList.toArray(new TLDashboardRecording[recordingsList.size()]);
    }

    /**
     * Returns null when no row has that exact name or the fetched object is not a recording.
     */
    public static TLDashboardRecording recordingFromName(String name) {
        TLDashboardRecording result = null;
        Predicate namePredicate = new Predicate("recordingName", Predicate.Condition.EQUAL, name);
        ManagedObject mo = ManagedObjectContext.sharedContext.fetchEntity("TLDashboardRecording", new Predicate[]{namePredicate});
        if (mo instanceof TLDashboardRecording) {
            result = (TLDashboardRecording) mo;
        }
        return result;
    }

    /**
     * Logs and returns null on a null source or a failed insert. A failure creating the recorded
     * dashboard returns after the recording row has been inserted but before any commit.
     */
    public static TLDashboardRecording dashboardRecordingFromDashboard(TLDashboard source) {
        TLDashboardRecording target;
        if (source == null) {
            MainViewModel.instance.log(Log.ERROR, "TLDashboardRecording", "dashboardRecordingFromDashboard called without source TLDashboard parameter being set");
            return null;
        }
        target = (TLDashboardRecording) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLDashboardRecording");
        if (target == null) {
            MainViewModel.instance.log(Log.ERROR, "TLDashboardRecording", "Unable to create a new TLDashboardRecording");
            return null;
        }

        target.set_guid(UUID.randomUUID().toString());

        /* Create a new TLRecordedDashboard and populate it from the passed in source. */
        TLRecordedDashboard dashboard = (TLRecordedDashboard) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLRecordedDashboard");
        if (dashboard == null) {
            MainViewModel.instance.log(Log.ERROR, "TLDashboardRecording", "Unable to create a new TLRecordedDashboard");
            return null;
        }
        dashboard.set_name(source.get_name());
        // The layout, gauge definitions and warning thresholds are taken from the source by
        // reference. Each gauge gets its sensor instance through cloneSingleObjectAttributes
        // rather than the live one.
        dashboard.set_layoutObject(source.get_layout());

        /* Iterate through each gauge in the dashboard to create new gauge instances and sensor
         * instances that belong to the recorded dashboard instead of the source dashboard. */
        TLGaugeInstance[] gauges = source.get_gauges();
        if (gauges != null) {
            for (TLGaugeInstance gauge : gauges) {
                TLSensorInstance sensor = gauge.get_sensorInstance();
                TLSensorInstance newSensor = (TLSensorInstance) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(sensor);
                TLGaugeInstance newGauge = (TLGaugeInstance) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLGaugeInstance");
                newGauge.set_gaugeObject(gauge.get_gauge());
                newGauge.set_position(gauge.get_positionValue());
                newGauge.set_userWarningThresholdObject(gauge.get_userWarningThreshold());
                newGauge.set_sensorInstanceObject(newSensor);
                dashboard.add_gaugesObject(newGauge);
            }
        }
        target.set_dashboardObject(dashboard);

        /* Construct a record name by starting with default name and trying new ones until a unique one is found */
        TLDashboardRecording[] recordings = allDashboardRecordings(RecordingSort.DateDescending);
        boolean recordingNameCollision;
        int i = 1;
        String recordingPrefix = StringUtil.loc(R.string.Label_Recording);
        do {
            String generatedName = String.format(Locale.getDefault(), "%s %d", recordingPrefix, i);
            recordingNameCollision = false;
            for (TLDashboardRecording recording : recordings) {
                String recordingName = recording.get_recordingName();
                // Rows without a name are skipped.
                if (recordingName != null && recordingName.equals(generatedName)) {
                    i++;
                    recordingNameCollision = true;
                    break;
                }
            }
            if (!recordingNameCollision) {
                target.set_recordingName(generatedName);
                break;
            }
        } while (true);

        // Stored as days since the epoch, not seconds: 172,800,000 ms divided by 86,400,000 gives
        // 2.0.
        target.set_recordingDate((float)(System.currentTimeMillis() / (1000.0 * 60.0 * 60.0 * 24.0)));

        // The commit happens before returning, so the snapshot and its name are saved; the
        // instant-replay rename comes after this commit.
        ManagedObjectContext.sharedContext.commitChanges();
        return target;
    }

    /**
     * Counts existing recordings whose name starts with "Instant Replay" and names the new one
     * with the next number; two matches give "Instant Replay 3". This name uses a fixed English
     * string and the US locale, and the rename is not committed here.
     */
    public static TLDashboardRecording dashboardRecordingInstantReplayFromDashboard(TLDashboard dashboard) {
        TLDashboardRecording recording = dashboardRecordingFromDashboard(dashboard);
        if (recording != null) {
            TLDashboardRecording[] recordings = TLDashboardRecording.allDashboardRecordings(TLDashboardRecording.RecordingSort.DateDescending);
            ArrayList<TLDashboardRecording> sessions = new ArrayList<TLDashboardRecording>();
            for (TLDashboardRecording aRecording : recordings) {
                String aRecordingName = aRecording.get_recordingName();
                if (aRecordingName.startsWith("Instant Replay")) {
                    sessions.add(aRecording);
                }
            }
            String name = String.format(Locale.US, "Instant Replay %d", sessions.size() + 1);
            recording.set_recordingName(name);
        }
        return recording;
    }

    /**
     * Chooses both the fetch order and the in-memory comparison in allDashboardRecordings.
     */
    public enum RecordingSort {
        NameAscending,
        NameDescending,
        DateAscending,
        DateDescending
    }
}
