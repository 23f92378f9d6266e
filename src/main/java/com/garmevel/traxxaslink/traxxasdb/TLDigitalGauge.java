/*
 * Digital gauge entity that only passes its identifier and owning context to the generated base.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLDigitalGauge;

public class TLDigitalGauge extends _TLDigitalGauge {
	public TLDigitalGauge(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}
}
