/*
 * Concrete entity whose constructor only forwards the id and context to _TLDBInfo.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLDBInfo;

public class TLDBInfo extends _TLDBInfo {

    public TLDBInfo(String id, ManagedObjectContext moc) {
        super(id, moc);
    }
}
