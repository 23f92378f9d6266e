/*
 * Inclinometer gauge entity that only passes its identifier and owning context to the generated
 * base.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLInclinometerGauge;

public class TLInclinometerGauge extends _TLInclinometerGauge {
	public TLInclinometerGauge(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}
}
