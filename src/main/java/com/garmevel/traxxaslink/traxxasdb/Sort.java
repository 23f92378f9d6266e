/*
 * Immutable sort key made of an attribute name and a direction; the one-argument constructor
 * defaults to ascending, as TLBattery.allBatteries uses for name and then numCells.
 */
package com.garmevel.traxxaslink.traxxasdb;

public class Sort {
    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    final public String attribute;
    final public SortOrder sortOrder;

    public Sort(String attribute, SortOrder sortOrder) {
        this.attribute = attribute;
        this.sortOrder = sortOrder;
    }

    public Sort(String attribute) {
        this(attribute, SortOrder.ASCENDING);
    }
}
