/*
 * Describes one track of a telemetry recording: an Integer position and a timeSeriesPath string
 * held in the inherited attribute map. It also has a to-one recording link, stored as an id array
 * and resolved through _managedContext from its first id.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardRecording;

public class _TLTelemetryRecordingTrack extends ManagedObject
{
  public final static String entityName = "TLTelemetryRecordingTrack";
  public final static String[] childNames = {	};

  public _TLTelemetryRecordingTrack (String objectId, ManagedObjectContext aContext)
  {
	 super(objectId, aContext);
	 
	 // position starts as Integer 0, so get_position reads 0 rather than null on a fresh object.
	 attributeMap.put ("position", 0);
	 attributeMap.put ("timeSeriesPath", null);
	 
  }

  public Integer get_position ()
  {
	 Object nativeValue = getAttributeValue ("position");
	 if (nativeValue instanceof Integer) return (Integer) nativeValue;
	 return null;
  }
  public void set_position (Integer value)
  {
	 setAttributeValue ("position", value);
  }
  public int get_positionValue ()
  {
	 Object nativeValue = getAttributeValue ("position");
	 // Any non-Integer value, such as a Long, falls back to 0 here, while get_position gives null
	 // for it.
	 if (nativeValue instanceof Integer) return (int) nativeValue;
	 	return 0;
  }
  
  public String get_timeSeriesPath ()
  {
	 return (String) getAttributeValue ("timeSeriesPath");
  }
  public void set_timeSeriesPath (String value)
  {
	 setAttributeValue ("timeSeriesPath", value);
  }
  

  public TLDashboardRecording get_recording ()
  {
	 String[] ids = getRelationshipArray("recording");
	 if (ids == null || ids.length == 0) return null;
	 return (TLDashboardRecording) _managedContext.getManagedObjectWithId (ids[0]);
  }

  public void set_recordingObject (TLDashboardRecording newValue)
  {
	 // Null clears the link through unset_recordingObject, which passes a null id to
	 // removeRelationship.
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
}
