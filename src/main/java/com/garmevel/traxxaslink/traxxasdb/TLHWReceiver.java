/*
 * Keeps hardware receiver records in the shared context, looked up by GUID and created when
 * missing.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLHWReceiver;

public class TLHWReceiver extends _TLHWReceiver {
	public TLHWReceiver(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * A known receiver has firstTimeConnected set to false, and an unknown GUID inserts a new
	 * receiver that carries it. A null or empty GUID returns null without touching the store.
	 */
	public static TLHWReceiver receiverForGUID(String guid) {
		if (guid == null || guid.isEmpty()) {
			return null;
		}

		Predicate guidPredicate = new Predicate("guid", Predicate.Condition.EQUAL, guid);
		TLHWReceiver receiver = (TLHWReceiver)ManagedObjectContext.sharedContext.fetchEntity("TLHWReceiver", new Predicate[]{guidPredicate});
		if (receiver != null) {
			receiver.set_firstTimeConnected(false);
		} else {
			receiver = (TLHWReceiver)ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLHWReceiver");
			if (receiver != null) {
				receiver.set_guid(guid);
			}
		}

		return receiver;
	}
}
