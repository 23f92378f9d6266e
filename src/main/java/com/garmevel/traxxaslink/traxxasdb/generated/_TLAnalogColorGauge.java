/*
 * Typed accessors for analog color gauges over the attribute and relationship storage inherited
 * through TLAnalogGauge. Each scale attribute has a nullable getter that reads the stored value
 * and a primitive Value getter that turns a missing value into 0. Relationships are stored as
 * arrays of object ids, and every read resolves them to objects through the owning context. The
 * constructor seeds default values for each listed attribute after the superclass constructor has
 * run.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLAnalogGauge;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;

public class _TLAnalogColorGauge extends TLAnalogGauge {
    /**
     * Entity name string that identifies this type to the context.
     */
    public static final String entityName = "TLAnalogColorGauge";
    /**
     * Empty, so this entity declares no child entity names.
     */
    public static final String[] childNames = new String[] {};


   /**
    * Attributes
    */

               public Float get_dangerScaleAngle() { Object val = getAttributeValue("dangerScaleAngle"); return val instanceof Float ? (Float) val : null; }
        /**
         * Stores the boxed value as given, so null is accepted here.
         */
        public void set_dangerScaleAngle(Float val) { setAttributeValue("dangerScaleAngle",val);}
                    
        /**
         * Reads the attribute twice; a null or non-Float stored value gives 0.
         */
        public float get_dangerScaleAngleValue() {
            if (get_dangerScaleAngle() != null)
                return (float) get_dangerScaleAngle();
            else
                return 0.000000f;
        }
               /**
                * A stored value of any type other than Float, such as a Double, reads as null
                * rather than being converted.
                */
               public Float get_dangerScaleValue() { Object val = getAttributeValue("dangerScaleValue"); return val instanceof Float ? (Float) val : null; }
        /**
         * Takes a primitive, so this setter cannot clear the attribute to null; the value is boxed
         * to Float when stored.
         */
        public void set_dangerScaleValue(float val) { setAttributeValue("dangerScaleValue",val);}
                    
        public float get_dangerScaleValueValue() {
            if (get_dangerScaleValue() != null)
                return (float) get_dangerScaleValue();
            else
                return 0.000000f;
        }
               public Float get_warningScaleAngle() { Object val = getAttributeValue("warningScaleAngle"); return val instanceof Float ? (Float) val : null; }
        public void set_warningScaleAngle(Float val) { setAttributeValue("warningScaleAngle",val);}
                    
        public float get_warningScaleAngleValue() {
            if (get_warningScaleAngle() != null)
                return (float) get_warningScaleAngle();
            else
                return 0.000000f;
        }
               public Float get_warningScaleValue() { Object val = getAttributeValue("warningScaleValue"); return val instanceof Float ? (Float) val : null; }
        public void set_warningScaleValue(float val) { setAttributeValue("warningScaleValue",val);}
                    
        public float get_warningScaleValueValue() {
            if (get_warningScaleValue() != null)
                return (float) get_warningScaleValue();
            else
                return 0.000000f;
        }
        
   /**
    * Relationships
    */
         @Override
         public TLGaugeInstance[] get_instances() {
        // Ids come from the relationship store. With no ids at all the method returns null rather
        // than an empty array, so callers must check for null.
        String ids[] = getRelationshipArray("instances");
            if (ids == null || ids.length == 0) return null;

        // Look up each related id and collect the objects found so we can build a typed array back
        ArrayList<TLGaugeInstance> objList = new ArrayList<>();
        TLGaugeInstance childObject;

        for (String id : ids) {
            // Ids the context cannot resolve are dropped. With ids a, b and c, where b is missing,
            // the array holds two objects while get_instancesCount reports 3.
            childObject = (TLGaugeInstance) _managedContext.getManagedObjectWithId(id);
            if (childObject != null)
                objList.add(childObject);
        }
        return objList.toArray(new TLGaugeInstance[0]);
    }
                    @Override
                    public int get_instancesCount() {
        // Counts stored ids without resolving them, so the count can exceed the length of
        // get_instances.
        String ids[] = getRelationshipArray("instances");
        return ids == null ? 0 : ids.length;
    }
                                        @Override
                                        public void add_instancesObject(TLGaugeInstance object) {
            // Only the objectId is stored; passing a null object throws NullPointerException.
            addRelationship("instances",object.objectId);
          }
                @Override
                public void remove_instancesObject(TLGaugeInstance object) {
        // Removes by objectId, the same key that add stored.
        removeRelationship("instances", object.objectId);
    }
         @Override
         public TLDashboardSocketRequirement[] get_meetsRequirements() {
        String ids[] = getRelationshipArray("meetsRequirements");
            // Same null-for-empty rule as get_instances.
            if (ids == null || ids.length == 0) return null;

        // Look up each related id and collect the objects found so we can build a typed array back
        ArrayList<TLDashboardSocketRequirement> objList = new ArrayList<>();
        TLDashboardSocketRequirement childObject;

        for (String id : ids) {
            // Unresolved ids are skipped here as well.
            childObject = (TLDashboardSocketRequirement) _managedContext.getManagedObjectWithId(id);
            if (childObject != null)
                objList.add(childObject);
        }
        return objList.toArray(new TLDashboardSocketRequirement[0]);
    }
                    @Override
                    public int get_meetsRequirementsCount() {
        // Raw id count, not the number of objects that resolve.
        String ids[] = getRelationshipArray("meetsRequirements");
        return ids == null ? 0 : ids.length;
    }
                            @Override
                            public void add_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        addRelationship("meetsRequirements",object.objectId);
                }
                @Override
                public void remove_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        removeRelationship("meetsRequirements", object.objectId);
    }


    public _TLAnalogColorGauge(String entityId, ManagedObjectContext ctx) {
        super(entityId, ctx);
        // These puts run after super, so for any key the superclass also seeded, the value here
        // wins.
        attributeMap.put("backgroundImagePath", null);
        // Scale angles and values default to 0, which matches the 0 fallback of the Value getters.
        attributeMap.put("dangerScaleAngle", 0.000000f);
        attributeMap.put("dangerScaleValue", 0.000000f);
        // displayName starts as "Gauge" rather than null.
        attributeMap.put("displayName", "Gauge");
        attributeMap.put("faceImagePath", null);
        attributeMap.put("faceMetricImagePath", null);
        attributeMap.put("fullScaleAngle", 0.000000f);
        attributeMap.put("fullScaleMetricAngle", 0.000000f);
        attributeMap.put("fullScaleMetricValue", 0.000000f);
        attributeMap.put("fullScaleValue", 0.000000f);
        attributeMap.put("name", null);
        attributeMap.put("needleImagePath", null);
        // rimPath defaults to the string "0", not a number.
        attributeMap.put("rimPath", "0");
        attributeMap.put("typeName", null);
        attributeMap.put("warningScaleAngle", 0.000000f);
        attributeMap.put("warningScaleValue", 0.000000f);
        attributeMap.put("zeroScaleAngle", 0.000000f);
        attributeMap.put("zeroScaleValue", 0.000000f);
    }

}
