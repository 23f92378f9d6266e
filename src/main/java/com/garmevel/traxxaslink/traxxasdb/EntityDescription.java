/*
 * Declares entity-metadata queries (attribute, relationship, subentity and superentity names, and
 * kind checks) plus creation of an object by entity name. As written, every method returns null,
 * or false for isKindOfEntity, so any caller has to cope with those results.
 */
package com.garmevel.traxxaslink.traxxasdb;

public class EntityDescription {

    public static ManagedObject insertNewObjectForEntityForName(String name, ManagedObjectContext objectContext) {
        return null;
    }

    public static EntityDescription entityForName(String name, ManagedObjectContext objectContext) {
        return null;
    }

    public String[] attributeNames() {
        return null;
    }

    public String[] relationshipNames() {
        return null;
    }

    public EntityDescription[] subentities() {
        return null;
    }

    public String[] subentityNames() {
        return null;
    }

    public EntityDescription superentity() {
        return null;
    }

    public String superentityName() {
        return null;
    }

    public boolean isKindOfEntity(EntityDescription entityDescription) {
        return false;
    }
}
