/*
 * Wraps a generic ManagedObject as a typed record of vehicle-model settings. The constructor seeds
 * the inherited attributeMap with defaults, and every scalar accessor reads or writes one string
 * key through getAttributeValue or setAttributeValue. Float, Integer and Boolean attributes each
 * get a boxed getter and a primitive getter. The boxed getter yields null when the stored value is
 * missing or of another type, and the primitive getter falls back to 0 or false. Related objects
 * are held as arrays of object ids and resolved on demand through
 * _managedContext.getManagedObjectWithId: to-one links use only the first id, and to-many links
 * build typed arrays that drop ids the context does not resolve.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLBattery;
import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLESC;
import com.garmevel.traxxaslink.traxxasdb.TLModelCategory;
import com.garmevel.traxxaslink.traxxasdb.TLMotor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLTire;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;

import java.util.ArrayList;

//
// DO NOT MODIFY: This is an auto-generated file.
//

public class _TLVehicleModel extends ManagedObject
{
	/**
	 * Public static constant naming this entity; its text is the class name without the leading
	 * underscore.
	 */
	public final static String entityName = "TLVehicleModel";
	/**
	 * Declared with no elements, so this entity lists no child names.
	 */
	public final static String[] childNames = {
	};

	/**
	 * Takes an object id and a context and passes both up. The relationship getters further down
	 * resolve stored ids through the inherited _managedContext.
	 */
	public _TLVehicleModel(String objectId, ManagedObjectContext managedContext)
	{
		// Java requires the superclass constructor to run first. The attributeMap writes that
		// follow use the map inherited from ManagedObject.
		super(objectId, managedContext);

		// defaults go straight into the map
		attributeMap.put("activeBodyIndex", null);
		// String attributes start as null, so get_bodyImagePath and the other String getters
		// return null on a fresh object until a setter runs.
		attributeMap.put("bodyImagePath", null);
		// Percent and trim values start at 0.0f. That is also what the primitive getter returns
		// for a missing or null value, so get_brakingPercentValue alone cannot tell an untouched
		// default from a cleared one.
		attributeMap.put("brakingPercent", new Float(0.0));
		// End points start at 100.0 for High and Low but 0.0 for Mid. On a fresh object
		// get_ch1EndPointHighValue() returns 100.0f while get_ch1EndPointMidValue() returns 0.0f.
		attributeMap.put("ch1EndPointHigh", new Float(100.0));
		attributeMap.put("ch1EndPointLow", new Float(100.0));
		attributeMap.put("ch1EndPointMid", new Float(0.0));
		// Servo reverse is stored as a Float, not a Boolean, so it goes through the Float
		// accessors. A caller reading it as a flag has to compare the number itself.
		attributeMap.put("ch1ServoReverse", new Float(0.0));
		attributeMap.put("ch1SubTrim", new Float(0.0));
		attributeMap.put("ch1Trim", new Float(0.0));
		// Channels 2 to 5 repeat the channel 1 defaults key for key. Changing a default for one
		// channel leaves the others as they are.
		attributeMap.put("ch2EndPointHigh", new Float(100.0));
		attributeMap.put("ch2EndPointLow", new Float(100.0));
		attributeMap.put("ch2EndPointMid", new Float(0.0));
		attributeMap.put("ch2ServoReverse", new Float(0.0));
		attributeMap.put("ch2SubTrim", new Float(0.0));
		attributeMap.put("ch2Trim", new Float(0.0));
		attributeMap.put("ch3EndPointHigh", new Float(100.0));
		attributeMap.put("ch3EndPointLow", new Float(100.0));
		attributeMap.put("ch3EndPointMid", new Float(0.0));
		attributeMap.put("ch3ServoReverse", new Float(0.0));
		attributeMap.put("ch3SubTrim", new Float(0.0));
		attributeMap.put("ch3Trim", new Float(0.0));
		attributeMap.put("ch4EndPointHigh", new Float(100.0));
		attributeMap.put("ch4EndPointLow", new Float(100.0));
		attributeMap.put("ch4EndPointMid", new Float(0.0));
		attributeMap.put("ch4ServoReverse", new Float(0.0));
		attributeMap.put("ch4SubTrim", new Float(0.0));
		attributeMap.put("ch4Trim", new Float(0.0));
		attributeMap.put("ch5EndPointHigh", new Float(100.0));
		attributeMap.put("ch5EndPointLow", new Float(100.0));
		attributeMap.put("ch5EndPointMid", new Float(0.0));
		attributeMap.put("ch5ServoReverse", new Float(0.0));
		attributeMap.put("ch5SubTrim", new Float(0.0));
		attributeMap.put("ch5Trim", new Float(0.0));
		// Integer 7 is the only non-zero Integer default seeded here, so
		// get_defaultMFKAssignmentValue() on a fresh object returns 7 rather than 0.
		attributeMap.put("defaultMFKAssignment", new Integer(7));
		attributeMap.put("defaultMechBraking", new Integer(0));
		attributeMap.put("driveRatio1", new Float(0.0));
		attributeMap.put("driveRatio2", new Float(0.0));
		// equationSet, maxSpeed, productType, standardPinion and standardSpur start at Integer 0,
		// which matches the fallback of their primitive getters.
		attributeMap.put("equationSet", new Integer(0));
		// Flags are stored as Boolean objects. hasCruiseControl and supportsESCUnlock start false,
		// while standardProduct starts true.
		attributeMap.put("hasCruiseControl", new Boolean(false));
		attributeMap.put("maxSpeed", new Integer(0));
		attributeMap.put("name", null);
		attributeMap.put("nameEncoded", null);
		attributeMap.put("overlayImagePath", null);
		// The part strings are plain attributes kept apart from the ESC, battery, driveTire and
		// motor relationships further down. No setter in this class copies one into the other.
		attributeMap.put("partBattery", null);
		attributeMap.put("partDriveTire", null);
		attributeMap.put("partESC", null);
		attributeMap.put("partMotor", null);
		attributeMap.put("partNumber", null);
		attributeMap.put("productType", new Integer(0));
		attributeMap.put("stabilityPercent", new Float(0.0));
		attributeMap.put("standardPinion", new Integer(0));
		// Only Boolean default that is true, so get_standardProductValue() on a fresh object
		// returns true.
		attributeMap.put("standardProduct", new Boolean(true));
		attributeMap.put("standardSpur", new Integer(0));
		attributeMap.put("steeringPercent", new Float(0.0));
		attributeMap.put("steeringSensitivity", new Float(0.0));
		attributeMap.put("supportsESCUnlock", new Boolean(false));
		attributeMap.put("throttleSensitivity", new Float(0.0));
		attributeMap.put("throttleTrim", new Float(0.0));
		attributeMap.put("version", null);
	}

	/**
	 * Casts the raw value straight to String with no instanceof check, so a non-String stored
	 * under this key raises ClassCastException here. The numeric getters below instead return null
	 * for a mismatched type.
	 */
	public String get_activeBodyIndex()
	{
		return (String)getAttributeValue("activeBodyIndex");
	}
	/**
	 * Stores the value as given, null included; after set_activeBodyIndex(null) the getter returns
	 * null.
	 */
	public void set_activeBodyIndex(String value)
	{
		setAttributeValue("activeBodyIndex", value);
	}

	public String get_bodyImagePath()
	{
		return (String)getAttributeValue("bodyImagePath");
	}
	public void set_bodyImagePath(String value)
	{
		setAttributeValue("bodyImagePath", value);
	}

	/**
	 * Boxed getter that returns the stored Float, or null when the key holds null or any other
	 * type. A Double or an Integer stored under this key also comes back as null, because only
	 * Float passes the instanceof check.
	 */
	public Float get_brakingPercent()
	{
		Object o = getAttributeValue("brakingPercent");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	/**
	 * Accepts null. Afterwards get_brakingPercent() returns null and get_brakingPercentValue()
	 * returns 0.0f.
	 */
	public void set_brakingPercent(Float value)
	{
		setAttributeValue("brakingPercent", value);
	}
	/**
	 * Primitive getter that starts from 0 and replaces it only when the stored value is a Float,
	 * so null and wrongly typed values both read as 0.0f. For example, after
	 * set_brakingPercent(25.5f) it returns 25.5f.
	 */
	public float get_brakingPercentValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("brakingPercent");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Same boxed pattern as brakingPercent; on a fresh object it returns Float 100.0 because of
	 * the constructor default.
	 */
	public Float get_ch1EndPointHigh()
	{
		Object o = getAttributeValue("ch1EndPointHigh");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch1EndPointHigh(Float value)
	{
		setAttributeValue("ch1EndPointHigh", value);
	}
	/**
	 * Returns 100.0f on a fresh object but 0.0f once set_ch1EndPointHigh(null) has run. The
	 * fallback is 0, not the seeded default, and nothing here restores the default.
	 */
	public float get_ch1EndPointHighValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch1EndPointHigh");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * The low end point is seeded to 100.0 like the high end point, not to 0.0.
	 */
	public Float get_ch1EndPointLow()
	{
		Object o = getAttributeValue("ch1EndPointLow");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch1EndPointLow(Float value)
	{
		setAttributeValue("ch1EndPointLow", value);
	}
	public float get_ch1EndPointLowValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch1EndPointLow");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * The mid point is seeded to 0.0, so unlike High and Low its fresh value equals the fallback
	 * of the primitive getter.
	 */
	public Float get_ch1EndPointMid()
	{
		Object o = getAttributeValue("ch1EndPointMid");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch1EndPointMid(Float value)
	{
		setAttributeValue("ch1EndPointMid", value);
	}
	public float get_ch1EndPointMidValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch1EndPointMid");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Returns a Float; a value stored as Boolean would fail the Float check and come back as null.
	 */
	public Float get_ch1ServoReverse()
	{
		Object o = getAttributeValue("ch1ServoReverse");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch1ServoReverse(Float value)
	{
		setAttributeValue("ch1ServoReverse", value);
	}
	/**
	 * Reads 0.0f both for the seeded default and for a missing or null value.
	 */
	public float get_ch1ServoReverseValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch1ServoReverse");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Sub-trim and trim are separate keys with separate accessors, so writing one leaves the other
	 * unchanged.
	 */
	public Float get_ch1SubTrim()
	{
		Object o = getAttributeValue("ch1SubTrim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch1SubTrim(Float value)
	{
		setAttributeValue("ch1SubTrim", value);
	}
	public float get_ch1SubTrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch1SubTrim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch1Trim()
	{
		Object o = getAttributeValue("ch1Trim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch1Trim(Float value)
	{
		setAttributeValue("ch1Trim", value);
	}
	public float get_ch1TrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch1Trim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * The channel 2 block has the same logic as channel 1 with the ch2 prefix. Keys are literal
	 * strings, so the getter, setter and primitive getter must use the same string the constructor
	 * seeded for the default to show through.
	 */
	public Float get_ch2EndPointHigh()
	{
		Object o = getAttributeValue("ch2EndPointHigh");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch2EndPointHigh(Float value)
	{
		setAttributeValue("ch2EndPointHigh", value);
	}
	/**
	 * Fresh value is 100.0f, from the constructor's ch2EndPointHigh default.
	 */
	public float get_ch2EndPointHighValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch2EndPointHigh");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch2EndPointLow()
	{
		Object o = getAttributeValue("ch2EndPointLow");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch2EndPointLow(Float value)
	{
		setAttributeValue("ch2EndPointLow", value);
	}
	public float get_ch2EndPointLowValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch2EndPointLow");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch2EndPointMid()
	{
		Object o = getAttributeValue("ch2EndPointMid");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch2EndPointMid(Float value)
	{
		setAttributeValue("ch2EndPointMid", value);
	}
	public float get_ch2EndPointMidValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch2EndPointMid");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Float-typed, like channel 1's reverse setting.
	 */
	public Float get_ch2ServoReverse()
	{
		Object o = getAttributeValue("ch2ServoReverse");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch2ServoReverse(Float value)
	{
		setAttributeValue("ch2ServoReverse", value);
	}
	public float get_ch2ServoReverseValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch2ServoReverse");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch2SubTrim()
	{
		Object o = getAttributeValue("ch2SubTrim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch2SubTrim(Float value)
	{
		setAttributeValue("ch2SubTrim", value);
	}
	public float get_ch2SubTrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch2SubTrim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch2Trim()
	{
		Object o = getAttributeValue("ch2Trim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch2Trim(Float value)
	{
		setAttributeValue("ch2Trim", value);
	}
	public float get_ch2TrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch2Trim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * The channel 3 block has the same shape and defaults as channels 1 and 2.
	 */
	public Float get_ch3EndPointHigh()
	{
		Object o = getAttributeValue("ch3EndPointHigh");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch3EndPointHigh(Float value)
	{
		setAttributeValue("ch3EndPointHigh", value);
	}
	/**
	 * Returns 100.0f until a setter changes it, and 0.0f after a null is set.
	 */
	public float get_ch3EndPointHighValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch3EndPointHigh");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch3EndPointLow()
	{
		Object o = getAttributeValue("ch3EndPointLow");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch3EndPointLow(Float value)
	{
		setAttributeValue("ch3EndPointLow", value);
	}
	public float get_ch3EndPointLowValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch3EndPointLow");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch3EndPointMid()
	{
		Object o = getAttributeValue("ch3EndPointMid");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch3EndPointMid(Float value)
	{
		setAttributeValue("ch3EndPointMid", value);
	}
	public float get_ch3EndPointMidValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch3EndPointMid");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch3ServoReverse()
	{
		Object o = getAttributeValue("ch3ServoReverse");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch3ServoReverse(Float value)
	{
		setAttributeValue("ch3ServoReverse", value);
	}
	public float get_ch3ServoReverseValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch3ServoReverse");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch3SubTrim()
	{
		Object o = getAttributeValue("ch3SubTrim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch3SubTrim(Float value)
	{
		setAttributeValue("ch3SubTrim", value);
	}
	public float get_ch3SubTrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch3SubTrim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch3Trim()
	{
		Object o = getAttributeValue("ch3Trim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch3Trim(Float value)
	{
		setAttributeValue("ch3Trim", value);
	}
	public float get_ch3TrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch3Trim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * The channel 4 block follows the same pattern; the high and low end points read 100.0f when
	 * fresh.
	 */
	public Float get_ch4EndPointHigh()
	{
		Object o = getAttributeValue("ch4EndPointHigh");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch4EndPointHigh(Float value)
	{
		setAttributeValue("ch4EndPointHigh", value);
	}
	public float get_ch4EndPointHighValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch4EndPointHigh");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch4EndPointLow()
	{
		Object o = getAttributeValue("ch4EndPointLow");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch4EndPointLow(Float value)
	{
		setAttributeValue("ch4EndPointLow", value);
	}
	public float get_ch4EndPointLowValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch4EndPointLow");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch4EndPointMid()
	{
		Object o = getAttributeValue("ch4EndPointMid");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch4EndPointMid(Float value)
	{
		setAttributeValue("ch4EndPointMid", value);
	}
	public float get_ch4EndPointMidValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch4EndPointMid");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Stored as a Float; a fresh object reads 0.0f.
	 */
	public Float get_ch4ServoReverse()
	{
		Object o = getAttributeValue("ch4ServoReverse");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch4ServoReverse(Float value)
	{
		setAttributeValue("ch4ServoReverse", value);
	}
	public float get_ch4ServoReverseValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch4ServoReverse");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch4SubTrim()
	{
		Object o = getAttributeValue("ch4SubTrim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch4SubTrim(Float value)
	{
		setAttributeValue("ch4SubTrim", value);
	}
	public float get_ch4SubTrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch4SubTrim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch4Trim()
	{
		Object o = getAttributeValue("ch4Trim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch4Trim(Float value)
	{
		setAttributeValue("ch4Trim", value);
	}
	public float get_ch4TrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch4Trim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * The channel 5 block is the last channel group; it uses the same defaults and fallbacks as
	 * the others.
	 */
	public Float get_ch5EndPointHigh()
	{
		Object o = getAttributeValue("ch5EndPointHigh");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch5EndPointHigh(Float value)
	{
		setAttributeValue("ch5EndPointHigh", value);
	}
	public float get_ch5EndPointHighValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch5EndPointHigh");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch5EndPointLow()
	{
		Object o = getAttributeValue("ch5EndPointLow");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch5EndPointLow(Float value)
	{
		setAttributeValue("ch5EndPointLow", value);
	}
	public float get_ch5EndPointLowValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch5EndPointLow");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch5EndPointMid()
	{
		Object o = getAttributeValue("ch5EndPointMid");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch5EndPointMid(Float value)
	{
		setAttributeValue("ch5EndPointMid", value);
	}
	public float get_ch5EndPointMidValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch5EndPointMid");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch5ServoReverse()
	{
		Object o = getAttributeValue("ch5ServoReverse");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch5ServoReverse(Float value)
	{
		setAttributeValue("ch5ServoReverse", value);
	}
	/**
	 * Returns 0.0f for the default, for null and for any non-Float value alike.
	 */
	public float get_ch5ServoReverseValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch5ServoReverse");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch5SubTrim()
	{
		Object o = getAttributeValue("ch5SubTrim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch5SubTrim(Float value)
	{
		setAttributeValue("ch5SubTrim", value);
	}
	public float get_ch5SubTrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch5SubTrim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_ch5Trim()
	{
		Object o = getAttributeValue("ch5Trim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_ch5Trim(Float value)
	{
		setAttributeValue("ch5Trim", value);
	}
	public float get_ch5TrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("ch5Trim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Boxed Integer getter where only an Integer passes. A Long, Short or Float stored under this
	 * key returns null rather than being converted.
	 */
	public Integer get_defaultMFKAssignment()
	{
		Object o = getAttributeValue("defaultMFKAssignment");
		if (o instanceof Integer)
		{
			return (Integer)o;
		}
		return null;
	}
	/**
	 * Setting null replaces the seeded 7, and the primitive getter then returns 0, not 7.
	 */
	public void set_defaultMFKAssignment(Integer value)
	{
		setAttributeValue("defaultMFKAssignment", value);
	}
	/**
	 * Returns 7 on a fresh object through the seeded default, and 0 when the value is null or not
	 * an Integer.
	 */
	public int get_defaultMFKAssignmentValue()
	{
		int intValue = 0;
		Object o = getAttributeValue("defaultMFKAssignment");
		if (o instanceof Integer)
		{
			intValue = ((Integer)o).intValue();
		}
		return intValue;
	}

	/**
	 * Stored as an Integer, not a Boolean. Unlike the flag attributes, no Integer-to-boolean rule
	 * applies here, so callers read the number.
	 */
	public Integer get_defaultMechBraking()
	{
		Object o = getAttributeValue("defaultMechBraking");
		if (o instanceof Integer)
		{
			return (Integer)o;
		}
		return null;
	}
	public void set_defaultMechBraking(Integer value)
	{
		setAttributeValue("defaultMechBraking", value);
	}
	public int get_defaultMechBrakingValue()
	{
		int intValue = 0;
		Object o = getAttributeValue("defaultMechBraking");
		if (o instanceof Integer)
		{
			intValue = ((Integer)o).intValue();
		}
		return intValue;
	}

	/**
	 * Float like the percent fields; it reads 0.0f both by default and as the fallback.
	 */
	public Float get_driveRatio1()
	{
		Object o = getAttributeValue("driveRatio1");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_driveRatio1(Float value)
	{
		setAttributeValue("driveRatio1", value);
	}
	public float get_driveRatio1Value()
	{
		float floatValue = 0;
		Object o = getAttributeValue("driveRatio1");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	public Float get_driveRatio2()
	{
		Object o = getAttributeValue("driveRatio2");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_driveRatio2(Float value)
	{
		setAttributeValue("driveRatio2", value);
	}
	public float get_driveRatio2Value()
	{
		float floatValue = 0;
		Object o = getAttributeValue("driveRatio2");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Returns the Integer as stored with no range check, so any int set through set_equationSet
	 * comes back unchanged.
	 */
	public Integer get_equationSet()
	{
		Object o = getAttributeValue("equationSet");
		if (o instanceof Integer)
		{
			return (Integer)o;
		}
		return null;
	}
	public void set_equationSet(Integer value)
	{
		setAttributeValue("equationSet", value);
	}
	public int get_equationSetValue()
	{
		int intValue = 0;
		Object o = getAttributeValue("equationSet");
		if (o instanceof Integer)
		{
			intValue = ((Integer)o).intValue();
		}
		return intValue;
	}

	/**
	 * Boolean getter that also accepts an Integer and maps any non-zero value to true. A stored
	 * Integer 2 gives TRUE and 0 gives FALSE, while null or any other type gives null.
	 */
	public Boolean get_hasCruiseControl()
	{
		Object o = getAttributeValue("hasCruiseControl");
		if (o instanceof Boolean)
		{
			return (Boolean)o;
		}
		if (o instanceof Integer)
		{
			// The comparison result is autoboxed to Boolean to match the return type.
			return (((Integer)o).intValue() != 0);
		}
		return null;
	}
	/**
	 * This setter stores only a Boolean or null. The Integer branch in the getters covers values
	 * placed in the map by other means.
	 */
	public void set_hasCruiseControl(Boolean value)
	{
		setAttributeValue("hasCruiseControl", value);
	}
	/**
	 * Primitive form: null and unknown types read as false, a Boolean is unboxed, and an Integer
	 * follows the same non-zero rule, so a stored Integer 1 returns true.
	 */
	public boolean get_hasCruiseControlValue()
	{
		boolean boolValue = false;
		Object o = getAttributeValue("hasCruiseControl");
		// Early return for null, giving false before any type check runs.
		if (o == null)
		{
			return boolValue;
		}
		if (o instanceof Boolean)
		{
			return ((Boolean)o).booleanValue();
		}
		if (o instanceof Integer)
		{
			return (((Integer)o).intValue() != 0);
		}
		return boolValue;
	}

	/**
	 * Seeded to 0, so the primitive getter cannot tell an unset value from a real 0.
	 */
	public Integer get_maxSpeed()
	{
		Object o = getAttributeValue("maxSpeed");
		if (o instanceof Integer)
		{
			return (Integer)o;
		}
		return null;
	}
	public void set_maxSpeed(Integer value)
	{
		setAttributeValue("maxSpeed", value);
	}
	public int get_maxSpeedValue()
	{
		int intValue = 0;
		Object o = getAttributeValue("maxSpeed");
		if (o instanceof Integer)
		{
			intValue = ((Integer)o).intValue();
		}
		return intValue;
	}

	/**
	 * Direct String cast like the other String getters; it is null until set, since the
	 * constructor seeds null.
	 */
	public String get_name()
	{
		return (String)getAttributeValue("name");
	}
	public void set_name(String value)
	{
		setAttributeValue("name", value);
	}

	/**
	 * Kept as a separate attribute from name. This class derives neither from the other, so
	 * setting name leaves nameEncoded unchanged.
	 */
	public String get_nameEncoded()
	{
		return (String)getAttributeValue("nameEncoded");
	}
	public void set_nameEncoded(String value)
	{
		setAttributeValue("nameEncoded", value);
	}

	public String get_overlayImagePath()
	{
		return (String)getAttributeValue("overlayImagePath");
	}
	public void set_overlayImagePath(String value)
	{
		setAttributeValue("overlayImagePath", value);
	}

	/**
	 * Stores a String, not a TLBattery; the related battery object is read through get_battery
	 * instead.
	 */
	public String get_partBattery()
	{
		return (String)getAttributeValue("partBattery");
	}
	public void set_partBattery(String value)
	{
		setAttributeValue("partBattery", value);
	}

	public String get_partDriveTire()
	{
		return (String)getAttributeValue("partDriveTire");
	}
	public void set_partDriveTire(String value)
	{
		setAttributeValue("partDriveTire", value);
	}

	/**
	 * String attribute separate from the ESC relationship read by get_ESC.
	 */
	public String get_partESC()
	{
		return (String)getAttributeValue("partESC");
	}
	public void set_partESC(String value)
	{
		setAttributeValue("partESC", value);
	}

	/**
	 * String attribute separate from the motor relationship read by get_motor.
	 */
	public String get_partMotor()
	{
		return (String)getAttributeValue("partMotor");
	}
	public void set_partMotor(String value)
	{
		setAttributeValue("partMotor", value);
	}

	public String get_partNumber()
	{
		return (String)getAttributeValue("partNumber");
	}
	public void set_partNumber(String value)
	{
		setAttributeValue("partNumber", value);
	}

	/**
	 * Integer read with the same instanceof rule; it returns null for any non-Integer value.
	 */
	public Integer get_productType()
	{
		Object o = getAttributeValue("productType");
		if (o instanceof Integer)
		{
			return (Integer)o;
		}
		return null;
	}
	public void set_productType(Integer value)
	{
		setAttributeValue("productType", value);
	}
	public int get_productTypeValue()
	{
		int intValue = 0;
		Object o = getAttributeValue("productType");
		if (o instanceof Integer)
		{
			intValue = ((Integer)o).intValue();
		}
		return intValue;
	}

	/**
	 * Float with a 0.0 default; a cleared value also reads 0.0f through the primitive getter.
	 */
	public Float get_stabilityPercent()
	{
		Object o = getAttributeValue("stabilityPercent");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_stabilityPercent(Float value)
	{
		setAttributeValue("stabilityPercent", value);
	}
	public float get_stabilityPercentValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("stabilityPercent");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Pinion and spur counts are separate Integer attributes. This class computes nothing from
	 * them or from driveRatio1 and driveRatio2.
	 */
	public Integer get_standardPinion()
	{
		Object o = getAttributeValue("standardPinion");
		if (o instanceof Integer)
		{
			return (Integer)o;
		}
		return null;
	}
	public void set_standardPinion(Integer value)
	{
		setAttributeValue("standardPinion", value);
	}
	public int get_standardPinionValue()
	{
		int intValue = 0;
		Object o = getAttributeValue("standardPinion");
		if (o instanceof Integer)
		{
			intValue = ((Integer)o).intValue();
		}
		return intValue;
	}

	/**
	 * Same Boolean-or-Integer rule as hasCruiseControl, but the seeded default is TRUE, so a fresh
	 * object returns TRUE here.
	 */
	public Boolean get_standardProduct()
	{
		Object o = getAttributeValue("standardProduct");
		if (o instanceof Boolean)
		{
			return (Boolean)o;
		}
		if (o instanceof Integer)
		{
			return (((Integer)o).intValue() != 0);
		}
		return null;
	}
	public void set_standardProduct(Boolean value)
	{
		setAttributeValue("standardProduct", value);
	}
	/**
	 * Returns true on a fresh object. After set_standardProduct(null) it returns false, because
	 * the fallback is false rather than the seeded default.
	 */
	public boolean get_standardProductValue()
	{
		boolean boolValue = false;
		Object o = getAttributeValue("standardProduct");
		if (o == null)
		{
			return boolValue;
		}
		if (o instanceof Boolean)
		{
			return ((Boolean)o).booleanValue();
		}
		if (o instanceof Integer)
		{
			return (((Integer)o).intValue() != 0);
		}
		return boolValue;
	}

	public Integer get_standardSpur()
	{
		Object o = getAttributeValue("standardSpur");
		if (o instanceof Integer)
		{
			return (Integer)o;
		}
		return null;
	}
	public void set_standardSpur(Integer value)
	{
		setAttributeValue("standardSpur", value);
	}
	public int get_standardSpurValue()
	{
		int intValue = 0;
		Object o = getAttributeValue("standardSpur");
		if (o instanceof Integer)
		{
			intValue = ((Integer)o).intValue();
		}
		return intValue;
	}

	public Float get_steeringPercent()
	{
		Object o = getAttributeValue("steeringPercent");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_steeringPercent(Float value)
	{
		setAttributeValue("steeringPercent", value);
	}
	public float get_steeringPercentValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("steeringPercent");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Float sensitivity, seeded to 0.0 like steeringPercent.
	 */
	public Float get_steeringSensitivity()
	{
		Object o = getAttributeValue("steeringSensitivity");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_steeringSensitivity(Float value)
	{
		setAttributeValue("steeringSensitivity", value);
	}
	public float get_steeringSensitivityValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("steeringSensitivity");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Seeded false. Integer values follow the non-zero rule, so a stored Integer 0 reads as FALSE
	 * and 1 as TRUE.
	 */
	public Boolean get_supportsESCUnlock()
	{
		Object o = getAttributeValue("supportsESCUnlock");
		if (o instanceof Boolean)
		{
			return (Boolean)o;
		}
		if (o instanceof Integer)
		{
			return (((Integer)o).intValue() != 0);
		}
		return null;
	}
	public void set_supportsESCUnlock(Boolean value)
	{
		setAttributeValue("supportsESCUnlock", value);
	}
	public boolean get_supportsESCUnlockValue()
	{
		boolean boolValue = false;
		Object o = getAttributeValue("supportsESCUnlock");
		if (o == null)
		{
			return boolValue;
		}
		if (o instanceof Boolean)
		{
			return ((Boolean)o).booleanValue();
		}
		if (o instanceof Integer)
		{
			return (((Integer)o).intValue() != 0);
		}
		return boolValue;
	}

	/**
	 * Float, seeded to 0.0; a wrongly typed value reads as null here and as 0.0f through the
	 * primitive getter.
	 */
	public Float get_throttleSensitivity()
	{
		Object o = getAttributeValue("throttleSensitivity");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_throttleSensitivity(Float value)
	{
		setAttributeValue("throttleSensitivity", value);
	}
	public float get_throttleSensitivityValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("throttleSensitivity");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * Kept apart from the per-channel trim keys; nothing here links throttleTrim to any chN trim
	 * value.
	 */
	public Float get_throttleTrim()
	{
		Object o = getAttributeValue("throttleTrim");
		if (o instanceof Float)
		{
			return (Float)o;
		}
		return null;
	}
	public void set_throttleTrim(Float value)
	{
		setAttributeValue("throttleTrim", value);
	}
	public float get_throttleTrimValue()
	{
		float floatValue = 0;
		Object o = getAttributeValue("throttleTrim");
		if (o instanceof Float)
		{
			floatValue = ((Float)o).floatValue();
		}
		return floatValue;
	}

	/**
	 * String attribute read with a direct cast and no parsing.
	 */
	public String get_version()
	{
		return (String)getAttributeValue("version");
	}
	public void set_version(String value)
	{
		setAttributeValue("version", value);
	}

	/**
	 * To-one read. It fetches the stored id array, returns null when there is none or it is empty,
	 * and otherwise resolves only element 0, ignoring any further ids. An id that resolves to a
	 * non-TLESC object raises ClassCastException at the cast.
	 */
	public TLESC get_ESC()
	{
		String[] targetIds = getRelationshipArray("ESC");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		return (TLESC) _managedContext.getManagedObjectWithId(targetIds[0]);
	}
	/**
	 * A null argument clears the link through unset_ESCObject instead of dereferencing value. A
	 * non-null value stores only its objectId, not the object.
	 */
	public void set_ESCObject(TLESC value)
	{
		if (value == null)
			unset_ESCObject();
		else
			setRelationship("ESC", value.objectId);
	}
	/**
	 * Passes null as the target id, whereas the to-many removers pass the specific object's id.
	 */
	public void unset_ESCObject()
	{
		removeRelationship("ESC", null);
	}

	/**
	 * Same to-one pattern as get_ESC, keyed on battery; this object link is separate from the
	 * partBattery string.
	 */
	public TLBattery get_battery()
	{
		String[] targetIds = getRelationshipArray("battery");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		return (TLBattery) _managedContext.getManagedObjectWithId(targetIds[0]);
	}
	/**
	 * Null clears the link; otherwise only the battery's objectId is recorded.
	 */
	public void set_batteryObject(TLBattery value)
	{
		if (value == null)
			unset_batteryObject();
		else
			setRelationship("battery", value.objectId);
	}
	public void unset_batteryObject()
	{
		removeRelationship("battery", null);
	}

	/**
	 * To-many read that returns null, not an empty array, when no ids are stored. Ids the context
	 * resolves to null are skipped: three stored ids with one unresolved give an array of two, and
	 * if none resolve the result is an empty array rather than null.
	 */
	public TLModelCategory[] get_categories()
	{
		String[] targetIds =  getRelationshipArray("categories");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		// Collects into a list first, because the final length is known only after unresolved ids
		// are dropped.
		ArrayList<TLModelCategory> targetObjects = new ArrayList<TLModelCategory>();
		for (String targetId : targetIds)
		{
			TLModelCategory targetObject = 
				(TLModelCategory) _managedContext.getManagedObjectWithId(targetId);
			if (targetObject != null)
			{
				targetObjects.add(targetObject);
			}
		}
		// The zero-length array only supplies the element type; toArray allocates one of the right
		// size.
		return targetObjects.toArray(new TLModelCategory[0]);
	}
	/**
	 * Counts stored ids, not resolved objects, so the result can exceed get_categories().length.
	 * It returns 0 when no ids are stored, where get_categories returns null.
	 */
	public int get_categoriesCount()
	{
		String[] targetIds =  getRelationshipArray("categories");
		if (targetIds == null)
		{
			return 0;
		}
		return targetIds.length;
	}
	/**
	 * Reads value.objectId without a null check, so passing null throws NullPointerException,
	 * unlike set_ESCObject, which treats null as a clear.
	 */
	public void add_categoriesObject(TLModelCategory value)
	{
		addRelationship("categories", value.objectId);
	}
	/**
	 * Removes by the given object's id; null is not handled here either.
	 */
	public void remove_categoriesObject(TLModelCategory value)
	{
		removeRelationship("categories", value.objectId);
	}

	/**
	 * Same to-many pattern as get_categories for the channels key. These channel setups are
	 * related objects, distinct from the chN attributes seeded in the constructor.
	 */
	public TLChannelSetup[] get_channels()
	{
		String[] targetIds =  getRelationshipArray("channels");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		ArrayList<TLChannelSetup> targetObjects = new ArrayList<TLChannelSetup>();
		for (String targetId : targetIds)
		{
			TLChannelSetup targetObject = 
				(TLChannelSetup) _managedContext.getManagedObjectWithId(targetId);
			if (targetObject != null)
			{
				targetObjects.add(targetObject);
			}
		}
		return targetObjects.toArray(new TLChannelSetup[0]);
	}
	/**
	 * Stored id count; it may be larger than the array from get_channels when some ids do not
	 * resolve.
	 */
	public int get_channelsCount()
	{
		String[] targetIds =  getRelationshipArray("channels");
		if (targetIds == null)
		{
			return 0;
		}
		return targetIds.length;
	}
	/**
	 * Needs a non-null setup, since its objectId is read directly.
	 */
	public void add_channelsObject(TLChannelSetup value)
	{
		addRelationship("channels", value.objectId);
	}
	public void remove_channelsObject(TLChannelSetup value)
	{
		removeRelationship("channels", value.objectId);
	}

	/**
	 * To-many read of dashboards: null when none are stored, with unresolved ids dropped.
	 */
	public TLDashboard[] get_dashboards()
	{
		String[] targetIds =  getRelationshipArray("dashboards");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		ArrayList<TLDashboard> targetObjects = new ArrayList<TLDashboard>();
		for (String targetId : targetIds)
		{
			TLDashboard targetObject = 
				(TLDashboard) _managedContext.getManagedObjectWithId(targetId);
			if (targetObject != null)
			{
				targetObjects.add(targetObject);
			}
		}
		return targetObjects.toArray(new TLDashboard[0]);
	}
	/**
	 * Returns 0 for a missing id array and otherwise the raw id count.
	 */
	public int get_dashboardsCount()
	{
		String[] targetIds =  getRelationshipArray("dashboards");
		if (targetIds == null)
		{
			return 0;
		}
		return targetIds.length;
	}
	public void add_dashboardsObject(TLDashboard value)
	{
		addRelationship("dashboards", value.objectId);
	}
	public void remove_dashboardsObject(TLDashboard value)
	{
		removeRelationship("dashboards", value.objectId);
	}

	/**
	 * To-one read like get_ESC; only the first stored id is used.
	 */
	public TLTire get_driveTire()
	{
		String[] targetIds = getRelationshipArray("driveTire");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		return (TLTire) _managedContext.getManagedObjectWithId(targetIds[0]);
	}
	/**
	 * Null clears the link through unset_driveTireObject; otherwise the tire's objectId is stored.
	 */
	public void set_driveTireObject(TLTire value)
	{
		if (value == null)
			unset_driveTireObject();
		else
			setRelationship("driveTire", value.objectId);
	}
	public void unset_driveTireObject()
	{
		removeRelationship("driveTire", null);
	}

	/**
	 * To-one read of the motor link; an empty or missing id array gives null.
	 */
	public TLMotor get_motor()
	{
		String[] targetIds = getRelationshipArray("motor");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		return (TLMotor) _managedContext.getManagedObjectWithId(targetIds[0]);
	}
	/**
	 * Same null-means-clear rule as the other to-one setters.
	 */
	public void set_motorObject(TLMotor value)
	{
		if (value == null)
			unset_motorObject();
		else
			setRelationship("motor", value.objectId);
	}
	public void unset_motorObject()
	{
		removeRelationship("motor", null);
	}

	/**
	 * To-many read: null for no ids, and ids that do not resolve are left out of the array.
	 */
	public TLSensorInstance[] get_sensorInstances()
	{
		String[] targetIds =  getRelationshipArray("sensorInstances");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		ArrayList<TLSensorInstance> targetObjects = new ArrayList<TLSensorInstance>();
		for (String targetId : targetIds)
		{
			TLSensorInstance targetObject = 
				(TLSensorInstance) _managedContext.getManagedObjectWithId(targetId);
			if (targetObject != null)
			{
				targetObjects.add(targetObject);
			}
		}
		return targetObjects.toArray(new TLSensorInstance[0]);
	}
	/**
	 * Counts raw ids, so it can differ from the resolved array length.
	 */
	public int get_sensorInstancesCount()
	{
		String[] targetIds =  getRelationshipArray("sensorInstances");
		if (targetIds == null)
		{
			return 0;
		}
		return targetIds.length;
	}
	/**
	 * Dereferences value, so null is not accepted.
	 */
	public void add_sensorInstancesObject(TLSensorInstance value)
	{
		addRelationship("sensorInstances", value.objectId);
	}
	public void remove_sensorInstancesObject(TLSensorInstance value)
	{
		removeRelationship("sensorInstances", value.objectId);
	}

	/**
	 * To-many read of linked vehicles, following the same null-for-empty and skip-unresolved rules
	 * as get_categories.
	 */
	public TLVehicle[] get_vehicles()
	{
		String[] targetIds =  getRelationshipArray("vehicles");
		if (targetIds == null || targetIds.length == 0)
		{
			return null;
		}
		ArrayList<TLVehicle> targetObjects = new ArrayList<TLVehicle>();
		for (String targetId : targetIds)
		{
			TLVehicle targetObject = 
				(TLVehicle) _managedContext.getManagedObjectWithId(targetId);
			if (targetObject != null)
			{
				targetObjects.add(targetObject);
			}
		}
		return targetObjects.toArray(new TLVehicle[0]);
	}
	/**
	 * Raw id count for the vehicles key; 0 when no array is stored.
	 */
	public int get_vehiclesCount()
	{
		String[] targetIds =  getRelationshipArray("vehicles");
		if (targetIds == null)
		{
			return 0;
		}
		return targetIds.length;
	}
	/**
	 * Adds the vehicle's objectId; a null argument throws NullPointerException.
	 */
	public void add_vehiclesObject(TLVehicle value)
	{
		addRelationship("vehicles", value.objectId);
	}
	/**
	 * Removes by the vehicle's objectId; like the other removers, it needs a non-null argument.
	 */
	public void remove_vehiclesObject(TLVehicle value)
	{
		removeRelationship("vehicles", value.objectId);
	}

}
