/*
 * Immutable filter condition naming an attribute, one of seven comparisons, and the value to
 * compare against; the fields are public and final, and the constructor does no checking.
 */
package com.garmevel.traxxaslink.traxxasdb;

public class Predicate {
    public enum Condition {
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        GREATER_THAN,
        LESS_THAN_EQUALS,
        GREATER_THAN_EQUALS,
        CONTAINS
    }

    final public String attribute;
    final public Condition condition;
    final public Object value;

    public Predicate(String attribute, Condition condition, Object value) {
        this.attribute = attribute;
        this.condition = condition;
        this.value = value;
    }

}
