/*
 * Holds one sensor record's text fields in the inherited attribute map: model, name, typeName and
 * version, all seeded as null by the constructor. It also keeps a single-target sensorInstances
 * link, stored as an id array, whose reads resolve only the first id through _managedContext.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;

public class _TLSensor extends ManagedObject
{
  public final static String entityName = "TLSensor";
  public final static String[] childNames = {	};

  public _TLSensor (String objectId, ManagedObjectContext aContext)
  {
	 super(objectId, aContext);
	 
	 attributeMap.put ("model", null);
	 attributeMap.put ("name", null);
	 attributeMap.put ("typeName", null);
	 attributeMap.put ("version", null);
	 
  }

  public String get_model ()
  {
	 // Unchecked cast: a stored non-String value throws ClassCastException rather than returning
	 // null.
	 return (String) getAttributeValue ("model");
  }
  public void set_model (String value)
  {
	 setAttributeValue ("model", value);
  }
  
  public String get_name ()
  {
	 return (String) getAttributeValue ("name");
  }
  public void set_name (String value)
  {
	 setAttributeValue ("name", value);
  }
  
  public String get_typeName ()
  {
	 return (String) getAttributeValue ("typeName");
  }
  public void set_typeName (String value)
  {
	 setAttributeValue ("typeName", value);
  }
  
  public String get_version ()
  {
	 return (String) getAttributeValue ("version");
  }
  public void set_version (String value)
  {
	 setAttributeValue ("version", value);
  }
  

  public TLSensorInstance get_sensorInstances ()
  {
	 String[] ids = getRelationshipArray("sensorInstances");
	 // An absent or empty array gives null; otherwise ids after the first are ignored.
	 if (ids == null || ids.length == 0) return null;
	 return (TLSensorInstance) _managedContext.getManagedObjectWithId (ids[0]);
  }

  public void set_sensorInstancesObject (TLSensorInstance newValue)
  {
	 // Null routes to unset_sensorInstancesObject, which passes null to removeRelationship, so
	 // clearing the link never dereferences newValue.
	 if (newValue == null)
	 {
		 unset_sensorInstancesObject();
		 return;
	 }
	 setRelationship ("sensorInstances", newValue.objectId);

  }
  public void unset_sensorInstancesObject ()
  {
	 removeRelationship ("sensorInstances", null);
  }
}
