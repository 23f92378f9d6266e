/*
 * Looks up and creates TLSensor records through the ManagedObjectContext stores. New sensors are
 * inserted into sharedContext. Name lookups query defaultContext or sharedContext, as the method
 * prefix says. Model lookups query a chosen context but return a copy made in sharedContext, so
 * callers work with the shared copy. A blank name, model or version yields null without any query.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.text.TextUtils;

import com.garmevel.traxxaslink.traxxasdb.generated._TLSensor;

public class TLSensor extends _TLSensor {

    public TLSensor(String entityId, ManagedObjectContext ctx) {
        super(entityId, ctx);
    }

    public static TLSensor sensor() {
        // Inserts a new TLSensor into sharedContext; the caller sets its attributes afterwards.
        return (TLSensor) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLSensor");
    }

    public static TLSensor defaultSensorWithName(String name) {
        TLSensor sensor = null;

        // TextUtils.isEmpty is true for both null and "", so either one returns null without a
        // fetch.
        if (!TextUtils.isEmpty(name)) {

            Predicate namePred = new Predicate("name", Predicate.Condition.EQUAL, name);
            sensor = (TLSensor) ManagedObjectContext.defaultContext.fetchEntity("TLSensor", new Predicate[]{namePred});
        }

        return sensor;
    }

    public static TLSensor sharedSensorWithName(String name) {
        TLSensor sensor = null;

        if (!TextUtils.isEmpty(name)) {

            Predicate namePred = new Predicate("name", Predicate.Condition.EQUAL, name);
            sensor = (TLSensor) ManagedObjectContext.sharedContext.fetchEntity("TLSensor", new Predicate[]{namePred});
        }

        return sensor;
    }

    public static TLSensor sensorWithModel(String model, String version, ManagedObjectContext ctx) {
        TLSensor sensor = null;

        // Model and version must both be non-empty; if either is missing, no query runs at all.
        if (TextUtils.isEmpty(model))
            return null;

        if (TextUtils.isEmpty(version))
            return null;

        Predicate modelPred = new Predicate("model", Predicate.Condition.EQUAL, model);
        Predicate versionPred = new Predicate("version", Predicate.Condition.EQUAL, version);

        // Both predicates go into one fetch, so a sensor must match model and version together.
        sensor = (TLSensor) ctx.fetchEntity("TLSensor", new Predicate[]{modelPred, versionPred});
        // The found object is copied into sharedContext, so the caller gets the shared copy even
        // when ctx was defaultContext.
        if (sensor != null)
            sensor = (TLSensor) ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(sensor);

        return sensor;
    }

    public static TLSensor defaultSensorWithModel(String model, String version) {
        return sensorWithModel(model, version, ManagedObjectContext.defaultContext);
    }

    public static TLSensor sharedSensorWithModel(String model, String version) {
        return sensorWithModel(model, version, ManagedObjectContext.sharedContext);
    }

    public static TLSensor defaultSensorWithVersion(String version) {
        // Unlike the other lookups, version is passed straight to the predicate with no emptiness
        // check.
        Predicate versionPred = new Predicate("version", Predicate.Condition.EQUAL, version);
        return (TLSensor) ManagedObjectContext.defaultContext.fetchEntity("TLSensor", new Predicate[]{versionPred});
    }
}
