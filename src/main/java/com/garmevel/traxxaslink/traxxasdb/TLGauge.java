/*
 * Reads gauge definitions from the default context. One query filters by type name; the other
 * finds a single gauge by name and returns a clone made in the shared context.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLGauge;

import java.util.ArrayList;
import java.util.List;

public class TLGauge extends _TLGauge {
	public TLGauge(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * Returns every gauge whose typeName equals the argument, in the order the fetch gives.
	 */
	public static TLGauge[] gaugesWithType(String type) {
		Predicate predicate = new Predicate("typeName", Predicate.Condition.EQUAL, type);
		ManagedObject[] gauges = ManagedObjectContext.defaultContext.fetchEntities("TLGauge", new Predicate[]{predicate});
		List<TLGauge> gaugesList = new ArrayList<>(gauges.length);
		for (ManagedObject gauge : gauges) {
			gaugesList.add((TLGauge) gauge);
		}

		return gaugesList.toArray(new TLGauge[gaugesList.size()]);
	}

	public static TLGauge gaugeWithName(String name) {
		Predicate predicate = new Predicate("name", Predicate.Condition.EQUAL, name);
		TLGauge tldg = (TLGauge) ManagedObjectContext.defaultContext.fetchEntity("TLGauge", new Predicate[]{predicate});
		if (tldg != null) {
			// The caller gets the result of sharedContext.cloneObject rather than the object
			// fetched from the default context.
			return (TLGauge) ManagedObjectContext.sharedContext.cloneObject(tldg);
		} else {
			return null;
		}

	}
}
