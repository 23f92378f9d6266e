/*
 * Reads tire records from defaultContext, either one tire by part number or the full list sorted
 * by name.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLTire;

import java.util.ArrayList;

public class TLTire extends _TLTire {

    public TLTire(String entityId, ManagedObjectContext ctx) {
        super(entityId, ctx);
    }

    public static TLTire objectWithPartNumber(String partNumber) {
        Predicate partNumberPred = new Predicate("partNumber", Predicate.Condition.EQUAL, partNumber);
        return (TLTire) ManagedObjectContext.defaultContext.fetchEntity("TLTire", new Predicate[]{partNumberPred});
    }

    public static TLTire[] allTires() {
        Sort nameSort = new Sort("name");
        // The fetch is sorted by name, and the loop only narrows each ManagedObject to TLTire, so
        // the returned array keeps that name order.
        ManagedObject[] objects = ManagedObjectContext.defaultContext.fetchEntities("TLTire", new Sort[]{nameSort});
        ArrayList<TLTire> tires = new ArrayList<>(objects.length);
        for (ManagedObject obj : objects) {
            tires.add((TLTire) obj);
        }
        return tires.toArray(new TLTire[tires.size()]);
    }
}
