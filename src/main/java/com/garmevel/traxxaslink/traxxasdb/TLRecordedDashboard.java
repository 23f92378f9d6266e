/*
 * Recorded dashboard entity that only passes its identifier and owning context to the generated
 * base.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLRecordedDashboard;

public class TLRecordedDashboard extends _TLRecordedDashboard {
	public TLRecordedDashboard(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}
}
