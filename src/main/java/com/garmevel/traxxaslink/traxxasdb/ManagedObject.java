/*
 * Keeps one database record in memory: attributes in a name-to-value map, and relationships in a
 * map from relationship name to an array of object ids. Relationship edits are two-sided.
 * addRelationship and removeRelationship look up the other object through the owning context and
 * mirror the change under the inverse name. They use the default context's model to find inverse
 * names and to tell whether a relationship is to-many. Attribute and relationship edits raise
 * change flags that, together with the inserted and deletion flags, drive hasChanges, and delete
 * hands the object to its context.
 */
package com.garmevel.traxxaslink.traxxasdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ManagedObject {
    /**
     * Simple name of the runtime subclass, so log lines from a TLChannelSetup carry that name
     * rather than ManagedObject.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Being static, this is hidden rather than overridden by a subclass constant of the same name;
     * getEntityName ignores it and uses the runtime class instead.
     */
    public static final String entityName = "ManagedObject";

    public final String objectId;
    protected final ManagedObjectContext _managedContext;
    /**
     * delete returns at once when isDeleted is set; markedForDeletion and isInserted each make
     * hasChanges true.
     */
    public boolean isInserted, isDeleted, markedForDeletion;
    private boolean _hasAttributeChanges, _hasRelationshipChanges;

    public ManagedObject(String objectId, ManagedObjectContext moc) {
        this.objectId = objectId;
        _managedContext = moc;
        this.isInserted = false;
        this.isDeleted = false;
        this.markedForDeletion = false;
        _hasAttributeChanges = false;
        _hasRelationshipChanges = false;
        attributeMap = new HashMap<>();
        relationshipMap = new HashMap<>();
    }

    /**
     * Attribute values keyed by attribute name; any value type is accepted, and getAttributeValue
     * returns null both for a stored null and for a missing name.
     */
    final public HashMap<String, Object> attributeMap;

    /**
     * Related object ids keyed by relationship name; after addRelationship a to-one name holds at
     * most one id, and removals leave an empty array under the key rather than deleting it.
     */
    final public HashMap<String, String[]> relationshipMap;

    @SuppressWarnings("unchecked")
    public String getEntityName() {
        // Runtime class name, e.g. "TLBattery" for a TLBattery, which is also the entity name
        // handed to the default context for inverse and to-many lookups.
        return getClass().getSimpleName();
    }

    public void setAttributeValue(String attributeName, Object attributeValue) {
        // The flag is raised even when the new value equals the old one.
        _hasAttributeChanges = true;
        attributeMap.put(attributeName, attributeValue);
    }


    public Object getAttributeValue(String attributeName) {
        return attributeMap.get(attributeName);
    }

    @SuppressWarnings("unchecked")
    public String[] getAttributeNames() {
        // Array order follows HashMap iteration, which has no defined order.
        String[] attributeNames = new String[attributeMap.size()];
        return attributeMap.keySet().toArray(attributeNames);
    }

    public String[] getRelationshipNames() {
        String[] relationshipNames = new String[relationshipMap.size()];
        return relationshipMap.keySet().toArray(relationshipNames);
    }

    public String[] getRelationshipArray(String relationshipName) {
        // Null comes back both for a null or empty name and for a name with no entry.
        if (null == relationshipName || relationshipName.isEmpty()) return null;

        return relationshipMap.get(relationshipName);
    }

    /**
     * Updates only this object's map: it copies the stored array into a list, appends objectId
     * unless it is already present, and stores a fresh array. Adding "A" to ["A","B"] keeps
     * ["A","B"] but still sets the relationship-changed flag. Null or empty ids are ignored.
     */
    private void addRelationshipOneSide(String relationshipName, String objectId) {
        if (null != objectId && !objectId.isEmpty()) {
            String[] rValue = relationshipMap.get(relationshipName);
            if (null == rValue) rValue = new String[0];
            ArrayList<String> valueArray = new ArrayList<>(Arrays.asList(rValue));
            if (!valueArray.contains(objectId))
                valueArray.add(objectId);
            String[] value = new String[valueArray.size()];
            value = valueArray.toArray(value);

            relationshipMap.put(relationshipName, value);
            _hasRelationshipChanges = true;
        }
    }

    /**
     * Links this object to objectId under relationshipName, and the other object back under the
     * inverse name. Order matters: to-one slots on both sides are emptied first through
     * removeRelationship, so each old partner also loses its back-reference. Example: with
     * X.owner=[A], addRelationship("owner","B") makes A lose X and clears B's to-one inverse; then
     * X.owner=[B] and B's inverse gains X.
     */
    public void addRelationship(String relationshipName, String objectId) {
        if (null == relationshipName || relationshipName.isEmpty() || null == objectId || objectId.isEmpty()) return;

        // If this is not a to-many relationship, remove any existing one to make room for the new one.
        if (!tooManyRelationshipName(relationshipName)) removeRelationship(relationshipName, null);

        // If objectId is not found in the context, or the model gives no inverse name, only this
        // side is written.
        ManagedObject inverseObject = _managedContext.getManagedObjectWithId(objectId);
        String inverseRelationshipName = inverseForRelationshipName(relationshipName);
        boolean shouldUpdateInverseObject = (null != inverseObject && null != inverseRelationshipName && !inverseRelationshipName.isEmpty());
        if (shouldUpdateInverseObject && !inverseObject.tooManyRelationshipName(inverseRelationshipName))
            inverseObject.removeRelationship(inverseRelationshipName, null);

        addRelationshipOneSide(relationshipName, objectId);

        if (shouldUpdateInverseObject) {
            inverseObject.addRelationshipOneSide(inverseRelationshipName, this.objectId);
        }
    }

    public void setRelationship(String relationshipName, String objectId) {
        // Clears every id under the name first, even for a to-many relationship, so the result
        // holds only objectId. With a null or empty objectId, addRelationship returns early and
        // the call only clears.
        this.removeRelationship(relationshipName, null);
        this.addRelationship(relationshipName, objectId);
    }

    /**
     * Mirror of addRelationshipOneSide: removes objectId from this object's array only. It stores
     * an empty array, without removing the key, when no ids remain or the name was absent. It sets
     * the change flag even if the id was not there.
     */
    private void removeRelationshipOneSide(String relationshipName, String objectId) {
        if (null != objectId && !objectId.isEmpty()) {
            String[] rValue = relationshipMap.get(relationshipName);
            if (null == rValue) rValue = new String[0];
            ArrayList<String> valueArray = new ArrayList<>(Arrays.asList(rValue));
            valueArray.remove(objectId);
            String[] value = new String[valueArray.size()];
            value = valueArray.toArray(value);

            relationshipMap.put(relationshipName, value);
            _hasRelationshipChanges = true;
        }
    }

    public void removeRelationship(String relationshipName, String objectId) {
        if (null == relationshipName || relationshipName.isEmpty()) return;

        ArrayList<String> objectIdsToUnrelate = new ArrayList<>();
        // If Not specified, then remove all relationships of this name
        if (null == objectId) {
            String[] objectIds = relationshipMap.get(relationshipName);
            if (null != objectIds)
                objectIdsToUnrelate.addAll(Arrays.asList(objectIds)); // objectIdsToUnrelate & objectIds will be separate Objects
        } else { // Specific objectId removal
            objectIdsToUnrelate.add(objectId);
        }

        // Each id is first removed from this side. Then the other object, when the context knows
        // it and an inverse name exists, drops this object's id from its inverse array.
        for (String dObjectId : objectIdsToUnrelate) {
            removeRelationshipOneSide(relationshipName, dObjectId);
            ManagedObject inverseObject = _managedContext.getManagedObjectWithId(dObjectId);
            if (null == inverseObject) continue;

            String inverseRelationshipName = inverseForRelationshipName(relationshipName);
            boolean canUpdateInverseObject = (null != inverseRelationshipName && !inverseRelationshipName.isEmpty());
            if (canUpdateInverseObject) inverseObject.removeRelationshipOneSide(inverseRelationshipName, this.objectId);
        }
    }

    public boolean hasChanges() {
        // True for unsaved inserts and pending deletions even when no attribute or relationship
        // was edited.
        return _hasAttributeChanges || _hasRelationshipChanges || isInserted || markedForDeletion;
    }

    public boolean hasAttributeChanges() {
        return _hasAttributeChanges;
    }

    public boolean hasRelationshipChanges() {
        return _hasRelationshipChanges;
    }

    /**
     * Nothing in this class clears the change flags, so these setters are the way callers reset
     * them.
     */
    public void setHasAttributeChanges(boolean hasChanges) {
        _hasAttributeChanges = hasChanges;
    }

    public void setHasRelationshipChanges(boolean hasChanges) {
        _hasRelationshipChanges = hasChanges;
    }

    /// Marks this object for deletion and hands it to the context for removal.
    public void delete() {
        // Returning early keeps an already-deleted object from being handed to the context again.
        if (isDeleted) return;
        markedForDeletion = true;
        _managedContext.deleteObject(this);
    }

    public ManagedObjectContext getManagedObjectContext() {
        return _managedContext;
    }

    public String inverseForRelationshipName(String relationshipName) {
        // Metadata comes from ManagedObjectContext.defaultContext, not from this object's own
        // context, keyed by the runtime class name.
        return ManagedObjectContext.defaultContext.inverseForRelationshipName(relationshipName, getClass().getSimpleName());
    }

    /**
     * True when relationshipName is to-many for this class; addRelationship empties a slot first
     * only when this is false.
     */
    public boolean tooManyRelationshipName(String relationshipName) {
        return ManagedObjectContext.defaultContext.tooManyRelationshipName(relationshipName, getClass().getSimpleName());
    }
}
