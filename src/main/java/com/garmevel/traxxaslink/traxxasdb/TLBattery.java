/*
 * Battery entity with a static helper that fetches every TLBattery from the default context,
 * sorted by name and then numCells, and returns them with names containing "LIPO" moved after all
 * the others.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLBattery;

import java.util.ArrayList;

public class TLBattery extends _TLBattery {

    public TLBattery(String id, ManagedObjectContext moc) {
        super(id, moc);
    }

    /**
     * Each group keeps the fetch order, so [Alpha, LIPO 2S, Beta] becomes [Alpha, Beta, LIPO 2S].
     * The match is case-sensitive, so "LiPo" stays in the first group. Fetch results that are not
     * TLBattery are skipped.
     */
    public static TLBattery[] allBatteries() {
        Sort nameSort = new Sort("name");
        Sort numCellsSort = new Sort("numCells");
        ManagedObject[] dbArray = ManagedObjectContext.defaultContext.fetchEntities("TLBattery", new Sort[]{nameSort, numCellsSort});

        ArrayList<TLBattery> dbList = new ArrayList<>();
        ArrayList<TLBattery> dbListPreset = new ArrayList<>(); // LIPO batteries, listed after the others
        for (ManagedObject dbObject : dbArray) {
            if (!(dbObject instanceof TLBattery)) continue;

            TLBattery battery = (TLBattery) dbObject;
            if (battery.get_name().contains("LIPO")) {
                dbListPreset.add(battery);
            } else {
                dbList.add(battery);
            }
        }

        ArrayList<TLBattery> dbCombinedList = new ArrayList<>(dbList.size() + dbListPreset.size());
        dbCombinedList.addAll(dbList);
        dbCombinedList.addAll(dbListPreset);
        return dbCombinedList.toArray(new TLBattery[dbCombinedList.size()]);
    }
}
