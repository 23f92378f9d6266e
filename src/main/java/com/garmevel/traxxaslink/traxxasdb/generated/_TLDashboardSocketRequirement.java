/*
 * Wraps a stored socket requirement: a name plus two to-many links, one to gauges and one to
 * dashboard sockets. Both links keep object id arrays that are resolved through _managedContext on
 * read. Each link offers the same four operations: resolve, count ids, add by objectId and remove
 * by objectId.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocket;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;

import java.util.ArrayList;

public class _TLDashboardSocketRequirement extends ManagedObject {

    public static final String entityName = "TLDashboardSocketRequirement";

    public static final String[] childNames = new String[]{};

    public _TLDashboardSocketRequirement(String id, ManagedObjectContext context) {
        super(id, context);

        // name is the only attribute and starts as null.
        attributeMap.put("name", null);

    }

    public String get_name() {
        return (String) getAttributeValue("name");
    }

    public void set_name(String value) {
        setAttributeValue("name", value);
    }

    /**
     * Returns null when no gauge ids are stored, not an empty array. Ids that resolve to null are
     * dropped, so the length can be below get_gaugesCount.
     */
    public TLGauge[] get_gauges() {
        String[] objectIds = getRelationshipArray("gauges");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLGauge> objects = new ArrayList<TLGauge>();
        for (String objectId : objectIds) {
            TLGauge object = (TLGauge) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLGauge[] returnArray = new TLGauge[objects.size()];
        return objects.toArray(returnArray);
    }

    /**
     * Counts stored ids without looking any up, and returns 0 where get_gauges returns null.
     */
    public int get_gaugesCount() {
        String[] objectIds = getRelationshipArray("gauges");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    public void add_gaugesObject(TLGauge object) {
        addRelationship("gauges", object.objectId);
    }

    public void remove_gaugesObject(TLGauge object) {
        removeRelationship("gauges", object.objectId);
    }

    /**
     * Applies the same resolve-and-skip pattern as get_gauges to the "sockets" key.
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

    public int get_socketsCount() {
        String[] objectIds = getRelationshipArray("sockets");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    /**
     * A null argument throws NullPointerException when objectId is read.
     */
    public void add_socketsObject(TLDashboardSocket object) {
        addRelationship("sockets", object.objectId);
    }

    public void remove_socketsObject(TLDashboardSocket object) {
        removeRelationship("sockets", object.objectId);
    }
}
