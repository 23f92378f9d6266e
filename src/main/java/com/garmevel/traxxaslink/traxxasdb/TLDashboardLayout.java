/*
 * Adds nothing to its generated base class beyond a constructor that forwards the entity name and
 * context.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLDashboardLayout;

public class TLDashboardLayout extends _TLDashboardLayout {
    public TLDashboardLayout(String entityName, ManagedObjectContext context) {
        super(entityName, context);
    }
}
