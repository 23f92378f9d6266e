/*
 * Maps rows of a SQLite database onto ManagedObject instances, loading them on demand, tracking
 * their changes in memory and writing them back. initialize reads the object table (object id to
 * entity name) and the entity table (a JSON description per entity), and it must run once database
 * is set. getManagedObjectWithId then builds each object by reflection from a class named after
 * its entity, reads it from the table of the same name and caches it in an active-object map.
 * Fetches first run SQL to pull matching ids into that cache, then filter and sort the whole cache
 * in memory, so uncommitted objects are included. commitChanges writes every changed cached object
 * inside one transaction on a single background thread, through commitObject, which also keeps the
 * relationship_lookup link table. Cloning creates new objects in this context and can follow
 * relationships recursively.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagedObjectContext {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Number of objects created by the current top-level cloneObject walk. The one-argument
     * cloneObject resets it, and so does the end of each top-level clone after it is logged.
     */
    private int _cloneCount;
    /**
     * Start time of the top-level clone, set when cloneObject is called with a null map.
     */
    private long _startTime;

    /**
     * How cloneObject treats relationships. CLONE_RELATIONSHIPS recursively clones the related
     * objects and points the clone at the copies. COPY_RELATIONSHIPS gives the clone the same
     * related ids as the source.
     */
    public enum CloneOption{
        CLONE_RELATIONSHIPS,
        COPY_RELATIONSHIPS
    }

    /**
     * Must be assigned before initialize. Initialization, object loading, fetches and commits
     * check it and return early with null, false or no effect while it is null.
     */
    public SQLiteDatabase database = null;
    /**
     * Cache of in-memory objects keyed by object id. It holds objects loaded from the database and
     * objects inserted but not yet committed. Fetch results, hasChanges and commitChanges all work
     * from this map, and each id maps to one instance, so repeated lookups return the same object.
     */
    private final HashMap<String, ManagedObject> _activeObjectMap = new HashMap<>();
    /**
     * Object id to entity name. initialize fills it from the object table and each load adds to
     * it. getManagedObjectWithId uses it to know which class and table to load an id from.
     */
    private final HashMap<String, String> _objectIdMap = new HashMap<>();
    /**
     * Each map has its own lock. The two locks are taken one after the other, never nested.
     */
    private final ReentrantLock _activeObjectMapLock = new ReentrantLock();
    private final ReentrantLock _objectIdMapLock = new ReentrantLock();
    /**
     * Entity name to its description JSON, built by initialize. commitObject reads its attributes
     * and relationships entries to check non-optional values.
     */
    public JSONObject descriptionMap = null;
    /**
     * Single thread, so commits queued by commitChanges run one at a time in the order they were
     * queued.
     */
    private ExecutorService executorService;

    public static ManagedObjectContext defaultContext = null;
    /**
     * Shared by all contexts; the first constructor call creates it and opens the databases.
     */
    public static DatabaseHelper databaseHelper = null;

    /**
     * Context that cloneAsSharedObject copies into. Fetches made on this context queue a commit
     * first.
     */
    public static ManagedObjectContext sharedContext = null;

    /**
     * Only the first context created sets up the shared DatabaseHelper. A failure to open is
     * recorded and construction goes on. The database field is not set here, so it stays null
     * until something assigns it.
     */
    public ManagedObjectContext() {
        if(databaseHelper == null) {
            databaseHelper = new DatabaseHelper();
            try {
                databaseHelper.openDatabases();
            } catch (SQLException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Copies srcObject and its related objects into sharedContext using CLONE_RELATIONSHIPS;
     * sharedContext must already be set.
     */
    public static ManagedObject cloneAsSharedObject(ManagedObject srcObject) {
        return sharedContext.cloneObject(srcObject);
    }

    /**
     * Loads the metadata that later calls rely on. The object table gives each stored id its
     * entity name. The entity table gives each entity a JSON description with the optional keys
     * parent, child_entities (an array), attributes and relationships. A column that is null,
     * empty or not valid JSON is left out of the description, and the parse error is printed. With
     * no database it does nothing.
     */
    public void initialize(){
        if (database == null){
            return;
        }

        Cursor cursor;

        //load the object table
        cursor = database.rawQuery("select object_id, entity_name from object;", null);
        if (cursor.getCount() > 0){
            int columnIndex_id;
            int columnIndex_entityName;
            String objectId;
            String entityName;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                columnIndex_id = cursor.getColumnIndex("object_id");
                columnIndex_entityName = cursor.getColumnIndex("entity_name");

                objectId = cursor.getString(columnIndex_id);
                entityName = cursor.getString(columnIndex_entityName);
                _objectIdMapLock.lock();
                _objectIdMap.put(objectId, entityName);
                _objectIdMapLock.unlock();

                cursor.moveToNext();
            }
        }
        cursor.close();

        //load the entity description map
        descriptionMap = new JSONObject();

        JSONObject tmpObject;
        cursor = database.rawQuery("select entity_name, parent, child_entities, attributes, relationships from entity order by entity_name;", null);
        if (cursor.getCount() > 0){
            int columnIndex_entityName;
            int columnIndex_parent;
            int columnIndex_childEntities;
            int columnIndex_attributes;
            int columnIndex_relationships;
            String entityName;
            String parent;
            String childEntities;
            String attributes;
            String relationships;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                tmpObject = new JSONObject();

                columnIndex_entityName = cursor.getColumnIndex("entity_name");
                columnIndex_parent = cursor.getColumnIndex("parent");
                columnIndex_childEntities = cursor.getColumnIndex("child_entities");
                columnIndex_attributes = cursor.getColumnIndex("attributes");
                columnIndex_relationships = cursor.getColumnIndex("relationships");

                entityName = cursor.getString(columnIndex_entityName);
                parent = cursor.getString(columnIndex_parent);
                childEntities = cursor.getString(columnIndex_childEntities);
                attributes = cursor.getString(columnIndex_attributes);
                relationships = cursor.getString(columnIndex_relationships);

                if (parent != null && !parent.isEmpty()){
                    try {
                        tmpObject.put("parent", parent);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                if (childEntities != null && !childEntities.isEmpty()){
                    try {
                        tmpObject.put("child_entities", new JSONArray(childEntities));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                if (attributes != null && !attributes.isEmpty()){
                    try {
                        tmpObject.put("attributes", new JSONObject(attributes));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                if (relationships != null && !relationships.isEmpty()){
                    try {
                        tmpObject.put("relationships", new JSONObject(relationships));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                try {
                    // Entities are read in name order; a duplicate name overwrites the earlier
                    // entry in the JSONObject.
                    descriptionMap.put(entityName, tmpObject);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Delegates to object.delete() only when the object is not yet marked for deletion. The rows
     * themselves are removed by commitObject once markedForDeletion is set.
     */
    public void deleteObject(ManagedObject object){
        if (!object.markedForDeletion){
            object.delete();
        }
    }

    /**
     * Returns the single in-memory instance for objectId and loads it on first use. A cached
     * object that is deleted or marked for deletion yields null. Otherwise the entity name comes
     * from _objectIdMap, and a class of that name in this package is built by reflection. Its row
     * fills attributeMap, relationship_lookup fills relationshipMap, and the result is cached in
     * both maps. An id with no known entity, class, constructor or row gives null.
     */
    public ManagedObject getManagedObjectWithId(String objectId){
        if (database == null){
            return null;
        }

        ManagedObject object;
        String entityName;

        Class<?> klass;
        Constructor<?> constructor = null;
        ManagedObject tmpObject = null;

        _activeObjectMapLock.lock();
        try {
            object = _activeObjectMap.get(objectId);
        } finally {
            _activeObjectMapLock.unlock();
        }

        if (object != null){
            if (object.isDeleted || object.markedForDeletion){
                return null;
            }
        }else{
            _objectIdMapLock.lock();
            try {
                entityName = _objectIdMap.get(objectId);
            } finally {
                _objectIdMapLock.unlock();
            }

            if (entityName != null){
                try {
                    klass = Class.forName("com.garmevel.traxxaslink.traxxasdb." + entityName);
                }catch (ClassNotFoundException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return null;
                }
                try {
                    // Every entity class needs a public constructor taking the object id and the
                    // owning context. insertNewObjectForEntityName uses the same constructor.
                    constructor = klass.getConstructor(String.class, ManagedObjectContext.class);
                }catch (NoSuchMethodException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return null;
                }
                try {
                    tmpObject = (ManagedObject) constructor.newInstance(objectId, this);
                }catch (Exception e){
                    MainViewModel.instance.log(Log.ERROR, TAG,"Failed to get an instance of " + entityName);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return null;
                }

                // The table carries the entity's name and keys its rows by an objectId column. The
                // id is bound as an argument, not written into the text.
                String query = "SELECT * FROM " + entityName + " WHERE objectId = ?";
                try (Cursor cursor = database.rawQuery(query, new String[]{objectId})) {
                    if (cursor.moveToFirst()) {
                        String[] columnNames = cursor.getColumnNames();
                        for (String columnName : columnNames) {
                            // objectId is skipped because the object was already given it through
                            // its constructor.
                            if (!columnName.equals("objectId")) {
                                int columnIndex = cursor.getColumnIndex(columnName);
                                if (columnIndex != -1) {
                                    Object value = null; // Default value
                                    int columnType = cursor.getType(columnIndex);
                                    switch (columnType) {
                                        case Cursor.FIELD_TYPE_INTEGER:
                                            long longValue = cursor.getLong(columnIndex);
                                            // SQLite integers come back as Integer when they fit
                                            // in 32 bits and as Long otherwise. For example, 5
                                            // becomes Integer 5, while 3000000000 changes under
                                            // the int cast and so stays a Long.
                                            value = (longValue == (int) longValue) ? (Object) (int) longValue : (Object) longValue;
                                            break;
                                        case Cursor.FIELD_TYPE_FLOAT:
                                            // Real columns are read as Float, so a stored double
                                            // is narrowed to float precision here.
                                            value = cursor.getFloat(columnIndex);
                                            break;
                                        case Cursor.FIELD_TYPE_STRING:
                                            value = cursor.getString(columnIndex);
                                            break;
                                        case Cursor.FIELD_TYPE_BLOB:
                                            value = cursor.getBlob(columnIndex);
                                            break;
                                        // Cursor.FIELD_TYPE_NULL stays null
                                    }

                                    // Only put non-null values in the map
                                    if (value != null) {
                                        // SQL NULL columns leave no key in attributeMap at all.
                                        tmpObject.attributeMap.put(columnName, value);
                                    }
                                }
                            }
                        }
                    } else {
                        // The instance built above is dropped without being cached, so a later
                        // call tries the load again.
                        MainViewModel.instance.log(Log.ERROR, TAG, "No data found for " + entityName);
                        return null;
                    }
                }

                // Every relationship the entity declares gets an entry, even an empty array, so
                // relationshipMap lists all declared names after a load. The format call has no
                // arguments, so the text is used as written.
                String sql = String.format(Locale.US, "SELECT relationship_name FROM relationship WHERE entity_name = ?");
                try (Cursor cursor = database.rawQuery(sql, new String[]{entityName})) {
                    while (cursor.moveToNext()) {
                        String relationshipName = cursor.getString(0); // relationship_name is the first column

                        // Now query the relationship_lookup table with the objectId and relationship_name obtained from the first query
                        String lookupSql = "SELECT relationship_object_id FROM relationship_lookup WHERE object_id = ? AND relationship_name = ?";
                        try (Cursor lookupCursor = database.rawQuery(lookupSql, new String[]{objectId, relationshipName})) {
                            // Create an ArrayList to store the relationship object IDs
                            ArrayList<String> relationshipIds = new ArrayList<>();

                            // Iterate over the second query results
                            while (lookupCursor.moveToNext()) {
                                String relationshipObjectId = lookupCursor.getString(0); // relationship_object_id is the first column
                                relationshipIds.add(relationshipObjectId);
                            }

                            // Convert the ArrayList to a String array
                            String[] relationshipObjectIdsArray = relationshipIds.toArray(new String[0]);

                            // Put the String array into tmpObject.relationshipMap with relationshipName as the key
                            tmpObject.relationshipMap.put(relationshipName, relationshipObjectIdsArray);
                        }
                    }
                }

                // The object is cached only after its attributes and relationships are filled,
                // under each map's lock in turn.
                _activeObjectMapLock.lock();
                try {
                    _activeObjectMap.put(objectId, tmpObject);
                } finally {
                    _activeObjectMapLock.unlock();
                }
                _objectIdMapLock.lock();
                try {
                    _objectIdMap.put(objectId, entityName);
                } finally {
                    _objectIdMapLock.unlock();
                }
                object = tmpObject;
            }else{
                // An id absent from _objectIdMap logs a warning, and object stays null for the
                // return below.
                MainViewModel.instance.log(Log.WARN, TAG, String.format(Locale.US, "Unable to find expected object \"%s\"",objectId));
            }
        }

        return object;
    }

    /**
     * True as soon as one cached object reports changes; the scan stops at that object.
     */
    public boolean hasChanges(){
        boolean hasChanges = false;
        _activeObjectMapLock.lock();
        for(ManagedObject object : _activeObjectMap.values()){
            if (object.hasChanges()){
                hasChanges = true;
                break;
            }
        }
        _activeObjectMapLock.unlock();
        return hasChanges;
    }

    /**
     * Writes one object inside its own transaction. Attributes go into the entity table by insert
     * or replace, relationships by rewriting its relationship_lookup rows, and then its object
     * table row is written. For an object marked for deletion, all of those rows are removed.
     * Returns true only when no SQLException was caught, and only then is the transaction marked
     * successful.
     */
    private boolean commitObject(ManagedObject object){
        if (database == null){
            return false;
        }

        JSONObject objDesc;
        try {
            objDesc = descriptionMap.getJSONObject(object.getEntityName());
        }catch (JSONException e){
            e.printStackTrace();
            objDesc = null;
        }

        // Opened before any write, so all of this object's statements commit or roll back
        // together. Under commitChanges this transaction is nested in the batch transaction.
        database.beginTransaction();
        boolean opSuccess = true;
        // A pending deletion skips the attribute write, since the rows are removed further down.
        if (object.hasChanges() && !object.markedForDeletion && object.hasAttributeChanges()){
            JSONObject attrDesc;
            try {
                attrDesc = objDesc.getJSONObject("attributes");
            }catch (JSONException e){
                e.printStackTrace();
                attrDesc = null;
            }

            boolean optional;
            String columnName;
            Object attrValue;
            String[] attributeNames = object.getAttributeNames();
            if (attrDesc != null){
                // These checks only log; a missing non-optional attribute does not stop the write.
                for (String attrName : attributeNames){
                    attrValue = object.attributeMap.get(attrName);
                    try {
                        optional = attrDesc.getJSONObject(attrName).getBoolean("optional");
                        if (!optional && attrValue == null){
                            MainViewModel.instance.log(Log.ERROR, TAG, String.format("Entity \"%s[%s]\" must have the non-optional attribute \"%s\" set", object.getEntityName(), object.objectId, attrName));
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            // Builds the statement with the object id as a quoted literal and one ? per attribute,
            // in getAttributeNames order. For attributes name and speed on entity E it gives:
            // insert or replace into E( objectId, name, speed) values ('<id>', ?, ?); so bind
            // index 1 is the first attribute.
            String commandText = "insert or replace into " + object.getEntityName() + "( objectId, ";
            int loopCount = 0;
            for (String attrName : attributeNames){
                columnName = attrName;
                loopCount++;
                commandText = commandText.concat(columnName);
                if (loopCount < attributeNames.length){
                    commandText = commandText.concat(", ");
                }
            }
            commandText = commandText.concat(") values ('" + object.objectId) + "', ";
            loopCount = 0;
            for (String attrName : attributeNames){
                loopCount++;
                commandText = commandText.concat("?");
                if (loopCount < attributeNames.length){
                    commandText = commandText.concat(", ");
                }
            }
            commandText = commandText.concat(");");

            SQLiteStatement command = database.compileStatement(commandText);
            if (command != null){
                // Indexes are 1-based and advance once per bound attribute, in the same order as
                // the placeholders.
                int parameterIndex = 0;
                for (String attrName : attributeNames){
                    attrValue = object.attributeMap.get(attrName);
                    // A null attribute is bound as SQL NULL, so insert or replace clears that
                    // column.
                    if (attrValue == null){
                        parameterIndex++;
                        command.bindNull(parameterIndex);
                        continue;
                    }

                    if (attrValue instanceof String){
                        parameterIndex++;
                        command.bindString(parameterIndex, (String)attrValue);
                    } else if (attrValue instanceof Double) {
                        parameterIndex++;
                        command.bindDouble(parameterIndex, (double)attrValue);
                    } else if (attrValue instanceof Float) {
                        parameterIndex++;
                        // Float is widened to double for binding. Integer is bound as a long, and
                        // Boolean is stored as 1 or 0.
                        command.bindDouble(parameterIndex, (float)attrValue);
                    } else if (attrValue instanceof Long) {
                        parameterIndex++;
                        command.bindLong(parameterIndex, (long) attrValue);
                    } else if (attrValue instanceof Integer) {
                        parameterIndex++;
                        command.bindLong(parameterIndex, (int)attrValue);
                    } else if (attrValue instanceof Boolean) {
                        parameterIndex++;
                        command.bindLong(parameterIndex, (boolean)attrValue ? 1 : 0);
                    } else if (attrValue instanceof byte[]) {
                        parameterIndex++;
                        command.bindBlob(parameterIndex, (byte[])attrValue);
                    } else{
                        //if we find a new type, we need to add it above
                        MainViewModel.instance.log(Log.ERROR, TAG, "Unhandled attribute type:" + attrValue.getClass().getSimpleName());
                        MainViewModel.instance.sendEventWithCategory("managedobjectcontext", "unhandled attribute type", attrValue.getClass().getSimpleName(), null);
                    }
                }

                // The attribute flag is cleared only when the statement runs without an
                // SQLException.
                try {
                    command.execute();
                    object.setHasAttributeChanges(false);
                }catch (SQLException e){
                    e.printStackTrace();
                    MainViewModel.instance.sendEventWithCategory("managedobjectcontext", "sqlexception on commit", e.getLocalizedMessage(), null);
                    MainViewModel.instance.log(Log.ERROR, TAG, String.format(Locale.US, "Unable to commit attribute changes for %s[%s] - %s", object.getEntityName(), object.objectId, e.getLocalizedMessage()));
                    FirebaseCrashlytics.getInstance().recordException(e);
                    opSuccess = false;
                }
                command.close();
            }
        }

        // Relationships are rewritten whole. The object's existing lookup rows are deleted, then
        // one row is inserted per related id under each relationship name.
        if (object.hasRelationshipChanges() && !object.markedForDeletion){
            JSONObject relDesc;
            try {
                relDesc = objDesc.getJSONObject("relationships");
            }catch (JSONException e){
                e.printStackTrace();
                relDesc = null;
            }

            int deletedRows;
            String[] relSubObjectIds;
            SQLiteStatement sqLiteStatement;
            String[] relationshipNames = object.getRelationshipNames();

            // As with attributes, an empty non-optional relationship is only logged.
            if (relDesc != null){
                boolean optional;
                for (String relName: relationshipNames){
                    relSubObjectIds = object.relationshipMap.get(relName);
                    try {
                        optional = relDesc.getJSONObject(relName).getBoolean("optional");
                        if (!optional){
                            if (relSubObjectIds == null || relSubObjectIds.length <= 0){
                                MainViewModel.instance.log(Log.ERROR, TAG, String.format("Entity \"%s[%s]\" must have the non-optional relationship \"%s\" set", object.getEntityName(), object.objectId, relName));
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            //if the entity is new, it won't have relationships; only check for deletion if the entity existed at load
            if (!object.isInserted){
                deletedRows = database.delete("relationship_lookup", "object_id = ?", new String[]{ object.objectId });
                if (deletedRows > 0){
                    MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Deleted %d relationship ties", deletedRows));
                }
            }
            for (String relName: relationshipNames){
                relSubObjectIds = object.relationshipMap.get(relName);
                // A relationship with a null id array, like one with an empty array, writes no
                // rows.
                if (relSubObjectIds == null){
                    continue;
                }

                for (String relSubObjectId : relSubObjectIds){
                    // A fresh statement is compiled for each related id and closed after it runs.
                    sqLiteStatement = database.compileStatement("insert into relationship_lookup (object_id, relationship_name, relationship_object_id) values (?,?,?);");
                    if (sqLiteStatement != null){
                        sqLiteStatement.bindString(1, object.objectId);
                        sqLiteStatement.bindString(2, relName);
                        sqLiteStatement.bindString(3, relSubObjectId);

                        try{
                            sqLiteStatement.execute();
                            // The flag is cleared after each successful insert. If no relationship
                            // has any ids, it stays as it was.
                            object.setHasRelationshipChanges(false);
                        }catch (SQLException e){
                            e.printStackTrace();
                            MainViewModel.instance.sendEventWithCategory("managedobjectcontext", "sqlexception on commit", e.getLocalizedMessage(), null);
                            MainViewModel.instance.log(Log.ERROR, TAG, String.format(Locale.US, "Unable to commit relationship lookup for %s[%s] - %s", object.getEntityName(), object.objectId, e.getLocalizedMessage()));
                            FirebaseCrashlytics.getInstance().recordException(e);
                            opSuccess = false;
                        }
                        sqLiteStatement.close();
                    }
                }
            }
        }

        // The object table row is written on every commit of the object, including deletions. In
        // that case the block below removes it again within the same transaction.
        SQLiteStatement command = database.compileStatement("insert or replace into object (object_id, entity_name) values (?,?);");
        if (command != null){
            command.bindString(1, object.objectId);
            command.bindString(2, object.getEntityName());
            try {
                command.execute();
            }catch (SQLException e){
                e.printStackTrace();
                MainViewModel.instance.sendEventWithCategory("managedobjectcontext", "sqlexception on commit", e.getLocalizedMessage(), null);
                MainViewModel.instance.log(Log.ERROR, TAG, String.format(Locale.US, "Unable to insert or replace object for %s[%s] - %s", object.getEntityName(), object.objectId, e.getLocalizedMessage()));
                FirebaseCrashlytics.getInstance().recordException(e);
                opSuccess = false;
            }
            command.close();
        }

        // Deletion runs only if every earlier step succeeded. It removes the entity row, the
        // object table row and any lookup row where the object is either the owner or the target,
        // so links from other objects to it go too.
        if (object.markedForDeletion && opSuccess){
            MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Committing deletion of %s [%s]", object.getEntityName(), object.objectId));
            database.delete(object.getEntityName(), String.format("objectId = '%s'", object.objectId), null);
            database.delete("object", String.format("object_id = '%s'", object.objectId), null);
            database.delete("relationship_lookup", String.format("object_id = '%s' or relationship_object_id = '%s'", object.objectId, object.objectId), null);

            // The instance stays in the cache, but isDeleted makes getManagedObjectWithId and
            // fetches pass it over from now on.
            object.isDeleted = true;
            object.markedForDeletion = false;
        }

        // Only a successful commit clears isInserted. A new object that failed keeps it and still
        // skips the relationship delete on its next attempt.
        if (opSuccess){
            database.setTransactionSuccessful();
            object.isInserted = false;
        }else{
            MainViewModel.instance.log(Log.ERROR, TAG, String.format(Locale.US, "Unable to commit object %s[%s]", object.getEntityName(), object.objectId));
        }

        // endTransaction always runs, and unless setTransactionSuccessful was reached it rolls
        // back every write above.
        database.endTransaction();
        return opSuccess;
    }

    /**
     * Queues a commit of every cached object that has changes and returns at once; the work runs
     * on executorService. All objects are written inside one outer transaction, each through
     * commitObject. The active-object map stays locked for the pass, so inserts and loads that
     * would cache new objects wait until it ends.
     */
    public void commitChanges(){
        executorService.execute(() -> {
            if (database == null) {
                return;
            }

            long start = System.currentTimeMillis();
            // The change flags of each object in the batch as they stood before it.
            Map<ManagedObject, boolean[]> pendingFlags = new HashMap<>();
            boolean batchSuccess = true;
            database.beginTransaction();
            _activeObjectMapLock.lock();
            try {
                for(ManagedObject object : _activeObjectMap.values()){
                    if (object.hasChanges()){
                        // Flags are saved in the order attributes, relationships, inserted and
                        // marked for deletion, before commitObject clears any of them.
                        pendingFlags.put(object, new boolean[]{object.hasAttributeChanges(), object.hasRelationshipChanges(), object.isInserted, object.markedForDeletion});
                        // &= keeps the loop going after a failure, so every changed object is
                        // still attempted and batchSuccess ends false if any one failed.
                        batchSuccess &= commitObject(object);
                    }
                }
            } finally {
                _activeObjectMapLock.unlock();
            }

            // Each commitObject call opens its own transaction nested inside this one. When nested
            // Android transactions end, the outer endTransaction rolls back the work of every
            // nested one if any of them was ended without being marked successful. So one failing
            // object undoes the whole batch, not only its own rows, and every object in it gets
            // its flags back so that the next commit writes it again.
            database.setTransactionSuccessful();
            database.endTransaction();
            // After a rollback the saved flags are ORed back in, so a flag set again since the
            // snapshot stays set. A rolled-back deletion is marked again and isDeleted is cleared,
            // because its rows are back in the database.
            if (!batchSuccess){
                for (Map.Entry<ManagedObject, boolean[]> entry : pendingFlags.entrySet()){
                    ManagedObject object = entry.getKey();
                    boolean[] flags = entry.getValue();
                    object.setHasAttributeChanges(object.hasAttributeChanges() || flags[0]);
                    object.setHasRelationshipChanges(object.hasRelationshipChanges() || flags[1]);
                    object.isInserted |= flags[2];
                    if (flags[3]){
                        object.markedForDeletion = true;
                        object.isDeleted = false;
                    }
                }
            }
            long end = System.currentTimeMillis();
            Log.i(TAG, String.format(Locale.US, "Commit time: %.3f seconds", (end - start) / (float)1000));
        });
    }

    public JSONObject descriptionForEntity(ManagedObject object){
        return descriptionForEntityName(object.getEntityName());
    }

    /**
     * Returns null when initialize has not run or the entity has no description. The lookup error
     * is printed, not thrown.
     */
    public JSONObject descriptionForEntityName(String entityName){
        if (descriptionMap == null){
            return null;
        }

        JSONObject objDesc = null;
        try{
            objDesc = descriptionMap.getJSONObject(entityName);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return objDesc;
    }

    /**
     * The fetchEntities overloads differ only in which of predicate and sort they pass as null.
     */
    public ManagedObject[] fetchEntities(String entityName){
        return fetchEntities(entityName, null, null);
    }

    public ManagedObject[] fetchEntities(String entityName, Sort[] sort){
        return fetchEntities(entityName, null, sort);
    }

    public ManagedObject[] fetchEntities(String entityName, Predicate[] predicate){
        return fetchEntities(entityName, predicate, null);
    }

    /**
     * Returns the cached objects of entityName that match every predicate, ordered by the sort
     * descriptors, along with matches from the child entities named in the class's childNames
     * field. On sharedContext it first queues a commit and does not wait for it. loadEntities runs
     * the predicates as SQL to bring matching stored objects into the cache. The cache is then
     * filtered again in memory, which also picks up objects inserted or changed but not yet
     * committed. Returns null only when database is null.
     */
    public ManagedObject[] fetchEntities(String entityName, Predicate[] predicate, Sort[] sort){
        if(database == null){
            return null;
        }

        if (this == sharedContext){
            commitChanges();
        }

        long start = System.currentTimeMillis();
        ArrayList<ManagedObject> results = new ArrayList<>();
        Class<?> klass = null;
        try {
            klass = Class.forName("com.garmevel.traxxaslink.traxxasdb." + entityName);
        }catch (ClassNotFoundException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (klass != null){
            MainViewModel.instance.log(Log.VERBOSE, TAG, "Loaded class: " + klass);
            String[] childNames = null;
            // getFields also returns inherited public fields, and toGenericString includes the
            // declaring class, ending in ...traxxasdb.<class>.childNames. The match therefore
            // finds a childNames field whose declaring class name ends with entityName, and
            // field.get(null) reads it as a static value.
            for (Field field: klass.getFields()){
                if (field.toGenericString().contains(entityName + ".childNames")){
                    try {
                        childNames = (String[]) field.get(null);
                    }catch (IllegalAccessException e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (childNames != null){
                        for (String childName: childNames){
                            System.out.println("Loading child: " + childName);
                            // Each child entity is fetched recursively with the same predicates
                            // and sort. Its results are added before this entity's own, and the
                            // final sort below reorders the combined list.
                            ManagedObject[] moArray = fetchEntities(childName, predicate, sort);
                            if (moArray != null && moArray.length > 0){
                                Collections.addAll(results, moArray);
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Brings matching stored rows into _activeObjectMap; the scan below reads only the cache.
        loadEntities(entityName, predicate);
        long loadEnd = System.currentTimeMillis();

        ManagedObject object;

        String lVStr;
        String rVStr;
        _activeObjectMapLock.lock();
        // The whole cache is scanned under its lock. Entries of other entities, deleted ones and
        // ones marked for deletion are passed over, and the entity name must match exactly, so
        // child entities enter only through the childNames recursion.
        for (Map.Entry<String, ManagedObject> entry : _activeObjectMap.entrySet()) {
            object = entry.getValue();
            if (object == null) {
                //nothing to do
            } else if (object.isDeleted) {
                //nothing to do
            } else if (object.markedForDeletion) {
                //nothing to do
            } else if (entityName.equals(object.getEntityName())) {
                boolean isValid = true;

                // All predicates must hold. Both sides are compared as strings: null becomes the
                // empty string and a Boolean becomes "1" or "0", so a predicate value of true
                // matches a stored 1 read back as Integer 1. The ordered conditions parse both
                // strings as doubles, so "12" against "9" compares 12.0 with 9.0, not text.
                if (predicate != null) {
                    for (Predicate pred: predicate){
                        Object lValue = object.getAttributeValue(pred.attribute);
                        if (lValue == null){
                            lVStr = "";
                        }else {
                            lVStr = lValue.toString();
                        }
                        
                        if (pred.value == null){
                            rVStr = "";
                        }else{
                            rVStr = pred.value.toString();
                        }

                        if (lValue instanceof Boolean){
                            if (lValue == Boolean.TRUE){
                                lVStr = "1";
                            }else{
                                lVStr = "0";
                            }
                        }

                        if (pred.value instanceof Boolean){
                            if (pred.value == Boolean.TRUE){
                                rVStr = "1";
                            }else{
                                rVStr = "0";
                            }
                        }
                        
                        if (pred.condition == Predicate.Condition.EQUAL){
                            if (!lVStr.equals(rVStr)){
                                isValid = false;
                                break;
                            }
                        }else if (pred.condition == Predicate.Condition.NOT_EQUAL){
                            if (lVStr.equals(rVStr)){
                                isValid = false;
                                break;
                            }
                        }else if (pred.condition == Predicate.Condition.GREATER_THAN){
                            if (Double.parseDouble(lVStr) <= Double.parseDouble(rVStr)){
                                isValid = false;
                                break;
                            }
                        }else if (pred.condition == Predicate.Condition.LESS_THAN){
                            if (Double.parseDouble(lVStr) >= Double.parseDouble(rVStr)){
                                isValid = false;
                                break;
                            }
                        }else if (pred.condition == Predicate.Condition.GREATER_THAN_EQUALS){
                            if (Double.parseDouble(lVStr) < Double.parseDouble(rVStr)){
                                isValid = false;
                                break;
                            }
                        }else if (pred.condition == Predicate.Condition.LESS_THAN_EQUALS){
                            if (Double.parseDouble(lVStr) > Double.parseDouble(rVStr)){
                                isValid = false;
                                break;
                            }

                        }else if (pred.condition == Predicate.Condition.CONTAINS){
                            // CONTAINS here is a case-sensitive substring test on the string
                            // forms.
                            if (!lVStr.contains(rVStr)){
                                isValid = false;
                                break;
                            }
                        }
                    }
                }

                if (isValid) {
                    results.add(object);
                }
            }
        }
        _activeObjectMapLock.unlock();

        // Each descriptor sorts the whole list in turn. Collections.sort is stable, so the last
        // descriptor sets the main order and earlier ones only break its ties.
        if (sort != null) {
            for (Sort descriptor: sort) {
                Collections.sort(results, (a, b) -> {
                    double aValue;
                    double bValue;
                    if (a == b) {
                        return 0;
                    }
                    Object aAttribute = a.getAttributeValue(descriptor.attribute);
                    Object bAttribute = b.getAttributeValue(descriptor.attribute);
                    // If either value is null the pair compares equal, which keeps their order
                    // from before this pass.
                    if (aAttribute != null && bAttribute != null) {
                        if (aAttribute instanceof String) {
                            // Strings compare ignoring case. The comparator returns the
                            // compareToIgnoreCase result, negated for descending order.
                            aValue = ((String) aAttribute).compareToIgnoreCase((String) bAttribute);
                            if (descriptor.sortOrder == Sort.SortOrder.DESCENDING) {
                                return (int) -aValue;
                            } else {
                                return (int) aValue;
                            }
                        } else {
                            // Other values become numbers: Float, Double, Integer and Long as
                            // their value, Boolean as 1 or 0, and anything else as 0.
                            aValue = 0;
                            bValue = 0;

                            if (aAttribute instanceof Float) {
                                aValue = (float) aAttribute;
                            } else if (aAttribute instanceof Double) {
                                aValue = (double) aAttribute;
                            } else if (aAttribute instanceof Integer) {
                                aValue = (int) aAttribute;
                            } else if (aAttribute instanceof Long) {
                                aValue = (long) aAttribute;
                            } else if (aAttribute instanceof Boolean) {
                                if ((boolean) aAttribute) {
                                    aValue = 1;
                                }
                            } else {
                                aValue = 0;
                            }

                            if (bAttribute instanceof Float) {
                                bValue = (float) bAttribute;
                            } else if (bAttribute instanceof Double) {
                                bValue = (double) bAttribute;
                            } else if (bAttribute instanceof Integer) {
                                bValue = (int) bAttribute;
                            } else if (bAttribute instanceof Long) {
                                bValue = (long) bAttribute;
                            } else if (bAttribute instanceof Boolean) {
                                bValue = (boolean) bAttribute ? 1 : 0;
                            }

                            // For example, ascending with 2.0 and 5.0 returns -1, and descending
                            // with the same pair returns 1.
                            if (aValue == bValue) {
                                return 0;
                            } else if ((descriptor.sortOrder == Sort.SortOrder.ASCENDING && aValue < bValue) || (descriptor.sortOrder == Sort.SortOrder.DESCENDING && aValue > bValue)) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                    } else {
                        return 0;
                    }
                });
            }
        }

        ManagedObject[] returnValue = results.toArray(new ManagedObject[results.size()]);
        long end = System.currentTimeMillis();

        // Fetch time runs from the start of the call. Active time runs from the end of
        // loadEntities, so it covers the in-memory filter and sort.
        MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Fetch time: %.3f seconds / active time: %.3f seconds", (end - start) / (float)1000, (end - loadEnd) / (float)1000     ));

        return returnValue;
    }

    /**
     * Each fetchEntity returns the first result of the matching fetch, or null when the fetch is
     * empty or fails. With sort descriptors that is the first in sorted order; without them, which
     * match comes first is not fixed.
     */
    public ManagedObject fetchEntity(String entityName){
        ManagedObject object = null;
        ManagedObject[] objects = fetchEntities(entityName);
        if (objects != null && objects.length > 0){
            object = objects[0];
        }

        return object;
    }

    public ManagedObject fetchEntity(String entityName, Predicate[] predicate){
        ManagedObject object = null;
        ManagedObject[] objects = fetchEntities(entityName, predicate);
        if (objects != null && objects.length > 0){
            object = objects[0];
        }

        return object;
    }

    public ManagedObject fetchEntity(String entityName, Predicate[] predicate, Sort[] sort){
        ManagedObject object = null;
        ManagedObject[] objects = fetchEntities(entityName, predicate, sort);
        if (objects != null && objects.length > 0){
            object = objects[0];
        }

        return object;
    }

    /**
     * Builds a select of objectId from the entity's table, with one clause per predicate joined by
     * and. It runs the query and passes each returned id to getManagedObjectWithId, which returns
     * cached instances as they are and loads the rest. Numbers and booleans are written into the
     * SQL text, while strings are bound as ? arguments. For example, speed > 10 and name = "a"
     * give: select objectId from E where speed > 10 and name = ?; with the argument a.
     */
    private void loadEntities(String entityName, Predicate[] predicate){
        if(database == null){
            return;
        }

        String objectId;
        ManagedObject moTmp;

        String commandText = "select objectId from " + entityName;
        ArrayList<String> argList = new ArrayList<>();
        int predicateCount = 0;
        if (predicate != null && predicate.length > 0){
            commandText = commandText.concat(" where ");
            for (Predicate pred: predicate){
                if (pred.condition == Predicate.Condition.CONTAINS){
                    if (pred.value instanceof String){
                        // The value is wrapped in % wildcards, so LIKE matches any value containing it.
                        commandText = commandText.concat(" " + pred.attribute + " LIKE ? ");
                        argList.add("%" + pred.value + "%");
                    }
                }else {
                    commandText = commandText.concat(pred.attribute);
                    if (pred.condition == Predicate.Condition.EQUAL) {
                        // EQUAL and NOT_EQUAL with a null value become IS NULL and IS NOT NULL. No
                        // value follows, because null matches none of the type checks below.
                        if (pred.value == null) {
                            commandText = commandText.concat(" IS NULL");
                        } else {
                            commandText = commandText.concat(" = ");
                        }
                    } else if (pred.condition == Predicate.Condition.NOT_EQUAL) {
                        if (pred.value == null) {
                            commandText = commandText.concat(" IS NOT NULL");
                        } else {
                            commandText = commandText.concat(" <> ");
                        }
                    } else if (pred.condition == Predicate.Condition.LESS_THAN) {
                        commandText = commandText.concat(" < ");
                    } else if (pred.condition == Predicate.Condition.GREATER_THAN) {
                        commandText = commandText.concat(" > ");
                    } else if (pred.condition == Predicate.Condition.LESS_THAN_EQUALS) {
                        commandText = commandText.concat(" <= ");
                    } else if (pred.condition == Predicate.Condition.GREATER_THAN_EQUALS) {
                        commandText = commandText.concat(" >= ");
                    }

                    if ((pred.value instanceof Integer) || (pred.value instanceof Long) || (pred.value instanceof Float) || (pred.value instanceof Double)) {
                        commandText = commandText.concat(pred.value.toString());
                    }else if (pred.value instanceof Boolean){
                        // A Boolean is written as 1 or 0, matching how commitObject stores it.
                        commandText = commandText.concat(String.format(Locale.US, "%d", (boolean)pred.value == true ? 1 : 0));
                    }else if (pred.value instanceof String){
                        commandText = commandText.concat("?");
                        argList.add((String)pred.value);
                    }
                }
                predicateCount++;
                if (predicateCount < predicate.length){
                    commandText = commandText.concat(" and ");
                }
            }
        }
        commandText = commandText.concat(";");
        Cursor cursor =  database.rawQuery(commandText, argList.toArray(new String[0]));
        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                objectId = cursor.getString(0);
                // Rows with a null or empty objectId are passed over.
                if (objectId != null && !objectId.isEmpty()){
                    moTmp = getManagedObjectWithId(objectId);
                    if (moTmp == null){
                        MainViewModel.instance.log(Log.WARN, TAG, String.format(Locale.US, "Unable to load object: %s", objectId));
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Creates a new object of the entity's class with a fresh id, a random UUID with its dashes
     * removed (32 hex characters). It is marked inserted with both change flags set, so the next
     * commit writes its attributes and relationships and skips the relationship delete. It is
     * cached at once, so fetches see it before any commit. Returns null for an empty name, or when
     * the class or its constructor cannot be found or run.
     */
    public ManagedObject insertNewObjectForEntityName(String entityName){
        if (entityName.isEmpty()){
            return null;
        }

        Class<?> klass = null;
        Constructor<?> constructor = null;
        Object[] args = null;
        Class<?>[] cArg;
        ManagedObject returnValue = null;
        Object tmpValue = null;

        try {
            klass = Class.forName("com.garmevel.traxxaslink.traxxasdb." + entityName);
        }catch (ClassNotFoundException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        cArg = new Class[2];
        cArg[0] = String.class;
        cArg[1] = ManagedObjectContext.class;
        try {
            constructor = klass.getConstructor(cArg);
        }catch (NoSuchMethodException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        args = new Object[2];
        args[0] = UUID.randomUUID().toString().replaceAll("-", "");
        args[1] = this;

        try {
            tmpValue = constructor.newInstance(args);
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        // The id is not added to _objectIdMap here; it reaches the object table when the object is
        // committed.
        if (tmpValue instanceof ManagedObject) {
            returnValue = (ManagedObject)tmpValue;
            returnValue.isInserted = true;
            returnValue.setHasAttributeChanges(true);
            returnValue.setHasRelationshipChanges(true);

            _activeObjectMapLock.lock();
            _activeObjectMap.put(returnValue.objectId, returnValue);
            _activeObjectMapLock.unlock();
        }

        return returnValue;
    }

    /**
     * Creates a new object in this context of the same class as sourceObject, taking the entity
     * name from its simple class name. Every non-null attribute value is copied as the same value
     * object; missing values are logged and left out. Relationships are not copied, and the result
     * is uncommitted until commitChanges runs.
     */
    public ManagedObject cloneSingleObjectAttributes(ManagedObject sourceObject){
        ManagedObject targetObject;
        String entityName;
        String[] attributeNames;
        Object attributeValue;

        entityName = sourceObject.getClass().getSimpleName();
        if (entityName.isEmpty()){
            return null;
        }
        targetObject = insertNewObjectForEntityName(entityName);

        attributeNames = sourceObject.getAttributeNames();
        for (String attributeName : attributeNames){
            attributeValue = sourceObject.attributeMap.get(attributeName);
            if (attributeValue != null){
                targetObject.attributeMap.put(attributeName, attributeValue);
            }else{
                MainViewModel.instance.log(Log.WARN, TAG, "Attribute value for '" + attributeName + "' is missing");
            }
        }

        // This check only logs; the clone is returned either way.
        if (targetObject.getEntityName().equalsIgnoreCase("TLDashboardSocket")) {
            if (targetObject.getAttributeValue("name") == null) {
                MainViewModel.instance.log(Log.INFO, TAG, "Committing bad object");
            }
        }
        return targetObject;
    }

    /**
     * Clones object into this context. clonedObjectMap maps each source id to its clone for the
     * whole recursive walk, so an object reached twice gets one clone and later references return
     * it. A null map marks the top-level call, which times the walk and logs the clone count. For
     * an object from another context, COPY_RELATIONSHIPS returns null.
     */
    public ManagedObject cloneObject(ManagedObject object, CloneOption option, HashMap<String, ManagedObject> clonedObjectMap){
        if (object == null){
            MainViewModel.instance.log(Log.ERROR, TAG, "Attempting to clone a null object!");
            return null;
        }

        boolean parentCaller = false;
        if (object.getManagedObjectContext() != this && option == CloneOption.COPY_RELATIONSHIPS){
            return null;
        }

        ManagedObject clonedObject;
        String[] relationshipNames;
        String[] childObjectIds;

        if (clonedObjectMap == null){
            _startTime = System.currentTimeMillis();
            parentCaller = true;
        }
        if (clonedObjectMap == null){
            clonedObjectMap = new HashMap<String, ManagedObject>();
        }else{
            clonedObject = clonedObjectMap.get(object.objectId);
            if (clonedObject != null){
                return clonedObject;
            }
        }

        clonedObject = cloneSingleObjectAttributes(object);
        // Recorded before relationships are followed, so a cycle back to this object returns this
        // clone instead of recursing again.
        clonedObjectMap.put(object.objectId, clonedObject);

        if (option == CloneOption.COPY_RELATIONSHIPS){
            relationshipNames = object.getRelationshipNames();
            for (String relName: relationshipNames){
                childObjectIds = object.relationshipMap.get(relName);
                if (childObjectIds != null){
                    // The id array itself is copied, so later changes to either object's array do
                    // not reach the other, though both name the same related objects.
                    clonedObject.relationshipMap.put(relName, childObjectIds.clone());
                }
            }
        }else if (option == CloneOption.CLONE_RELATIONSHIPS){
            ManagedObject sourceObject;
            ManagedObject updatedChildObject;
            String updatedChildObjectId;

            relationshipNames = object.getRelationshipNames();

            ArrayList<String> updatedChildObjectIdArrayList;
            String[] updatedChildObjectIdArray;

            for (String relName: relationshipNames){
                childObjectIds = object.relationshipMap.get(relName);
                if (childObjectIds != null){
                    updatedChildObjectIdArrayList = new ArrayList<String>(childObjectIds.length);

                    for (String childObjectId: childObjectIds){
                        // Related objects are loaded through the source's own context, which may
                        // differ from this one.
                        sourceObject = object.getManagedObjectContext().getManagedObjectWithId(childObjectId);
                        if (sourceObject != null){
                            //skip vehicles, and vehicle models unless the source is a vehicle
                            if (sourceObject.getEntityName().equals("TLVehicle") || (sourceObject.getEntityName().equals("TLVehicleModel") && !object.getEntityName().equals("TLVehicle"))) {
                                // A skipped child is left out of the clone's id list, so the clone
                                // is not linked to the original vehicle or model either.
                                continue;
                            }

                            updatedChildObject = cloneObject(sourceObject, option, clonedObjectMap);
                            updatedChildObjectId = updatedChildObject.objectId;
                            updatedChildObjectIdArrayList.add(updatedChildObjectId);
                        }else{
                            MainViewModel.instance.log(Log.WARN, TAG, String.format(Locale.US, "Unable to load childSourceObject: %s", childObjectId));
                        }
                    }

                    updatedChildObjectIdArray = updatedChildObjectIdArrayList.toArray(new String[updatedChildObjectIdArrayList.size()]);
                    // The clone's ids follow the source order, minus skipped children and children
                    // that could not be loaded.
                    clonedObject.relationshipMap.put(relName, updatedChildObjectIdArray);
                }
            }
        }

        // Only calls that create a new clone reach this point; calls answered from the map
        // returned earlier and are not counted.
        _cloneCount++;
        if (parentCaller){
            long end = System.currentTimeMillis();
            long diff = end - _startTime;
            MainViewModel.instance.log(Log.INFO, TAG, String.format(Locale.US, "Clone time: %.3f seconds / count: %d", diff / (float)1000, _cloneCount));
            _cloneCount = 0;
        }

        return clonedObject;
    }

    /**
     * Starts a full deep clone: resets the counter and clones with CLONE_RELATIONSHIPS and a fresh
     * map.
     */
    public ManagedObject cloneObject(ManagedObject object){
        MainViewModel.instance.log(Log.INFO,TAG,"Cloning object " + object.getEntityName() + "[" + object.objectId + "]");
        _cloneCount = 0;
        return cloneObject(object, CloneOption.CLONE_RELATIONSHIPS, null);
    }

    /**
     * Reads the inverse relationship name from the relationship table. Returns the first non-empty
     * value among matching rows. If no row holds one, it returns what the last row held, null or
     * empty, and with no matching row it returns null.
     */
    public String inverseForRelationshipName(String relationshipName, String entityName){
        String inverseRelationshipName = null;

        String query = "select inverse_relationship_name from relationship where entity_name = ? and relationship_name = ?;";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(entityName), String.valueOf(relationshipName)});
        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            int columnIndex;
            while (!cursor.isAfterLast()){
                columnIndex = cursor.getColumnIndex("inverse_relationship_name");
                inverseRelationshipName = cursor.getString(columnIndex);
                if (inverseRelationshipName != null && !inverseRelationshipName.isEmpty()){
                    break;
                }

                cursor.moveToNext();
            }
        }
        cursor.close();

        return inverseRelationshipName;
    }

    /**
     * True only when the first matching row's to_many value is 1. Any other value, or no matching
     * row, gives false, and further rows are not read.
     */
    public boolean tooManyRelationshipName(String relationshipName, String entityName){
        boolean tooMany = false;

        String query = "select to_many from relationship where entity_name = ? and relationship_name = ?;";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(entityName), String.valueOf(relationshipName)});
        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            if (!cursor.isAfterLast()){
                int columnIndex;
                int intValue;

                columnIndex = cursor.getColumnIndex("to_many");
                intValue = cursor.getInt(columnIndex);
                tooMany = intValue == 1 ? true : false;
            }
        }
        cursor.close();

        return tooMany;
    }
}
