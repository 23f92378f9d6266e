/*
 * G-force gauge entity that only passes its identifier and owning context to the generated base.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLGForceGauge;

public class TLGForceGauge extends _TLGForceGauge {
	public TLGForceGauge(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}
}
