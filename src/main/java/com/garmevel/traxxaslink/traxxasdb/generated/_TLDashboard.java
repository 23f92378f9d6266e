/*
 * Wraps a stored dashboard record held by a ManagedObjectContext. It exposes a name and a sort
 * position as typed attributes, and links to a vehicle, a layout, gauge instances and vehicle
 * models. Attributes are read and written by string key through getAttributeValue and
 * setAttributeValue. Every relationship is stored as an array of object ids, which the getters
 * resolve back to objects through the shared _managedContext. To-one links resolve only the first
 * stored id, while to-many links resolve each id and skip any that come back null.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardLayout;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

public class _TLDashboard extends ManagedObject {

    public static final String entityName = "TLDashboard";

    /**
     * Lists one entity name, TLRecordedDashboard; the other classes in this package declare an
     * empty list.
     */
    public static final String[] childNames = new String[]{"TLRecordedDashboard"};

    public _TLDashboard(String id, ManagedObjectContext context) {
        super(id, context);

        // Defaults are put after super(...) returns, so a fresh dashboard reads name as null and
        // sortPosition as 0 before any setter runs.
        attributeMap.put("name", null);
        attributeMap.put("sortPosition", 0);

    }

    public String get_name() {
        return (String) getAttributeValue("name");
    }

    public void set_name(String value) {
        setAttributeValue("name", value);
    }

    /**
     * Returns null rather than throwing when the stored value is not an Integer, for example after
     * set_sortPosition(null). get_sortPositionValue maps the same case to 0.
     */
    public Integer get_sortPosition() {
        Object o = getAttributeValue("sortPosition");
        if (o instanceof Integer) {
            return (Integer) o;
        }

        return null;
    }

    public void set_sortPosition(Integer value) {
        setAttributeValue("sortPosition", value);
    }

    public int get_sortPositionValue() {
        Object o = getAttributeValue("sortPosition");
        if (o instanceof Integer) {
            return (Integer) o;
        }

        return 0;
    }

    /**
     * Despite the plural key, this is a to-one accessor: only objectIds[0] is resolved, so with
     * ids {"a","b"} only "a" is looked up. A null or empty id array gives null.
     */
    public TLVehicle get_associatedVehicles() {
        String[] objectIds = getRelationshipArray("associatedVehicles");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        return (TLVehicle) _managedContext.getManagedObjectWithId(objectIds[0]);
    }

    /**
     * A null argument clears the link through unset_associatedVehiclesObject instead of storing a
     * null id.
     */
    public void set_associatedVehiclesObject(TLVehicle object) {
        if (object == null) {
            unset_associatedVehiclesObject();
        } else {
            setRelationship("associatedVehicles", object.objectId);
        }
    }

    public void unset_associatedVehiclesObject() {
        // Passes null where the to-many removers pass object.objectId.
        removeRelationship("associatedVehicles", null);
    }

    /**
     * Returns null, not an empty array, when no ids are stored. Ids the context cannot resolve are
     * left out, so the result can be shorter than get_gaugesCount. For example, with three stored
     * ids of which one resolves to null, the array has two entries and the count is three.
     */
    public TLGaugeInstance[] get_gauges() {
        String[] objectIds = getRelationshipArray("gauges");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLGaugeInstance> objects = new ArrayList<TLGaugeInstance>();
        for (String objectId : objectIds) {
            TLGaugeInstance object = (TLGaugeInstance) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLGaugeInstance[] returnArray = new TLGaugeInstance[objects.size()];
        return objects.toArray(returnArray);
    }

    /**
     * Counts stored ids without resolving them, and returns 0 in the case where get_gauges returns
     * null.
     */
    public int get_gaugesCount() {
        String[] objectIds = getRelationshipArray("gauges");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    /**
     * The argument is dereferenced for its objectId, so a null argument throws
     * NullPointerException; the same holds for every add and remove method here.
     */
    public void add_gaugesObject(TLGaugeInstance object) {
        addRelationship("gauges", object.objectId);
    }

    public void remove_gaugesObject(TLGaugeInstance object) {
        removeRelationship("gauges", object.objectId);
    }

    public TLDashboardLayout get_layout() {
        String[] objectIds = getRelationshipArray("layout");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        return (TLDashboardLayout) _managedContext.getManagedObjectWithId(objectIds[0]);
    }

    public void set_layoutObject(TLDashboardLayout object) {
        if (object == null) {
            unset_layoutObject();
        } else {
            setRelationship("layout", object.objectId);
        }
    }

    public void unset_layoutObject() {
        removeRelationship("layout", null);
    }

    public TLVehicleModel[] get_vehicleModels() {
        String[] objectIds = getRelationshipArray("vehicleModels");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLVehicleModel> objects = new ArrayList<TLVehicleModel>();
        for (String objectId : objectIds) {
            TLVehicleModel object = (TLVehicleModel) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLVehicleModel[] returnArray = new TLVehicleModel[objects.size()];
        return objects.toArray(returnArray);
    }

    public int get_vehicleModelsCount() {
        String[] objectIds = getRelationshipArray("vehicleModels");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    public void add_vehicleModelsObject(TLVehicleModel object) {
        addRelationship("vehicleModels", object.objectId);
    }

    public void remove_vehicleModelsObject(TLVehicleModel object) {
        removeRelationship("vehicleModels", object.objectId);
    }
}
