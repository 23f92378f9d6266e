/*
 * Creates and looks up vehicles in sharedContext. A new vehicle is built from a model created for
 * a model version. It gets a name unique among existing vehicles, a creation time, a unique id and
 * the model's first sorted dashboard. Lookups go by unique id or by partial GUID match, and
 * allInstances lists every vehicle in creation order.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLVehicle;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;

public class TLVehicle extends _TLVehicle {
    public TLVehicle(String entityId, ManagedObjectContext ctx) {
        super(entityId, ctx);
    }

    public static TLVehicle[] allInstances() {
        ArrayList<TLVehicle> vehicles = new ArrayList<>();
        Sort createdSort = new Sort("created");
        ManagedObject[] objects = ManagedObjectContext.sharedContext.fetchEntities("TLVehicle", new Sort[]{createdSort});
        // A null fetch result gives an empty array instead of null.
        if (objects != null) {
            for (ManagedObject object : objects) {
                vehicles.add((TLVehicle) object);
            }
        }
        return vehicles.toArray(new TLVehicle[vehicles.size()]);
    }

    public static TLVehicle vehicleWithUniqueIdentifier(String uid) {
        TLVehicle result;
        if (uid == null)
            return null;
        Predicate uidPred = new Predicate("unique_id", Predicate.Condition.EQUAL, uid);
        result = (TLVehicle) ManagedObjectContext.sharedContext.fetchEntity("TLVehicle", new Predicate[]{uidPred});
        return result;
    }

    public static TLVehicle createVehicleWithModelVersion(String modelVersion) {
        if (modelVersion == null || modelVersion.isEmpty())
            return null;

        TLVehicleModel model = TLVehicleModel.createModelWithModelVersion(modelVersion);
        if (model == null)
            return null;

        // Existing vehicles are read once before the loop. The loop repeats full passes until the
        // candidate name matches none of them, ignoring case.
        TLVehicle[] existingVehicles = TLVehicle.allInstances();
        String newVehicleName = model.get_name();
        boolean duplicateName = true;
        int duplicateCount = 0;
        while (duplicateName) {
            duplicateName = false;
            for (TLVehicle vehicle : existingVehicles) {
                if (vehicle.get_name().equalsIgnoreCase(newVehicleName)) {
                    duplicateName = true;
                    break;
                }
            }
            // Each retry starts again from the base model name. With model "Slash" and existing
            // names "Slash" and "slash (1)", pass one yields "Slash (1)", pass two yields "Slash
            // (2)", and pass three finds no clash.
            if (duplicateName)
                newVehicleName = model.get_name() + " (" + (++duplicateCount) + ")"; // Append a number after the name
        }

        TLVehicle vehicle = (TLVehicle) ManagedObjectContext.sharedContext.insertNewObjectForEntityName("TLVehicle");
        if (vehicle == null)
            return null;

        // The time is stored as seconds in a float; for example, 12500 ms becomes 12.5.
        vehicle.set_created(System.currentTimeMillis() / 1000f);
        vehicle.set_modelObject(model);
        TLDashboard[] dashboards = model.sortedDashboards();
        // The first of the model's sorted dashboards is selected; when the model has no
        // dashboards, none is set.
        if (dashboards != null && dashboards.length > 0)
            vehicle.set_selectedDashboardObject(dashboards[0]);
        vehicle.set_unique_id(StringUtil.uniqueId());
        vehicle.set_name(newVehicleName);
        return vehicle;
    }

    public static TLVehicle vehicleWithGUID(String guid) {
        if (guid == null || guid.isEmpty())
            return null;

        // CONTAINS matches guid as a substring, so several vehicles can match; an ascending sort
        // on created is passed along with the predicate.
        Predicate guidPred = new Predicate("guid", Predicate.Condition.CONTAINS, guid);
        Sort createdSort = new Sort("created", Sort.SortOrder.ASCENDING);
        return (TLVehicle) ManagedObjectContext.sharedContext.fetchEntity("TLVehicle", new Predicate[]{guidPred},
                new Sort[]{createdSort});
    }
}
