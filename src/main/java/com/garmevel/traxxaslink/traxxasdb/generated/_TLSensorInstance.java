/*
 * Represents one sensor instance record: typed accessors over the inherited attribute map for
 * active, device, guid, name and slot, plus two to-many links, gaugeInstances and models, and a
 * to-one sensor link. Links are stored as object id arrays, and each id is turned into an object
 * by looking it up in the shared _managedContext. The active flag is read leniently, accepting
 * either a Boolean or an Integer, while the numeric readers accept only an Integer.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

public class _TLSensorInstance extends ManagedObject
{
  public final static String entityName = "TLSensorInstance";
  public final static String[] childNames = {	};

  public _TLSensorInstance (String objectId, ManagedObjectContext aContext)
  {
	 super(objectId, aContext);
	 
	 // active starts as true, not false, so a fresh instance reads as active until set_active
	 // changes it. The false fallback in get_activeValue applies only when the stored value is
	 // neither Boolean nor Integer.
	 attributeMap.put ("active", true);
	 attributeMap.put ("device", 0);
	 attributeMap.put ("guid", null);
	 attributeMap.put ("name", null);
	 attributeMap.put ("slot", 0);
	 
  }

  public Boolean get_active ()
  {
	 Object nativeValue = getAttributeValue ("active");
	 if (nativeValue instanceof Boolean) return (Boolean) nativeValue;
	 // Integer values count as flags: nonzero is true and zero is false, so a stored 1 or 2 reads
	 // true and 0 reads false. Anything else gives null.
	 if (nativeValue instanceof Integer) return (Integer) nativeValue != 0;
	 return null;
  }
  public void set_active (Boolean value)
  {
	 setAttributeValue ("active", value);
  }
  public boolean get_activeValue ()
  {
	 Object nativeValue = getAttributeValue ("active");
	 // Uses the same two-type check as get_active, but the primitive return falls back to false
	 // instead of null.
	 if (nativeValue instanceof Boolean) return (boolean) nativeValue;
	 if (nativeValue instanceof Integer) return (Integer) nativeValue != 0;
	 	return false;
  }
  
  public Integer get_device ()
  {
	 Object nativeValue = getAttributeValue ("device");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_device (Integer value)
  {
	 setAttributeValue ("device", value);
  }
  public int get_deviceValue ()
  {
	 Object nativeValue = getAttributeValue ("device");
	 // device and slot share the numeric rule: only an Integer passes through, and anything else
	 // gives 0 here and null from the boxed getter.
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public String get_guid ()
  {
	 return (String) getAttributeValue ("guid");
  }
  public void set_guid (String value)
  {
	 setAttributeValue ("guid", value);
  }
  
  public String get_name ()
  {
	 return (String) getAttributeValue ("name");
  }
  public void set_name (String value)
  {
	 setAttributeValue ("name", value);
  }
  
  public Integer get_slot ()
  {
	 Object nativeValue = getAttributeValue ("slot");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_slot (Integer value)
  {
	 setAttributeValue ("slot", value);
  }
  public int get_slotValue ()
  {
	 Object nativeValue = getAttributeValue ("slot");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  
  public TLGaugeInstance[] get_gaugeInstances ()
  {
	 String[] ids = getRelationshipArray("gaugeInstances");
	 // An absent or empty link returns null. Unresolved ids are dropped: with ids a, b and c where
	 // b resolves to null, the array holds the a and c objects while get_gaugeInstancesCount
	 // reports 3.
	 if (ids == null || ids.length == 0) return null;
	 ArrayList<TLGaugeInstance> list = new ArrayList<TLGaugeInstance>(); 
	 for (String id : ids)
	 {
		 TLGaugeInstance dest = (TLGaugeInstance) _managedContext.getManagedObjectWithId (id);
		 if (dest != null) list.add(dest);
	 }
	 return list.toArray(new TLGaugeInstance[0]);
  }

  public int get_gaugeInstancesCount ()
  {
	 String[] ids = getRelationshipArray("gaugeInstances");
	 return ids == null ? 0 : ids.length;
  }

  public void add_gaugeInstancesObject (TLGaugeInstance value)
  {
	 // A null value throws NullPointerException on value.objectId before the link is touched.
	 addRelationship ("gaugeInstances", value.objectId);
  }
  public void remove_gaugeInstancesObject (TLGaugeInstance value)
  {
	 removeRelationship ("gaugeInstances", value.objectId);
  }
  public TLVehicleModel[] get_models ()
  {
	 String[] ids = getRelationshipArray("models");
	 if (ids == null || ids.length == 0) return null;
	 ArrayList<TLVehicleModel> list = new ArrayList<TLVehicleModel>(); 
	 for (String id : ids)
	 {
		 TLVehicleModel dest = (TLVehicleModel) _managedContext.getManagedObjectWithId (id);
		 if (dest != null) list.add(dest);
	 }
	 return list.toArray(new TLVehicleModel[0]);
  }

  public int get_modelsCount ()
  {
	 String[] ids = getRelationshipArray("models");
	 return ids == null ? 0 : ids.length;
  }

  public void add_modelsObject (TLVehicleModel value)
  {
	 addRelationship ("models", value.objectId);
  }
  public void remove_modelsObject (TLVehicleModel value)
  {
	 removeRelationship ("models", value.objectId);
  }

  public TLSensor get_sensor ()
  {
	 String[] ids = getRelationshipArray("sensor");
	 if (ids == null || ids.length == 0) return null;
	 // Resolves only ids[0]; any extra ids in the sensor array are ignored.
	 return (TLSensor) _managedContext.getManagedObjectWithId (ids[0]);
  }

  public void set_sensorObject (TLSensor newValue)
  {
	 if (newValue == null)
	 {
		 unset_sensorObject();
		 return;
	 }
	 setRelationship ("sensor", newValue.objectId);

  }
  public void unset_sensorObject ()
  {
	 removeRelationship ("sensor", null);
  }
}
