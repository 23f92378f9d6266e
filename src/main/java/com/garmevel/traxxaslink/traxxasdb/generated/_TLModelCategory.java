/*
 * Wraps one stored category record as a ManagedObject: named attributes live in the inherited
 * attributeMap and are read and written through getAttributeValue and setAttributeValue. The
 * to-many models link is kept as an array of object id strings, and get_models resolves them
 * through the shared _managedContext. The constructor seeds the defaults that the typed readers
 * later fall back on.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

public class _TLModelCategory extends ManagedObject
{
  public final static String entityName = "TLModelCategory";
  public final static String[] childNames = {	};

  public _TLModelCategory (String objectId, ManagedObjectContext aContext)
  {
	 super(objectId, aContext);
	 
	 // Seeding name as null and sequence as Integer 0 puts both keys in the map from the start, so
	 // a fresh object reads 0, not null, from get_sequence.
	 attributeMap.put ("name", null);
	 attributeMap.put ("sequence", 0);
	 
  }

  public String get_name ()
  {
	 return (String) getAttributeValue ("name");
  }
  public void set_name (String value)
  {
	 setAttributeValue ("name", value);
  }
  
  public Integer get_sequence ()
  {
	 Object nativeValue = getAttributeValue ("sequence");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_sequence (Integer value)
  {
	 setAttributeValue ("sequence", value);
  }
  public int get_sequenceValue ()
  {
	 Object nativeValue = getAttributeValue ("sequence");
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public TLVehicleModel[] get_models ()
  {
	 String[] ids = getRelationshipArray("models");
	 // An absent or empty link yields null, not an empty array, so callers must check for null.
	 // Ids whose lookup returns null are dropped, so the result can be shorter than
	 // get_modelsCount.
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
}
