/*
 * Wraps a stored dashboard layout record: a name, a background path, and to-many links to the
 * dashboards that use it and the sockets it contains. Relationship ids are read with
 * getRelationshipArray and turned back into objects through _managedContext, with ids that resolve
 * to nothing skipped. Counts come straight from the raw id arrays, while the getters return only
 * resolved objects.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocket;

import java.util.ArrayList;

public class _TLDashboardLayout extends ManagedObject {

    public static final String entityName = "TLDashboardLayout";

    public static final String[] childNames = new String[]{};

    public _TLDashboardLayout(String id, ManagedObjectContext context) {
        super(id, context);

        // Both string attributes start as null, so their getters return null until they are set.
        attributeMap.put("layoutBackgroundPath", null);
        attributeMap.put("name", null);

    }

    public String get_layoutBackgroundPath() {
        return (String) getAttributeValue("layoutBackgroundPath");
    }

    public void set_layoutBackgroundPath(String value) {
        setAttributeValue("layoutBackgroundPath", value);
    }

    public String get_name() {
        return (String) getAttributeValue("name");
    }

    public void set_name(String value) {
        setAttributeValue("name", value);
    }

    /**
     * Returns null rather than an empty array when no dashboard ids are stored. Unresolved ids are
     * dropped, so the length can fall below get_dashboardsCount.
     */
    public TLDashboard[] get_dashboards() {
        String[] objectIds = getRelationshipArray("dashboards");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLDashboard> objects = new ArrayList<TLDashboard>();
        for (String objectId : objectIds) {
            TLDashboard object = (TLDashboard) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLDashboard[] returnArray = new TLDashboard[objects.size()];
        return objects.toArray(returnArray);
    }

    public int get_dashboardsCount() {
        String[] objectIds = getRelationshipArray("dashboards");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    /**
     * Dereferences object.objectId, so null throws NullPointerException; the same holds for the
     * other add and remove methods.
     */
    public void add_dashboardsObject(TLDashboard object) {
        addRelationship("dashboards", object.objectId);
    }

    public void remove_dashboardsObject(TLDashboard object) {
        removeRelationship("dashboards", object.objectId);
    }

    /**
     * Uses the same resolution pattern as get_dashboards: with ids {"s1","s2"} where "s2" resolves
     * to null, the result holds only the s1 socket.
     */
    public TLDashboardSocket[] get_sockets() {
        String[] objectIds = getRelationshipArray("sockets");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLDashboardSocket> objects = new ArrayList<TLDashboardSocket>();
        for (String objectId : objectIds) {
            TLDashboardSocket object = (TLDashboardSocket) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLDashboardSocket[] returnArray = new TLDashboardSocket[objects.size()];
        return objects.toArray(returnArray);
    }

    /**
     * Counts raw ids, including any that would not resolve, and gives 0 when none are stored.
     */
    public int get_socketsCount() {
        String[] objectIds = getRelationshipArray("sockets");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    public void add_socketsObject(TLDashboardSocket object) {
        addRelationship("sockets", object.objectId);
    }

    public void remove_socketsObject(TLDashboardSocket object) {
        removeRelationship("sockets", object.objectId);
    }
}
