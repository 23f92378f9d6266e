/*
 * Defines the base gauge entity. It keeps six string attributes (backgroundImagePath, displayName,
 * faceImagePath, name, rimPath, typeName) as keyed values in ManagedObject. It also has two
 * to-many links, to TLGaugeInstance and TLDashboardSocketRequirement, kept as arrays of id
 * strings. String getters cast the stored value directly, link getters resolve each id through the
 * shared managed context and drop null results, and add and remove methods pass one id to the
 * inherited relationship methods. childNames records six gauge entity names, and the constructor
 * seeds defaults for every attribute.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;

public class _TLGauge extends ManagedObject
{
    public static final String entityName = "TLGauge";
    /**
     * Holds six subtype entity names, unlike the empty arrays of the other entities here;
     * TLGForceGauge is one of them, and its own list is empty.
     */
    public static final String childNames[] = {
            "TLAnalogGauge",
            "TLDigitalGauge",
            "TLGForceGauge",
            "TLGridGauge",
            "TLInclinometerGauge",
            "TLLargeGauge"
    };

	//attributes
    //@property (nullable, nonatomic, retain) NSString *backgroundImagePath
    public String get_backgroundImagePath() {
        Object value = getAttributeValue("backgroundImagePath");
        // Direct cast: a non-String value under backgroundImagePath throws ClassCastException,
        // while a null value simply returns null.
        return (String) value;
    }
    public void set_backgroundImagePath(String value) {
        setAttributeValue("backgroundImagePath", value);
    }
    //@property (nullable, nonatomic, retain) NSString *displayName
    public String get_displayName() {
        Object value = getAttributeValue("displayName");
        return (String) value;
    }
    public void set_displayName(String value) {
        setAttributeValue("displayName", value);
    }
    //@property (nullable, nonatomic, retain) NSString *faceImagePath
    public String get_faceImagePath() {
        Object value = getAttributeValue("faceImagePath");
        return (String) value;
    }
    public void set_faceImagePath(String value) {
        setAttributeValue("faceImagePath", value);
    }
    //@property (nullable, nonatomic, retain) NSString *name
    public String get_name() {
        Object value = getAttributeValue("name");
        return (String) value;
    }
    public void set_name(String value) {
        setAttributeValue("name", value);
    }
    //@property (nullable, nonatomic, retain) NSString *rimPath
    public String get_rimPath() {
        Object value = getAttributeValue("rimPath");
        // Returns the stored text as is, so the default "0" comes back as a String, not a number.
        return (String) value;
    }
    public void set_rimPath(String value) {
        setAttributeValue("rimPath", value);
    }
    //@property (nullable, nonatomic, retain) NSString *typeName
    public String get_typeName() {
        Object value = getAttributeValue("typeName");
        return (String) value;
    }
    public void set_typeName(String value) {
        setAttributeValue("typeName", value);
    }

	// relationships
    //@property (nullable, nonatomic, retain) NSSet<TLGaugeInstance *> *instances
    public TLGaugeInstance[] get_instances() {
        String[] ids = getRelationshipArray("instances");
        // An empty or missing link returns null instead of an empty array.
        if (ids == null || ids.length == 0) {
            return null;
        }

        ArrayList<TLGaugeInstance> objects = new ArrayList<TLGaugeInstance>();
        for (String objectId : ids) {
            TLGaugeInstance obj = (TLGaugeInstance)_managedContext.getManagedObjectWithId(objectId);
            // Null results from the context are skipped, so the array length can fall below
            // get_instancesCount: four stored ids with one unresolved give three elements and a
            // count of 4.
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new TLGaugeInstance[0]);
    }
    public int get_instancesCount() {
        String[] ids = getRelationshipArray("instances");
        // Counts ids without resolving them, and gives 0 when the id array is null.
        return ids == null ? 0 : ids.length;
    }
    public void add_instancesObject(TLGaugeInstance object) {
        // Reads objectId from the argument, so passing null throws NullPointerException.
        addRelationship("instances", object.objectId);
    }
    public void remove_instancesObject(TLGaugeInstance object) {
        removeRelationship("instances", object.objectId);
    }
    //@property (nullable, nonatomic, retain) NSSet<TLDashboardSocketRequirement *> *meetsRequirements
    public TLDashboardSocketRequirement[] get_meetsRequirements() {
        String[] ids = getRelationshipArray("meetsRequirements");
        if (ids == null || ids.length == 0) {
            // Returns null for no ids, as get_instances does.
            return null;
        }

        ArrayList<TLDashboardSocketRequirement> objects = new ArrayList<TLDashboardSocketRequirement>();
        for (String objectId : ids) {
            TLDashboardSocketRequirement obj = (TLDashboardSocketRequirement)_managedContext.getManagedObjectWithId(objectId);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new TLDashboardSocketRequirement[0]);
    }
    public int get_meetsRequirementsCount() {
        String[] ids = getRelationshipArray("meetsRequirements");
        return ids == null ? 0 : ids.length;
    }
    public void add_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        addRelationship("meetsRequirements", object.objectId);
    }
    public void remove_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        removeRelationship("meetsRequirements", object.objectId);
    }

    // Constructor
    public _TLGauge(String objectId, ManagedObjectContext managedObjectContext)
    {
        super(objectId, managedObjectContext);
        // Sets defaults after super: displayName "Gauge", rimPath the string "0", and null for the
        // other four; _TLGForceGauge repeats the same six entries.
        attributeMap.put("backgroundImagePath", null);
        attributeMap.put("displayName", "Gauge");
        attributeMap.put("faceImagePath", null);
        attributeMap.put("name", null);
        attributeMap.put("rimPath", "0");
        attributeMap.put("typeName", null);
    }
}
