/*
 * Large gauge entity that keeps a running maximum and average of readings in memory. It saves them
 * in the shared preferences under keys ending in objectId.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.traxxasdb.generated._TLLargeGauge;

public class TLLargeGauge extends _TLLargeGauge {
	private int _avgFrames;
	public float avgValue = 0;
	/**
	 * Starts at 0, so readings at or below zero never become the maximum.
	 */
	public float maxValue = 0;

	public TLLargeGauge(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	public void updateValues(float newValue) {
		if (newValue > maxValue) {
			maxValue = newValue;
		}

		// Each reading weighs 1/(n+1) of the average; for example avg 4, 3 frames and reading 8
		// give (8 + 12) / 4 = 5. The count stops rising at 500.
		avgValue = (newValue + _avgFrames * avgValue)/(_avgFrames + 1);
		if(_avgFrames < 500) {
			_avgFrames++;
		}
	}

	public void resetValues() {
		_avgFrames = 0;
		avgValue = 0f;
		maxValue = 0f;
	}

	public void loadValues() {
		// Without a saved average the values are reset instead of loaded; loading leaves the frame
		// count unchanged.
		if(!MainViewModel.i.sharedSettings.contains("large_gauge_value_avg_" + objectId)) {
			resetValues();
			return;
		}
		if(MainViewModel.i.getMainActivity() == null) return;
		if(MainViewModel.i.sharedSettings == null) return;
		avgValue = MainViewModel.i.sharedSettings.getFloat("large_gauge_value_avg_" + objectId, 0f);
		maxValue = MainViewModel.i.sharedSettings.getFloat("large_gauge_value_max_" + objectId, 0f);
	}

	public void saveValues() {
		if(MainViewModel.i.getMainActivity() == null) return;
		if(MainViewModel.i.sharedSettings == null) return;
		MainViewModel.i.sharedSettings.edit().putFloat("large_gauge_value_avg_" + objectId, avgValue).apply();
		MainViewModel.i.sharedSettings.edit().putFloat("large_gauge_value_max_" + objectId, maxValue).apply();
	}
}
