/*
 * Concrete analog color gauge entity; it adds only a constructor that passes the id and context to
 * _TLAnalogColorGauge.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLAnalogColorGauge;

public class TLAnalogColorGauge extends _TLAnalogColorGauge {

    public TLAnalogColorGauge(String id, ManagedObjectContext moc) {
        super(id, moc);
    }
}
