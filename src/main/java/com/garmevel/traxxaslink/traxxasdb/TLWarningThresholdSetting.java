/*
 * Adds only a factory to the generated base, which inserts a new TLWarningThresholdSetting into
 * sharedContext and returns it cast to this type.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLWarningThresholdSetting;

public class TLWarningThresholdSetting extends _TLWarningThresholdSetting {

    public TLWarningThresholdSetting(String entityId, ManagedObjectContext ctx) {
        super(entityId, ctx);
    }

    public static TLWarningThresholdSetting warningThresholdSetting() {
        return (TLWarningThresholdSetting) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLWarningThresholdSetting");
    }
}
