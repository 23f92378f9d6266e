/*
 * Holds ESC entities, with a helper that fetches every stored ESC from the default context, sorted
 * by name, and returns them as a typed array.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLESC;

import java.util.ArrayList;
import java.util.List;

public class TLESC extends _TLESC {
	public TLESC(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * Each fetched object is cast to TLESC; an empty store gives an empty array.
	 */
	public static TLESC[] allESCs() {
		Sort sortByName = new Sort("name");
		ManagedObject[] dbESCs = ManagedObjectContext.defaultContext.fetchEntities("TLESC", new Sort[]{sortByName});
		List<TLESC> escs = new ArrayList<>(dbESCs.length);
		for (ManagedObject mngObj : dbESCs) {
			escs.add((TLESC) mngObj);
		}

		return escs.toArray(new TLESC[escs.size()]);
	}
}
