/*
 * Dashboard socket entity with a lookup that finds a socket by position in an array the caller
 * supplies.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLDashboardSocket;

public class TLDashboardSocket extends _TLDashboardSocket {
	public TLDashboardSocket(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * Returns the first socket whose position matches; a null array or no match gives null.
	 */
	public static TLDashboardSocket socketForPosition(int position, TLDashboardSocket[] sockets) {
		if (sockets == null) {
			return null;
		}

		for (TLDashboardSocket socket : sockets) {
			if (socket.get_position() == position) {
				return socket;
			}
		}

		return null;
	}
}
