/*
 * Concrete analog gauge entity whose constructor just forwards the id and context to
 * _TLAnalogGauge.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLAnalogGauge;

public class TLAnalogGauge extends _TLAnalogGauge {

    public TLAnalogGauge(String id, ManagedObjectContext moc) {
        super(id, moc);
    }

}
