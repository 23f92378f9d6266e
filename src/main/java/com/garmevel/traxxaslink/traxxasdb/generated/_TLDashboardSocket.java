/*
 * Wraps a stored dashboard socket: a rectangle given by x, y, width and height, an ordering
 * position, a name, a background path, and a filter kept as JSON text. It links to one layout and
 * to many socket requirements, both stored as id arrays that are resolved through _managedContext
 * when read. The filter is the only attribute converted on the way in and out. set_filter stores
 * the array's text form, and get_filter parses it again on every call, so each read builds a new
 * JSONArray.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardLayout;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class _TLDashboardSocket extends ManagedObject {

    public static final String entityName = "TLDashboardSocket";

    public static final String[] childNames = new String[]{};

    public _TLDashboardSocket(String id, ManagedObjectContext context) {
        super(id, context);

        // Geometry starts at 0.0f and position at 0, boxed as Float and Integer to match the
        // instanceof checks in their getters. filter, name and socketBackgroundPath start as null.
        attributeMap.put("filter", null);
        attributeMap.put("height", 0.0f);
        attributeMap.put("name", null);
        attributeMap.put("position", 0);
        attributeMap.put("socketBackgroundPath", null);
        attributeMap.put("width", 0.0f);
        attributeMap.put("x", 0.0f);
        attributeMap.put("y", 0.0f);

    }

    /**
     * Null or empty text yields null without any parsing. Text that is not a JSON array, such as
     * "{}" or "abc", makes the JSONArray constructor throw JSONException; the stack trace is
     * printed and null is returned. An unset filter and unparseable text therefore give the same
     * result.
     */
    public JSONArray get_filter() {
        final String fromWhere = ((String) getAttributeValue("filter"));
        if (fromWhere == null || fromWhere.isEmpty()) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(fromWhere);
            return jsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores value.toString(), the array's JSON text; for example, an array holding "a" and 1 is
     * stored as ["a",1]. A null value throws NullPointerException at toString().
     */
    public void set_filter(JSONArray value) {
        setAttributeValue("filter", value.toString());
    }

    /**
     * width, height, x and y share one pattern: the boxed getter returns null when the value is
     * missing or not a Float, and the matching Value getter returns 0.0f instead.
     */
    public Float get_height() {
        Object o = getAttributeValue("height");
        if (o instanceof Float) {
            return (Float) o;
        }

        return null;
    }

    public void set_height(Float value) {
        setAttributeValue("height", value);
    }

    public float get_heightValue() {
        Object o = getAttributeValue("height");
        if (o instanceof Float) {
            return (Float) o;
        }

        return 0.0f;
    }

    public String get_name() {
        return (String) getAttributeValue("name");
    }

    public void set_name(String value) {
        setAttributeValue("name", value);
    }

    /**
     * Returns null if the stored value is absent or not an Integer, while get_positionValue
     * returns 0 in that case.
     */
    public Integer get_position() {
        Object o = getAttributeValue("position");
        if (o instanceof Integer) {
            return (Integer) o;
        }

        return null;
    }

    public void set_position(Integer value) {
        setAttributeValue("position", value);
    }

    public int get_positionValue() {
        Object o = getAttributeValue("position");
        if (o instanceof Integer) {
            return (Integer) o;
        }

        return 0;
    }

    public String get_socketBackgroundPath() {
        return (String) getAttributeValue("socketBackgroundPath");
    }

    public void set_socketBackgroundPath(String value) {
        setAttributeValue("socketBackgroundPath", value);
    }

    public Float get_width() {
        Object o = getAttributeValue("width");
        if (o instanceof Float) {
            return (Float) o;
        }

        return null;
    }

    public void set_width(Float value) {
        setAttributeValue("width", value);
    }

    public float get_widthValue() {
        Object o = getAttributeValue("width");
        if (o instanceof Float) {
            return (Float) o;
        }

        return 0.0f;
    }

    public Float get_x() {
        Object o = getAttributeValue("x");
        if (o instanceof Float) {
            return (Float) o;
        }

        return null;
    }

    public void set_x(Float value) {
        setAttributeValue("x", value);
    }

    public float get_xValue() {
        Object o = getAttributeValue("x");
        if (o instanceof Float) {
            return (Float) o;
        }

        return 0.0f;
    }

    public Float get_y() {
        Object o = getAttributeValue("y");
        if (o instanceof Float) {
            return (Float) o;
        }

        return null;
    }

    public void set_y(Float value) {
        setAttributeValue("y", value);
    }

    public float get_yValue() {
        Object o = getAttributeValue("y");
        if (o instanceof Float) {
            return (Float) o;
        }

        return 0.0f;
    }

    /**
     * A to-one link: only objectIds[0] is resolved, and with no stored id the result is null.
     */
    public TLDashboardLayout get_layout() {
        String[] objectIds = getRelationshipArray("layout");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        return (TLDashboardLayout) _managedContext.getManagedObjectWithId(objectIds[0]);
    }

    /**
     * Null clears the link through unset_layoutObject rather than storing a null id.
     */
    public void set_layoutObject(TLDashboardLayout object) {
        if (object == null) {
            unset_layoutObject();
        } else {
            setRelationship("layout", object.objectId);
        }
    }

    public void unset_layoutObject() {
        removeRelationship("layout", null);
    }

    /**
     * Returns null when no ids are stored. Unresolved ids are skipped, so with four ids and one
     * missing object the array holds three entries while get_requirementsCount returns four.
     */
    public TLDashboardSocketRequirement[] get_requirements() {
        String[] objectIds = getRelationshipArray("requirements");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLDashboardSocketRequirement> objects = new ArrayList<TLDashboardSocketRequirement>();
        for (String objectId : objectIds) {
            TLDashboardSocketRequirement object = (TLDashboardSocketRequirement) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLDashboardSocketRequirement[] returnArray = new TLDashboardSocketRequirement[objects.size()];
        return objects.toArray(returnArray);
    }

    public int get_requirementsCount() {
        String[] objectIds = getRelationshipArray("requirements");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    /**
     * object.objectId is read directly, so a null argument throws NullPointerException.
     */
    public void add_requirementsObject(TLDashboardSocketRequirement object) {
        addRelationship("requirements", object.objectId);
    }

    public void remove_requirementsObject(TLDashboardSocketRequirement object) {
        removeRelationship("requirements", object.objectId);
    }
}
