/*
 * Lookup helpers for dashboard rows in the shared context. One fetches a single dashboard by exact
 * name and the other returns every dashboard.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLDashboard;

import java.util.ArrayList;

public class TLDashboard extends _TLDashboard {
    public TLDashboard(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }

    public static TLDashboard objectWithName(String name) {
        Predicate namePredicate = new Predicate("name", Predicate.Condition.EQUAL, name);
        return (TLDashboard) ManagedObjectContext.sharedContext.fetchEntity("TLDashboard", new Predicate[]{namePredicate});
    }

    /**
     * Uses no instance state. Every fetched object is cast, with no filter or order applied.
     */
    public TLDashboard[] allDashboards() {
        ManagedObject[] objects = ManagedObjectContext.sharedContext.fetchEntities("TLDashboard");
        ArrayList<TLDashboard> results = new ArrayList<TLDashboard>(objects.length);
        for (ManagedObject object : objects) {
            results.add((TLDashboard) object);
        }
        return results.toArray(new TLDashboard[results.size()]);
    }
}
