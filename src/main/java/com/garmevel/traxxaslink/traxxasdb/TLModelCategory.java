/*
 * Reads vehicle model categories from the default context in ascending sequence order. Each
 * category can also return its models sorted by name.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.traxxasdb.generated._TLModelCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TLModelCategory extends _TLModelCategory {
	public TLModelCategory(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	/**
	 * Categories with no models are dropped, and a null fetch returns an empty array.
	 */
	public static TLModelCategory[] allCategories() {
		Sort sort = new Sort("sequence", Sort.SortOrder.ASCENDING);
		ManagedObject[] dbModels = ManagedObjectContext.defaultContext.fetchEntities("TLModelCategory", new Sort[]{sort});
		if (dbModels == null) {
			return new TLModelCategory[0];
		}
		List<TLModelCategory> modelCategories = new ArrayList<>(dbModels.length);
		for (ManagedObject mngObj : dbModels) {
			if (((TLModelCategory) mngObj).get_modelsCount() > 0)
				modelCategories.add((TLModelCategory) mngObj);
		}

		return modelCategories.toArray(new TLModelCategory[modelCategories.size()]);
	}

	/**
	 * A null array, or one holding zero or one model, is returned as fetched. Larger arrays are
	 * copied into a list, sorted by name and returned as a new array.
	 */
	public TLVehicleModel[] sortedModels() {
		TLVehicleModel[] models = this.get_models();

		if (models != null && models.length > 1) {
			List<TLVehicleModel> modelList = new ArrayList<>();
			Collections.addAll(modelList, models);

			Collections.sort(modelList, (leftModel, rightModel) -> {
				String leftName = leftModel.get_name();
				String rightName = rightModel.get_name();
				// Any pair that involves a null name compares as equal.
				if (leftName == null || rightName == null) {
					return 0;
				}
				return leftName.compareTo(rightName);
			});

			models= modelList.toArray(new TLVehicleModel[modelList.size()]);

		}

		return models;
	}
}
