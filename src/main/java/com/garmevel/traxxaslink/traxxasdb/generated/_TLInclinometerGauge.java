/*
 * Holds the stored state of an inclinometer gauge. It inherits TLGauge, seeds only the shared
 * gauge defaults and adds no attributes of its own. Its overrides back the instances and
 * meetsRequirements links with id arrays that _managedContext resolves into objects on read, while
 * add and remove edit those arrays by objectId.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;
import java.util.List;

public class _TLInclinometerGauge extends TLGauge {
    public static final String entityName = "TLInclinometerGauge";
    public static final String[] childNames = new String[] {  };

    public _TLInclinometerGauge(String objectId, ManagedObjectContext managedObjectContext) {
        // Defaults are written after super runs. Unlike _TLLargeGauge and _TLGridGauge, no
        // modeIndex key is seeded.
        super(objectId, managedObjectContext);
        attributeMap.put("backgroundImagePath", null);
        attributeMap.put("displayName", "Gauge");
        attributeMap.put("faceImagePath", null);
        attributeMap.put("name", null);
        attributeMap.put("rimPath", "0");
        attributeMap.put("typeName", null);
    }

    /**
     * Returns null when no ids are stored. Ids that resolve to null are skipped, so a zero-length
     * array is possible.
     */
    @Override
    public TLGaugeInstance[] get_instances() {
     String[] array =   this.getRelationshipArray("instances");

        if (array == null || array.length == 0) {
            return null;
        }

        List<TLGaugeInstance> objectList = new ArrayList<TLGaugeInstance>();

        for ( int i=0; i<array.length; i++) {
            TLGaugeInstance object = (TLGaugeInstance)_managedContext.getManagedObjectWithId(array[i]);
            if (object != null) {
                objectList.add(object);
            }
        }

        return objectList.toArray(new TLGaugeInstance[0]);
    }

    /**
     * Counts raw ids, so the result may be larger than the length of get_instances.
     */
    @Override
    public int get_instancesCount() {
        String[] array = this.getRelationshipArray("instances");

        if (array == null) {
            return 0;
        }

        return array.length;
    }

    /**
     * Both add and remove read object.objectId, so object must be non-null.
     */
    @Override
    public void add_instancesObject(TLGaugeInstance object) {
        addRelationship("instances", object.objectId);
    }
    @Override
    public void remove_instancesObject(TLGaugeInstance object) {
        this.removeRelationship("instances", object.objectId);
    }





    /**
     * Same resolution rules as get_instances, with ids cast to TLDashboardSocketRequirement.
     */
    @Override
    public TLDashboardSocketRequirement[] get_meetsRequirements() {
     String[] array =   this.getRelationshipArray("meetsRequirements");

        if (array == null || array.length == 0) {
            return null;
        }

        List<TLDashboardSocketRequirement> objectList = new ArrayList<TLDashboardSocketRequirement>();

        for ( int i=0; i<array.length; i++) {
            TLDashboardSocketRequirement object = (TLDashboardSocketRequirement)_managedContext.getManagedObjectWithId(array[i]);
            if (object != null) {
                objectList.add(object);
            }
        }

        return objectList.toArray(new TLDashboardSocketRequirement[0]);
    }

    /**
     * Counts stored ids, whether or not they still resolve.
     */
    @Override
    public int get_meetsRequirementsCount() {
        String[] array = this.getRelationshipArray("meetsRequirements");

        if (array == null) {
            return 0;
        }

        return array.length;
    }

    @Override
    public void add_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        addRelationship("meetsRequirements", object.objectId);
    }
    @Override
    public void remove_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        this.removeRelationship("meetsRequirements", object.objectId);
    }



}
