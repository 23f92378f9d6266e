/*
 * Finds and creates TLSensorInstance records and defines integer device codes for them. New
 * instances go into sharedContext. Name lookups use defaultContext or sharedContext, as the prefix
 * says, and return null for a null or empty name. translatedSlot hands back the stored slot number
 * without change.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLSensorInstance;

public class TLSensorInstance extends _TLSensorInstance {

    /**
     * The named device codes are distinct negative values from -1 to -7, and 0 is kept for
     * SENSOR_DEVICE_STANDARD.
     */
    public static final int SENSOR_DEVICE_PRIORITY = -1;
    public static final int SENSOR_DEVICE_RX = -2;
    public static final int SENSOR_DEVICE_ESC = -3;
    public static final int SENSOR_DEVICE_EXP2 = -4;
    public static final int SENSOR_DEVICE_APP = -5;
    public static final int SENSOR_DEVICE_ESC_THERM_1 = -6;
    public static final int SENSOR_DEVICE_ESC_THERM_2 = -7;
    public static final int SENSOR_DEVICE_STANDARD = 0;


    public TLSensorInstance(String entityId, ManagedObjectContext ctx) {
        super(entityId, ctx);
    }

    public static TLSensorInstance sensorInstance() {
        return (TLSensorInstance) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLSensorInstance");
    }

    public static TLSensorInstance defaultSensorInstanceWithName(String name) {
        TLSensorInstance sensor = null;

        // Same null-or-empty guard as TextUtils.isEmpty, written out by hand.
        if (name != null && !name.isEmpty()) {

            Predicate namePred = new Predicate("name", Predicate.Condition.EQUAL, name);
            sensor = (TLSensorInstance) ManagedObjectContext.defaultContext.fetchEntity("TLSensorInstance", new Predicate[]{namePred});
        }

        return sensor;
    }

    public static TLSensorInstance sharedSensorInstanceWithName(String name) {
        TLSensorInstance sensor = null;

        if (name != null && !name.isEmpty()) {

            Predicate namePred = new Predicate("name", Predicate.Condition.EQUAL, name);
            sensor = (TLSensorInstance) ManagedObjectContext.sharedContext.fetchEntity("TLSensorInstance", new Predicate[]{namePred});
        }

        return sensor;
    }

    /**
     * Returns the primitive slot value from get_slotValue() as is, with no remapping.
     */
    public int translatedSlot() {
        return get_slotValue();
    }
}
