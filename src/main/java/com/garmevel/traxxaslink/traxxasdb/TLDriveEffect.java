/*
 * Holds drive effect entities, with a static cache of every stored effect and conversions between
 * a setting's real (display) value and its raw value. Lookups by message enum go through the
 * cache, which is loaded from the default context sorted by entityId. The conversions map linearly
 * between the raw and display calibration ranges. They write both values into the effect's first
 * linked setting and return it.
 */
package com.garmevel.traxxaslink.traxxasdb;

import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.generated._TLDriveEffect;

import java.util.ArrayList;
import java.util.List;

public class TLDriveEffect extends _TLDriveEffect {

	/**
	 * Holds every stored effect after the first successful load; it stays null if the fetch
	 * returned null, so the next lookup tries again.
	 */
	private static TLDriveEffect[] driveEffectCache = null;

	public TLDriveEffect(String objectIdent, ManagedObjectContext managedObjectContext) {
		super(objectIdent, managedObjectContext);
	}

	private static void populateDriveEffectsCache() {
		if (TLDriveEffect.driveEffectCache != null)
			return;

		Predicate notNullPredicate = new Predicate("entityId", Predicate.Condition.NOT_EQUAL, null);
		Sort sort = new Sort("entityId", Sort.SortOrder.ASCENDING);

		ManagedObject[] dbDriveEffects;
		synchronized (ManagedObjectContext.defaultContext) {
			dbDriveEffects = ManagedObjectContext.defaultContext.fetchEntities("TLDriveEffect", new Predicate[]{notNullPredicate}, new Sort[]{sort});
		}

		if (dbDriveEffects != null) {
			List<TLDriveEffect> driveEffects = new ArrayList<>(dbDriveEffects.length);
			for (ManagedObject mngObj : dbDriveEffects) {
				driveEffects.add((TLDriveEffect) mngObj);
			}

			TLDriveEffect.driveEffectCache = driveEffects.toArray(new TLDriveEffect[driveEffects.size()]);
		}
	}

	/**
	 * Compares the enum's getVal() with each cached effect's entityId and returns the first hit; a
	 * null id, an empty or unloaded cache, or no match gives null.
	 */
	public static TLDriveEffect driveEffectForId(GarmevelMessage.DriveEffect driveEffectId) {
		if (driveEffectId == null)
			return null;

		if (TLDriveEffect.driveEffectCache == null) {
			TLDriveEffect.populateDriveEffectsCache();
		}

		if (TLDriveEffect.driveEffectCache == null)
			return null;

		for (TLDriveEffect driveEffect : TLDriveEffect.driveEffectCache)
			if (driveEffectId.getVal() == driveEffect.get_entityId())
				return driveEffect;

		return null;
	}

	/**
	 * Returns the first linked setting, or null when the effect has none; both conversions below
	 * write into this setting.
	 */
	public TLDriveEffectSetting driveEffectSetting() {
		TLDriveEffectSetting[] driveEffectSettings = this.get_effectSetting();
		if (driveEffectSettings == null || driveEffectSettings.length <= 0)
			return null;
		return driveEffectSettings[0];
	}

	public TLDriveEffectSetting settingWithRealValue(float realValue) {
		TLDriveEffectSetting driveEffectSetting = driveEffectSetting();
		if (driveEffectSetting == null)
			return null;
		float minRawValue = this.get_rawCalibrationPoints().get_minimumValue();
		float maxRawValue = this.get_rawCalibrationPoints().get_maximumValue();
		float minDisplayValue = this.get_displayCalibrationPoints().get_minimumValue();
		float maxDisplayValue = this.get_displayCalibrationPoints().get_maximumValue();

		// Bounds check the value.
		realValue = Math.min(realValue, maxDisplayValue);
		realValue = Math.max(realValue, minDisplayValue);

		// Example: raw 0..200 and display 0..100; realValue 150 is clamped to 100, giving fraction
		// 1 and raw 200, while realValue 25 gives 0.25 × 200 = 50.
		float rawValue = (realValue - minDisplayValue) / (maxDisplayValue - minDisplayValue);
		rawValue *= maxRawValue - minRawValue;
		rawValue += minRawValue;

		// The raw value is rounded to the nearest int, and the clamped real value is stored, so an
		// out-of-range input is saved as the nearer bound.
		driveEffectSetting.set_rawValue(Math.round(rawValue));
		driveEffectSetting.set_realValue(realValue);

		return driveEffectSetting;
	}

	public TLDriveEffectSetting settingWithRawValue(int rawValue) {
		TLDriveEffectSetting driveEffectSetting = driveEffectSetting();
		if (driveEffectSetting == null)
			return null;

		float minRawValue = this.get_rawCalibrationPoints().get_minimumValue();
		float maxRawValue = this.get_rawCalibrationPoints().get_maximumValue();
		float minDisplayValue = this.get_displayCalibrationPoints().get_minimumValue();
		float maxDisplayValue = this.get_displayCalibrationPoints().get_maximumValue();

		// Bounds check the value used for the real value; the raw value is stored as given.
		float clampedRawValue = Math.max(Math.min(rawValue, maxRawValue), minRawValue);

		// Example: raw 0..200 and display 0..100; rawValue 250 clamps to 200 and yields real 100,
		// yet 250 itself is stored as the raw value.
		float realValue = (clampedRawValue - minRawValue) / (maxRawValue - minRawValue);
		realValue *= maxDisplayValue - minDisplayValue;
		realValue += minDisplayValue;

		driveEffectSetting.set_rawValue(rawValue);
		driveEffectSetting.set_realValue(realValue);

		return driveEffectSetting;
	}
}
