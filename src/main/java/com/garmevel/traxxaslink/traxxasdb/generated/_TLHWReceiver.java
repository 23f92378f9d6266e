/*
 * Holds the stored state of a hardware receiver record: integer ID and board types, string version
 * and guid fields, a firstTimeConnected flag, and a to-many link to vehicles. Every accessor reads
 * or writes attributeMap through getAttributeValue and setAttributeValue, and the typed getters
 * convert the raw Object they get back. Vehicles are kept as ids and resolved through
 * _managedContext on each read.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;

import java.util.ArrayList;
import java.util.List;

public class _TLHWReceiver extends ManagedObject {
    public static final String entityName = "TLHWReceiver";
    public static final String[] childNames = new String[] {  };

    public _TLHWReceiver(String objectId, ManagedObjectContext managedObjectContext) {
        // Integer fields start at 0 and firstTimeConnected starts true, while the version strings
        // and guid start null.
        super(objectId, managedObjectContext);
        attributeMap.put("ID", 0);
        attributeMap.put("escBoardType", 0);
        attributeMap.put("escVersion", null);
        attributeMap.put("expVersion", null);
        attributeMap.put("firstTimeConnected", true);
        attributeMap.put("guid", null);
        attributeMap.put("rxBoardType", 0);
        attributeMap.put("rxVersion", null);
    }


    /**
     * Integer fields each have a getter pair: this boxed form returns null for a missing or
     * non-Integer value, such as a Long, and get_IDValue returns 0 for the same cases.
     */
    public Integer get_ID() {
        Object value = this.getAttributeValue("ID");
        if (value instanceof Integer)
        {
            return (Integer) value;
        }

        return null;
    }

    public void set_ID(Integer value) {
        this.setAttributeValue("ID", value);
    }

    public int get_IDValue() {
        Object numberValue = this.getAttributeValue("ID");
        if (numberValue instanceof Integer)
        {
            return (Integer) numberValue;
        }

        return 0;
    }



    /**
     * Follows the same null-versus-0 pair rule as ID.
     */
    public Integer get_escBoardType() {
        Object value = this.getAttributeValue("escBoardType");
        if (value instanceof Integer)
        {
            return (Integer) value;
        }

        return null;
    }

    public void set_escBoardType(Integer value) {
        this.setAttributeValue("escBoardType", value);
    }

    public int get_escBoardTypeValue() {
        Object numberValue = this.getAttributeValue("escBoardType");
        if (numberValue instanceof Integer)
        {
            return (Integer) numberValue;
        }

        return 0;
    }




    /**
     * String fields are returned as stored, with no conversion, and are null until set.
     */
    public String get_escVersion() {

       return (String) this.getAttributeValue("escVersion");
    }

    public void set_escVersion(String value) {
        this.setAttributeValue("escVersion", value);
    }



    public String get_expVersion() {
            return (String) this.getAttributeValue("expVersion");
    }

    public void set_expVersion(String value) {
        this.setAttributeValue("expVersion", value);
    }

    /**
     * Accepts a stored Integer as well as a Boolean: any nonzero Integer reads as true, for
     * example 1 gives true and 0 gives false. Any other type, or no value, gives null.
     */
    public Boolean get_firstTimeConnected() {
        Object value = this.getAttributeValue("firstTimeConnected");
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        else if (value instanceof Integer)
        {
            return ((Integer)value != 0);
        }

        return null;
    }

    public void set_firstTimeConnected(Boolean value) {
        this.setAttributeValue("firstTimeConnected", value);
    }

    /**
     * Uses the same conversion as get_firstTimeConnected, but a missing or unconvertible value
     * gives false instead of null.
     */
    public boolean get_firstTimeConnectedValue() {
        Object numberValue = this.getAttributeValue("firstTimeConnected");
        if (numberValue instanceof Boolean)
        {
            return (Boolean) numberValue;
        }
        else if (numberValue instanceof Integer)
        {
            return ((Integer)numberValue != 0);
        }

        return false;
    }



    /**
     * Returned as stored; nothing here checks the guid's format.
     */
    public String get_guid() {

        return (String) this.getAttributeValue("guid");
    }

    public void set_guid(String value) {
        this.setAttributeValue("guid", value);
    }



    /**
     * Follows the same null-versus-0 pair rule as ID.
     */
    public Integer get_rxBoardType() {
        Object value = this.getAttributeValue("rxBoardType");
        if (value instanceof Integer)
        {
            return (Integer) value;
        }

        return null;
    }

    public void set_rxBoardType(Integer value) {
        this.setAttributeValue("rxBoardType", value);
    }

    public int get_rxBoardTypeValue() {
        Object numberValue = this.getAttributeValue("rxBoardType");
        if (numberValue instanceof Integer)
        {
            return (Integer) numberValue;
        }

        return 0;
    }



    public String get_rxVersion() {
        return (String) this.getAttributeValue("rxVersion");
    }

    public void set_rxVersion(String value) {
        this.setAttributeValue("rxVersion", value);
    }

    /**
     * Returns null when no vehicle ids are stored. Ids that resolve to null are skipped, so an
     * empty array is possible when ids exist.
     */
    public TLVehicle[] get_vehicles() {
     String[] array =   this.getRelationshipArray("vehicles");

        if (array == null || array.length == 0) {
            return null;
        }

        List<TLVehicle> objectList = new ArrayList<TLVehicle>();

        for ( int i=0; i<array.length; i++) {
            TLVehicle object = (TLVehicle)_managedContext.getManagedObjectWithId(array[i]);
            if (object != null) {
                objectList.add(object);
            }
        }

        return objectList.toArray(new TLVehicle[0]);
    }

    /**
     * Counts raw ids, so the result can exceed the length of get_vehicles when some ids do not
     * resolve.
     */
    public int get_vehiclesCount() {
        String[] array = this.getRelationshipArray("vehicles");

        if (array == null) {
            return 0;
        }

        return array.length;
    }

    /**
     * Add and remove use object.objectId, so object must be non-null.
     */
    public void add_vehiclesObject(TLVehicle object) {
        addRelationship("vehicles", object.objectId);
    }
    public void remove_vehiclesObject(TLVehicle object) {
        this.removeRelationship("vehicles", object.objectId);
    }






}
