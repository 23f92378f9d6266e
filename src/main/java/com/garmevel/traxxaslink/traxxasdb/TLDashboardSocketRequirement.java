/*
 * Entity class for dashboard socket requirements; it only passes its identifier and context to the
 * generated base class.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLDashboardSocketRequirement;

public class TLDashboardSocketRequirement extends _TLDashboardSocketRequirement {
	public TLDashboardSocketRequirement(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}
}
