/*
 * Wraps a stored recording record holding an audio file name, a guid, a name, a length and a
 * recording date. It has a to-one link to a recorded dashboard and a to-many link to telemetry
 * tracks. Attributes are read and written by string key through the ManagedObject attribute
 * accessors, and links are stored as object id arrays resolved through _managedContext on each
 * read. Each numeric field has two getters: one returns a nullable Float, the other a primitive
 * float with 0.0f as the fallback.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLRecordedDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLTelemetryRecordingTrack;

import java.util.ArrayList;

public class _TLDashboardRecording extends ManagedObject {

    public static final String entityName = "TLDashboardRecording";

    public static final String[] childNames = new String[]{};

    public _TLDashboardRecording(String id, ManagedObjectContext context) {
        super(id, context);

        attributeMap.put("audioRecordingFilename", null);
        attributeMap.put("guid", null);
        // length and recordingDate are seeded as Float 0.0f. The typed getters test instanceof
        // Float, so a default of another numeric type, such as Double, would make the boxed
        // getters return null.
        attributeMap.put("length", 0.0f);
        attributeMap.put("recordingDate", 0.0f);
        attributeMap.put("recordingName", null);

    }

    public String get_audioRecordingFilename() {
        return (String) getAttributeValue("audioRecordingFilename");
    }

    public void set_audioRecordingFilename(String value) {
        setAttributeValue("audioRecordingFilename", value);
    }

    public String get_guid() {
        return (String) getAttributeValue("guid");
    }

    public void set_guid(String value) {
        setAttributeValue("guid", value);
    }

    /**
     * Returns null when the stored value is absent or not a Float, such as after set_length(null).
     */
    public Float get_length() {
        Object o = getAttributeValue("length");
        if (o instanceof Float) {
            return (Float) o;
        }

        return null;
    }

    public void set_length(Float value) {
        setAttributeValue("length", value);
    }

    /**
     * Unlike get_length, this never returns null: a missing or non-Float value reads as 0.0f.
     */
    public float get_lengthValue() {
        Object o = getAttributeValue("length");
        if (o instanceof Float) {
            return (Float) o;
        }

        return 0.0f;
    }

    /**
     * The date is held as a Float, like length, and follows the same split between null and 0.0f
     * across its two getters.
     */
    public Float get_recordingDate() {
        Object o = getAttributeValue("recordingDate");
        if (o instanceof Float) {
            return (Float) o;
        }

        return null;
    }

    public void set_recordingDate(Float value) {
        setAttributeValue("recordingDate", value);
    }

    public float get_recordingDateValue() {
        Object o = getAttributeValue("recordingDate");
        if (o instanceof Float) {
            return (Float) o;
        }

        return 0.0f;
    }

    public String get_recordingName() {
        return (String) getAttributeValue("recordingName");
    }

    public void set_recordingName(String value) {
        setAttributeValue("recordingName", value);
    }

    /**
     * Only the first stored id is resolved; if none is stored, the result is null.
     */
    public TLRecordedDashboard get_dashboard() {
        String[] objectIds = getRelationshipArray("dashboard");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        return (TLRecordedDashboard) _managedContext.getManagedObjectWithId(objectIds[0]);
    }

    /**
     * Passing null routes to unset_dashboardObject rather than storing a null id.
     */
    public void set_dashboardObject(TLRecordedDashboard object) {
        if (object == null) {
            unset_dashboardObject();
        } else {
            setRelationship("dashboard", object.objectId);
        }
    }

    public void unset_dashboardObject() {
        removeRelationship("dashboard", null);
    }

    /**
     * A null result means no ids are stored. An array shorter than get_tracksCount means some ids
     * did not resolve and were skipped.
     */
    public TLTelemetryRecordingTrack[] get_tracks() {
        String[] objectIds = getRelationshipArray("tracks");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLTelemetryRecordingTrack> objects = new ArrayList<TLTelemetryRecordingTrack>();
        for (String objectId : objectIds) {
            TLTelemetryRecordingTrack object = (TLTelemetryRecordingTrack) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLTelemetryRecordingTrack[] returnArray = new TLTelemetryRecordingTrack[objects.size()];
        return objects.toArray(returnArray);
    }

    public int get_tracksCount() {
        String[] objectIds = getRelationshipArray("tracks");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    /**
     * A null argument throws NullPointerException when objectId is read.
     */
    public void add_tracksObject(TLTelemetryRecordingTrack object) {
        addRelationship("tracks", object.objectId);
    }

    public void remove_tracksObject(TLTelemetryRecordingTrack object) {
        removeRelationship("tracks", object.objectId);
    }
}
