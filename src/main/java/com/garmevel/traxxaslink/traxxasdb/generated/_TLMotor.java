/*
 * Exposes one motor record's fields as typed getters and setters over the inherited attribute map:
 * the gauge temperature limits, defaultGaugeID, kv, poles, name and partNumber. It also carries a
 * to-many models link stored as object ids. Each numeric field has two readers: the boxed one
 * returns null and the primitive Value one returns 0 whenever the stored value is not an Integer.
 * The constructor seeds every key first, so a fresh object reads 0 for numbers and null for name
 * and partNumber.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

public class _TLMotor extends ManagedObject
{
  public final static String entityName = "TLMotor";
  public final static String[] childNames = {	};

  public _TLMotor (String objectId, ManagedObjectContext aContext)
  {
	 super(objectId, aContext);
	 
	 // All seven numeric keys start as Integer 0, so both readers agree until something else is
	 // stored. Any stored value that is not an Integer, such as a Long 5, reads back as null from
	 // the boxed getter and as 0 from the Value getter.
	 attributeMap.put ("dangerTemp", 0);
	 attributeMap.put ("defaultGaugeID", 0);
	 attributeMap.put ("kv", 0);
	 attributeMap.put ("maxGaugeTemp", 0);
	 attributeMap.put ("minGaugeTemp", 0);
	 attributeMap.put ("name", null);
	 attributeMap.put ("partNumber", null);
	 attributeMap.put ("poles", 0);
	 attributeMap.put ("warningTemp", 0);
	 
  }

  public Integer get_dangerTemp ()
  {
	 Object nativeValue = getAttributeValue ("dangerTemp");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_dangerTemp (Integer value)
  {
	 setAttributeValue ("dangerTemp", value);
  }
  public int get_dangerTempValue ()
  {
	 Object nativeValue = getAttributeValue ("dangerTemp");
	 // Unboxing is reached only after the instanceof check, so a missing or foreign-typed value
	 // gives 0 instead of a NullPointerException or ClassCastException.
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public Integer get_defaultGaugeID ()
  {
	 Object nativeValue = getAttributeValue ("defaultGaugeID");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_defaultGaugeID (Integer value)
  {
	 setAttributeValue ("defaultGaugeID", value);
  }
  public int get_defaultGaugeIDValue ()
  {
	 Object nativeValue = getAttributeValue ("defaultGaugeID");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public Integer get_kv ()
  {
	 Object nativeValue = getAttributeValue ("kv");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_kv (Integer value)
  {
	 setAttributeValue ("kv", value);
  }
  public int get_kvValue ()
  {
	 Object nativeValue = getAttributeValue ("kv");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public Integer get_maxGaugeTemp ()
  {
	 Object nativeValue = getAttributeValue ("maxGaugeTemp");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_maxGaugeTemp (Integer value)
  {
	 setAttributeValue ("maxGaugeTemp", value);
  }
  public int get_maxGaugeTempValue ()
  {
	 Object nativeValue = getAttributeValue ("maxGaugeTemp");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public Integer get_minGaugeTemp ()
  {
	 Object nativeValue = getAttributeValue ("minGaugeTemp");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_minGaugeTemp (Integer value)
  {
	 setAttributeValue ("minGaugeTemp", value);
  }
  public int get_minGaugeTempValue ()
  {
	 Object nativeValue = getAttributeValue ("minGaugeTemp");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public String get_name ()
  {
	 // This is a plain cast with no type check: a non-String value under name throws
	 // ClassCastException, while null passes through as null.
	 return (String) getAttributeValue ("name");
  }
  public void set_name (String value)
  {
	 setAttributeValue ("name", value);
  }
  
  public String get_partNumber ()
  {
	 return (String) getAttributeValue ("partNumber");
  }
  public void set_partNumber (String value)
  {
	 setAttributeValue ("partNumber", value);
  }
  
  public Integer get_poles ()
  {
	 Object nativeValue = getAttributeValue ("poles");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_poles (Integer value)
  {
	 setAttributeValue ("poles", value);
  }
  public int get_polesValue ()
  {
	 Object nativeValue = getAttributeValue ("poles");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public Integer get_warningTemp ()
  {
	 Object nativeValue = getAttributeValue ("warningTemp");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_warningTemp (Integer value)
  {
	 setAttributeValue ("warningTemp", value);
  }
  public int get_warningTempValue ()
  {
	 Object nativeValue = getAttributeValue ("warningTemp");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  
  public TLVehicleModel[] get_models ()
  {
	 String[] ids = getRelationshipArray("models");
	 // Returns null for an absent or empty link. Ids the context cannot resolve are skipped, so
	 // with three stored ids and one stale one the array holds two objects while get_modelsCount
	 // still reports three.
	 if (ids == null || ids.length == 0) return null;
	 ArrayList<TLVehicleModel> list = new ArrayList<TLVehicleModel>(); 
	 for (String id : ids)
	 {
		 // The cast assumes every id under models names a TLVehicleModel; any other object type
		 // throws ClassCastException here.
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
	 // Only the objectId is stored, so a null value throws NullPointerException before the link is
	 // touched.
	 addRelationship ("models", value.objectId);
  }
  public void remove_modelsObject (TLVehicleModel value)
  {
	 removeRelationship ("models", value.objectId);
  }
}
