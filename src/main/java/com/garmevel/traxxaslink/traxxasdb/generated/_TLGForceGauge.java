/*
 * Defines the TLGForceGauge entity on top of TLGauge. It restates two to-many links as overrides:
 * instances of TLGaugeInstance and meetsRequirements of TLDashboardSocketRequirement, kept as id
 * arrays under the keys "instances" and "meetsRequirements". Reads resolve ids through the managed
 * context, and writes pass single ids to the inherited relationship methods. The constructor seeds
 * the same six gauge attribute defaults that _TLGauge seeds.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;

public class _TLGForceGauge extends TLGauge
{
	public static final String entityName = "TLGForceGauge";
	/**
	 * Empty, whereas _TLGauge lists TLGForceGauge among its child names.
	 */
	public static final String childNames[] = {
	};

	// relationships
    //@property (nullable, nonatomic, retain) NSSet<TLGaugeInstance *> *instances
    @Override
    public TLGaugeInstance[] get_instances() {
        String[] ids = getRelationshipArray("instances");
        // No ids gives null, not an empty array.
        if (ids == null || ids.length == 0) {
            return null;
        }

        ArrayList<TLGaugeInstance> objects = new ArrayList<TLGaugeInstance>();
        for (String objectId : ids) {
            TLGaugeInstance obj = (TLGaugeInstance)_managedContext.getManagedObjectWithId(objectId);
            // Unresolved ids are skipped, so the result can hold fewer elements than
            // get_instancesCount reports.
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new TLGaugeInstance[0]);
    }
    @Override
    public int get_instancesCount() {
        String[] ids = getRelationshipArray("instances");
        // Counts stored ids only; nothing is resolved through the context.
        return ids == null ? 0 : ids.length;
    }
    @Override
    public void add_instancesObject(TLGaugeInstance object) {
        // A null argument throws NullPointerException on object.objectId.
        addRelationship("instances", object.objectId);
    }
    @Override
    public void remove_instancesObject(TLGaugeInstance object) {
        removeRelationship("instances", object.objectId);
    }

    //@property (nullable, nonatomic, retain) NSSet<TLDashboardSocketRequirement *> *meetsRequirements
    @Override
    public TLDashboardSocketRequirement[] get_meetsRequirements() {
        String[] ids = getRelationshipArray("meetsRequirements");
        // Follows the same null-for-empty rule as get_instances.
        if (ids == null || ids.length == 0) {
            return null;
        }

        ArrayList<TLDashboardSocketRequirement> objects = new ArrayList<TLDashboardSocketRequirement>();
        for (String objectId : ids) {
            TLDashboardSocketRequirement obj = (TLDashboardSocketRequirement)_managedContext.getManagedObjectWithId(objectId);
            // Skips unresolved ids, so for three stored ids of which one is unresolved this
            // returns two elements while get_meetsRequirementsCount returns 3.
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new TLDashboardSocketRequirement[0]);
    }
    @Override
    public int get_meetsRequirementsCount() {
        String[] ids = getRelationshipArray("meetsRequirements");
        return ids == null ? 0 : ids.length;
    }
    @Override
    public void add_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        addRelationship("meetsRequirements", object.objectId);
    }
    @Override
    public void remove_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        removeRelationship("meetsRequirements", object.objectId);
    }


	// Constructor
	public _TLGForceGauge(String objectId, ManagedObjectContext managedObjectContext)
	{
		super(objectId, managedObjectContext);
        // Seeds the inherited attributeMap once super has run. displayName starts as the text
        // "Gauge", rimPath as the string "0" rather than a number, and the other four as null.
        attributeMap.put("backgroundImagePath", null);
        attributeMap.put("displayName", "Gauge");
        attributeMap.put("faceImagePath", null);
        attributeMap.put("name", null);
        attributeMap.put("rimPath", "0");
        attributeMap.put("typeName", null);
    }
}
