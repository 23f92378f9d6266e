/*
 * Wraps the single integer version attribute of a TLDBInfo record in the inherited attributeMap,
 * seeded to 0 by the constructor. get_version yields null and get_versionValue yields 0 whenever
 * the stored value is not an Integer.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;

public class _TLDBInfo extends ManagedObject
{
	public final static String entityName = "TLDBInfo";
	
	public final static String[] childNames = new String[] {};

	public _TLDBInfo(String _objectId, ManagedObjectContext managedContext)
	{
		super(_objectId, managedContext);
		attributeMap.put("version", 0);
	}

	public Integer get_version()
	{
		Object value = getAttributeValue("version");
		return (value instanceof Integer) ? (Integer)value : null;
	}
	public void set_version(Integer _version)
	{
		setAttributeValue("version", _version);
	}

	public int get_versionValue()
	{
		Object value = getAttributeValue("version");
		return (value instanceof Integer) ? (Integer)value : 0;
	}
}
