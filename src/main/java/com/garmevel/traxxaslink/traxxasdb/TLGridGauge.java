/*
 * Grid gauge entity that keeps a running minimum, maximum and average of readings in memory. It
 * saves them in the shared preferences under keys ending in objectId. loadValues falls back to
 * resetValues when no saved average exists, and saveValues writes the three floats with separate
 * apply calls.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.traxxasdb.generated._TLGridGauge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TLGridGauge extends _TLGridGauge {
	public float minValue;
	public float maxValue;
	public float avgValue;

	/**
	 * Sample count for the running average, capped at 500.
	 */
	int avgFrames;

	public TLGridGauge(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	public void updateValues(float newValue) {
		if (newValue < minValue) {
			minValue = newValue;
		}

		if (newValue > maxValue) {
			maxValue = newValue;
		}

		// With avgFrames n, each new value weighs 1/(n+1); for example avg 10, n 1 and reading 20
		// give 15. Once n reaches 500, each reading weighs 1/501.
		avgValue = (newValue + avgFrames*avgValue)/(avgFrames + 1);

		if(avgFrames < 500) {
			avgFrames++;
		}

	}

	public void resetValues() {
		MainViewModel.i.log(Log.INFO, TAG, "Resetting Grid Gauge Values");
		avgFrames = 0;
		avgValue = 0;
		// Sentinels so that the first reading becomes both the minimum and the maximum, unless the
		// selected range below replaces them.
		minValue = Float.MAX_VALUE;
		maxValue = -Float.MAX_VALUE;

		int rangeIndex = this.get_rangeIndex();
		JSONArray ranges = this.get_ranges();
		if(ranges != null) {
			try {
				// A missing or out-of-range index, or a missing key, throws JSONException; it is
				// caught and the values assigned so far are kept.
				JSONObject range = ranges.getJSONObject(rangeIndex);
				if(range != null) {
					minValue = range.getInt("maxRange");
					maxValue = range.getInt("minRange");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void loadValues() {
		if(!MainViewModel.i.sharedSettings.contains("grid_gauge_value_avg_" + objectId)) {
			resetValues();
			return;
		} else {
			// Zeroing the count means the first update after a load replaces the stored average
			// with that reading.
			avgFrames = 0;

			if(MainViewModel.i.getMainActivity() == null) return;
			if(MainViewModel.i.sharedSettings == null) return;
			avgValue = MainViewModel.i.sharedSettings.getFloat("grid_gauge_value_avg_" + objectId, 0f);
			// The defaults 100 and 0 apply only when the average key exists but these keys do not.
			minValue = MainViewModel.i.sharedSettings.getFloat("grid_gauge_value_min_" + objectId, 100f);
			maxValue = MainViewModel.i.sharedSettings.getFloat("grid_gauge_value_max_" + objectId, 0f);
		}
	}

	public void saveValues() {
		if(MainViewModel.i.getMainActivity() == null) return;

		if(MainViewModel.i.sharedSettings == null) return;
		MainViewModel.i.sharedSettings.edit().putFloat("grid_gauge_value_avg_"+ objectId, avgValue).apply();
		MainViewModel.i.sharedSettings.edit().putFloat("grid_gauge_value_min_" + objectId, minValue).apply();
		MainViewModel.i.sharedSettings.edit().putFloat("grid_gauge_value_max_" + objectId, maxValue).apply();
	}
}
