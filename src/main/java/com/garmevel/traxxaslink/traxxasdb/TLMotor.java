/*
 * Holds motor entities, with a helper that returns every stored motor from the default context,
 * sorted by name, as a typed array.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLMotor;

import java.util.ArrayList;
import java.util.List;

public class TLMotor extends _TLMotor {
	public TLMotor(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * Each fetched object is cast to TLMotor; an empty store gives an empty array.
	 */
	public static TLMotor[] allMotors() {
		Sort sortByName = new Sort("name");
		ManagedObject[] dbMotors = ManagedObjectContext.defaultContext.fetchEntities("TLMotor", new Sort[]{sortByName});
		List<TLMotor> motors = new ArrayList<>(dbMotors.length);
		for (ManagedObject mngObj : dbMotors) {
			motors.add((TLMotor) mngObj);
		}

		return motors.toArray(new TLMotor[motors.size()]);
	}

}
