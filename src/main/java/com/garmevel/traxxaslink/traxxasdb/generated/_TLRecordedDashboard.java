/*
 * Specialises TLDashboard for a dashboard tied to a recording, overriding its relationship
 * accessors so each reads and writes links by name on this object's own relationship arrays. It
 * also adds a to-one recording link. To-one links keep their target as the first id of an array
 * and resolve it through _managedContext; to-many links resolve every id and drop the unresolved
 * ones. Passing null to a to-one setter routes to the matching unset method instead of storing an
 * id.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardLayout;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardRecording;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

public class _TLRecordedDashboard extends TLDashboard
{
  public final static String entityName = "TLRecordedDashboard";
  public final static String[] childNames = {	};

  public _TLRecordedDashboard (String objectId, ManagedObjectContext aContext)
  {
	 super(objectId, aContext);
	 
	 // These puts run after the TLDashboard constructor, so their values replace whatever the
	 // parent stored under the same keys.
	 attributeMap.put ("name", null);
	 attributeMap.put ("sortPosition", 0);
	 
  }

  @Override
  public TLVehicle get_associatedVehicles ()
  {
	 String[] ids = getRelationshipArray("associatedVehicles");
	 // This is a to-one read: only ids[0] is resolved, and any further stored ids are ignored. An
	 // absent or empty array gives null.
	 if (ids == null || ids.length == 0) return null;
	 return (TLVehicle) _managedContext.getManagedObjectWithId (ids[0]);
  }

  @Override
  public void set_associatedVehiclesObject (TLVehicle newValue)
  {
	 // A null target is handed to unset_associatedVehiclesObject, so setRelationship never
	 // receives a null id and newValue.objectId is never dereferenced on null.
	 if (newValue == null)
	 {
		 unset_associatedVehiclesObject();
		 return;
	 }
	 setRelationship ("associatedVehicles", newValue.objectId);

  }
  @Override
  public void unset_associatedVehiclesObject ()
  {
	 // Passes null in place of an id, unlike the to-many remove methods, which name one target.
	 removeRelationship ("associatedVehicles", null);
  }
  
  @Override
  public TLGaugeInstance[] get_gauges ()
  {
	 String[] ids = getRelationshipArray("gauges");
	 // Null for an absent or empty link. Unresolved ids are skipped, so the array length can fall
	 // below get_gaugesCount.
	 if (ids == null || ids.length == 0) return null;
	 ArrayList<TLGaugeInstance> list = new ArrayList<TLGaugeInstance>(); 
	 for (String id : ids)
	 {
		 TLGaugeInstance dest = (TLGaugeInstance) _managedContext.getManagedObjectWithId (id);
		 if (dest != null) list.add(dest);
	 }
	 return list.toArray(new TLGaugeInstance[0]);
  }

  @Override
  public int get_gaugesCount ()
  {
	 String[] ids = getRelationshipArray("gauges");
	 return ids == null ? 0 : ids.length;
  }

  @Override
  public void add_gaugesObject (TLGaugeInstance value)
  {
	 addRelationship ("gauges", value.objectId);
  }
  @Override
  public void remove_gaugesObject (TLGaugeInstance value)
  {
	 removeRelationship ("gauges", value.objectId);
  }

  @Override
  public TLDashboardLayout get_layout ()
  {
	 String[] ids = getRelationshipArray("layout");
	 if (ids == null || ids.length == 0) return null;
	 return (TLDashboardLayout) _managedContext.getManagedObjectWithId (ids[0]);
  }

  @Override
  public void set_layoutObject (TLDashboardLayout newValue)
  {
	 if (newValue == null)
	 {
		 unset_layoutObject();
		 return;
	 }
	 setRelationship ("layout", newValue.objectId);

  }
  @Override
  public void unset_layoutObject ()
  {
	 removeRelationship ("layout", null);
  }

  /**
   * Not an override: the recording link exists only on this subclass and follows the same first-id
   * rule as the other to-one getters.
   */
  public TLDashboardRecording get_recording ()
  {
	 String[] ids = getRelationshipArray("recording");
	 if (ids == null || ids.length == 0) return null;
	 return (TLDashboardRecording) _managedContext.getManagedObjectWithId (ids[0]);
  }

  public void set_recordingObject (TLDashboardRecording newValue)
  {
	 if (newValue == null)
	 {
		 unset_recordingObject();
		 return;
	 }
	 setRelationship ("recording", newValue.objectId);

  }
  public void unset_recordingObject ()
  {
	 removeRelationship ("recording", null);
  }

  @Override
  public TLVehicleModel[] get_vehicleModels ()
  {
	 String[] ids = getRelationshipArray("vehicleModels");
	 if (ids == null || ids.length == 0) return null;
	 ArrayList<TLVehicleModel> list = new ArrayList<TLVehicleModel>(); 
	 for (String id : ids)
	 {
		 TLVehicleModel dest = (TLVehicleModel) _managedContext.getManagedObjectWithId (id);
		 if (dest != null) list.add(dest);
	 }
	 return list.toArray(new TLVehicleModel[0]);
  }

  @Override
  public int get_vehicleModelsCount ()
  {
	 String[] ids = getRelationshipArray("vehicleModels");
	 return ids == null ? 0 : ids.length;
  }

  @Override
  public void add_vehicleModelsObject (TLVehicleModel value)
  {
	 addRelationship ("vehicleModels", value.objectId);
  }
  @Override
  public void remove_vehicleModelsObject (TLVehicleModel value)
  {
	 removeRelationship ("vehicleModels", value.objectId);
  }
}
