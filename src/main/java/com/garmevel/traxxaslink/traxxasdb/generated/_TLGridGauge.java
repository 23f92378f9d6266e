/*
 * Holds the stored state of a grid-style gauge. It inherits TLGauge and adds integer modeIndex and
 * rangeIndex attributes plus modes and ranges lists. Those lists are kept in attributeMap as JSON
 * text and parsed into a new JSONArray on each read. Links to gauge instances and dashboard socket
 * requirements are stored as id arrays and resolved through _managedContext, overriding the
 * TLGauge accessors. The constructor writes this type's defaults after the TLGauge constructor has
 * run.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class _TLGridGauge extends TLGauge {
    public static final String entityName = "TLGridGauge";
    public static final String[] childNames = new String[] {  };

    public _TLGridGauge(String objectId, ManagedObjectContext managedObjectContext) {
        // Defaults are written after super, so any value the parent constructor put under the same
        // keys is replaced. modes and ranges start null, so get_modes and get_ranges return null
        // until a setter is called.
        super(objectId, managedObjectContext);
        attributeMap.put("backgroundImagePath", null);
        attributeMap.put("displayName", "Gauge");
        attributeMap.put("faceImagePath", null);
        attributeMap.put("modeIndex", 0);
        attributeMap.put("modes", null);
        attributeMap.put("name", null);
        attributeMap.put("rangeIndex", 0);
        attributeMap.put("ranges", null);
        attributeMap.put("rimPath", "0");
        attributeMap.put("typeName", null);
    }


    /**
     * modeIndex and rangeIndex use the same getter pair: this boxed form returns null for a
     * missing or non-Integer value, and the Value form returns 0 for those cases.
     */
    public Integer get_modeIndex() {
        Object value = this.getAttributeValue("modeIndex");
        if (value instanceof Integer)
        {
            return (Integer) value;
        }

        return null;
    }

    public void set_modeIndex(Integer value) {
        this.setAttributeValue("modeIndex", value);
    }

    public int get_modeIndexValue() {
        Object numberValue = this.getAttributeValue("modeIndex");
        if (numberValue instanceof Integer)
        {
            return (Integer) numberValue;
        }

        return 0;
    }




    /**
     * Parses on every call, so each call returns a fresh JSONArray, and edits to it are not kept
     * until it is passed to set_modes. Null or empty text gives null. Malformed text, for example
     * "[1,2", prints a stack trace and also gives null.
     */
    public JSONArray get_modes() {
        String js = (String) this.getAttributeValue("modes");

        if (js != null && !js.isEmpty()) {
            try {
                return new JSONArray(js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Stores value.toString(), the JSON text, so value must be non-null; for example, an array
     * holding 1 and 2 is stored as "[1,2]".
     */
    public void set_modes(JSONArray value) {
        this.setAttributeValue("modes", value.toString());
    }



    /**
     * Same null-versus-0 pair rule as modeIndex; nothing here checks rangeIndex against the length
     * of ranges.
     */
    public Integer get_rangeIndex() {
        Object value = this.getAttributeValue("rangeIndex");
        if (value instanceof Integer)
        {
            return (Integer) value;
        }

        return null;
    }

    public void set_rangeIndex(Integer value) {
        this.setAttributeValue("rangeIndex", value);
    }

    public int get_rangeIndexValue() {
        Object numberValue = this.getAttributeValue("rangeIndex");
        if (numberValue instanceof Integer)
        {
            return (Integer) numberValue;
        }

        return 0;
    }





    /**
     * Uses the same parse rules as get_modes, applied to the ranges text.
     */
    public JSONArray get_ranges() {
        String js = (String) this.getAttributeValue("ranges");

        if (js != null && !js.isEmpty()) {
            try {
                return new JSONArray(js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void set_ranges(JSONArray value) {
        this.setAttributeValue("ranges", value.toString());
    }



    /**
     * Overrides the TLGauge accessor with an id lookup. It returns null when no ids are stored,
     * otherwise only the ids that resolve to objects.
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
     * Counts raw ids, including any that get_instances drops because they do not resolve.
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
     * Edits the instances id array by objectId, so object must be non-null.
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
     * Counts stored ids, so the result can be larger than the length of get_meetsRequirements.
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
