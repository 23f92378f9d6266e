/*
 * Handles gauge instances placed at dashboard positions, all kept in the shared context. Callers
 * can create a new instance or fetch every instance. They can also find one by position, either in
 * an array they already hold or by fetching all instances again.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLGaugeInstance;

import java.util.ArrayList;
import java.util.List;

public class TLGaugeInstance extends _TLGaugeInstance {
	public TLGaugeInstance(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * The first instance with a matching position wins; a null array or no match returns null.
	 */
	public static TLGaugeInstance gaugeInstanceForPosition(int position, TLGaugeInstance[] gaugeInstances) {
		if (gaugeInstances == null) {
			return null;
		}
		for (TLGaugeInstance instance : gaugeInstances) {
			if (instance.get_position() == position) {
				return instance;
			}
		}
		return null;
	}

	public static TLGaugeInstance gaugeInstance() {
		// Inserts a new, empty instance into the shared context.
		return (TLGaugeInstance)ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLGaugeInstance");
	}

	public static TLGaugeInstance[] allInstances() {
		ManagedObject[] dbInstances = ManagedObjectContext.sharedContext.fetchEntities("TLGaugeInstance", null, null);

		List<TLGaugeInstance> instances = new ArrayList<>(dbInstances.length);
		for (ManagedObject mngObj : dbInstances) {
			instances.add((TLGaugeInstance) mngObj);
		}

		return instances.toArray(new TLGaugeInstance[instances.size()]);
	}

	/**
	 * Fetches every instance again on each call and returns the first at the given position, or
	 * null.
	 */
	public static TLGaugeInstance objectWithPosition(int position) {
		for (TLGaugeInstance instance: TLGaugeInstance.allInstances()) {
			if (instance.get_position() == position) {
				return instance;
			}
		}

		return null;
	}
}
