/*
 * Creates recording tracks in sharedContext and picks one track from a caller-supplied array by
 * its position attribute.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLTelemetryRecordingTrack;

public class TLTelemetryRecordingTrack extends _TLTelemetryRecordingTrack {

    public TLTelemetryRecordingTrack(String entityId, ManagedObjectContext ctx) {
        super(entityId, ctx);
    }

    public static TLTelemetryRecordingTrack createRecordingTrack() {
        return (TLTelemetryRecordingTrack) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLTelemetryRecordingTrack");
    }

    /**
     * Scans the array in order and returns the first track whose position equals pos. A null array
     * or no match gives null. For positions [0, 2, 2] and pos 2, the track at index 1 is returned.
     */
    public static TLTelemetryRecordingTrack recordingTrackForPosition(int pos, TLTelemetryRecordingTrack[] tracks) {
        TLTelemetryRecordingTrack track = null;

        if (tracks != null) {
            for (TLTelemetryRecordingTrack rTrack : tracks) {
                if (rTrack.get_position().intValue() == pos) {
                    track = rTrack;
                    break;
                }
            }
        }
        return track;
    }

}
